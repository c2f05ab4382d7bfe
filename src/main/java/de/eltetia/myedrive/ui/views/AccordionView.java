package de.eltetia.myedrive.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Ermöglicht die Erstellung von Akkordeonansichten.
 */
public class AccordionView extends LinearLayout implements Expandable.ViewExpandListener {

    /** Liste mit aller bisher hinzugefügten Expandable-Views */
    private ArrayList<Expandable> m_expandableViews;

    public AccordionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_expandableViews = new ArrayList<>();
    }

    public AccordionView(Context context) {
        this(context, null);
    }

    /**
     * Only Expandable children join the accordion. They are tracked in add order and report
     * expansion back here. Other children are laid out normally. The first Expandable added starts
     * expanded.
     */
    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {
        if (view instanceof Expandable) {
            Expandable expandable = (Expandable) view;
            expandable.setViewExpandListener(this);
            m_expandableViews.add(expandable);

            // expand, wenn eerste view hinzugefügt wurde
            if(m_expandableViews.size() == 1)
                expandable.expand();
        }

        super.addView(view, index, params);
    }

    /**
     * Keeps at most one section open. ExpandableView reports only header clicks, so calling
     * expand() from code does not collapse the other sections.
     */
    @Override
    public void onViewExpand(Expandable expandableView) {
        // collapse everything, thats not equal the expandableView that was expanded
        for (Expandable view : m_expandableViews) {
            if(view == expandableView) continue;
            view.collapse();
        }
    }

    /** Liefert die erste View, die gerade ausgeklappt ist. */
    public Expandable getFirstExpandedView() {
        // Returns null when no section is open.
        for (Expandable view : m_expandableViews) {
            if (view.isExpanded())
                return view;
        }

        return null;
    }

    /**
     * Liefert den Index des ExpandableViews innerhalb des Accordions.
     * @param view View, deren Index ermittelt werden soll.
     * @return Index des Views. -1, wenn View nicht dem Accordion angehört.
     */
    public int getIndex(Expandable view) {
        // Counts only Expandable children, so this index can differ from the child index in the
        // layout.
        return m_expandableViews.indexOf(view);
    }

}
