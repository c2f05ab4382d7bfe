package de.eltetia.myedrive.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.eltetia.myedrive.R;
import de.eltetia.myedrive.ui.AnimationHelper;

/**
 * A Linear Layout which can be expanded via a simple click on its header.
 */
public class ExpandableView extends LinearLayout implements Expandable {

    // Bundle keys for state restoration
    private static final String STATE_EXPANDED = "state_bool";
    private static final String STATE_SUPER = "state_super";

    /** layout-view whose content should be shown/hidden */
    private ViewGroup m_content;

    /** animation-duration in milli seconds */
    private int m_animationDuration;

    // View expand listener
    private ViewExpandListener m_viewExpandListener;

    // Zeigt, ob gerade etwas ausgeklappt ist
    private boolean m_isExpanded = false;

    /**
     * Creates a new ExpandableView.
     */
    public ExpandableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // read extra view attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableView, 0, 0);
        String title = a.getString(R.styleable.ExpandableView_label);
        String infoText = a.getString(R.styleable.ExpandableView_labelInfo);
        a.recycle();

        // store animation duration
        m_animationDuration = getResources().getInteger(R.integer.animationDuration);

        // inflate basic view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true while m_content is still null. The overridden addView
        // therefore puts the template's own views into this layout, not into the content
        // container.
        inflater.inflate(R.layout.view_expandable, this, true);

        // setup view
        // title view
        SectionHeaderView titleView = findViewById(R.id.section_header);
        titleView.setLabelText(title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A header click only opens the section. Clicking an open header does nothing;
                // closing comes from collapse() or toggle(), for example via an accordion.
                if (!m_isExpanded) {
                    AnimationHelper.expand(m_content, m_animationDuration);

                    // fire view expand listener if available
                    if(m_viewExpandListener != null) {
                        // Only user clicks reach the listener. expand() called from code,
                        // including during state restore, does not notify it.
                        m_viewExpandListener.onViewExpand(ExpandableView.this);
                    }

                    // The flag is set after the listener runs, so during the callback this view
                    // still reports isExpanded() as false.
                    m_isExpanded = true;
                }
            }
        });

        // Info Popup
        if(infoText != null && !infoText.equals("")) {
            // The info icon is shown only for a non-empty info text; otherwise the layout's
            // default visibility stays.
            InfoPopupView infoPopup = titleView.findViewById(R.id.info);
            infoPopup.setVisibility(VISIBLE);
            infoPopup.setText(infoText);
        }

        // content view
        m_content = findViewById(R.id.child_container);
        // The content starts hidden and fully transparent, which matches m_isExpanded being false.
        m_content.setVisibility(GONE);
        m_content.setAlpha(0f);
    }

    public ExpandableView(Context context) {
        this(context, null);
    }


    /**
     * Once m_content exists, every later child goes into the content container. This includes
     * children declared inside this view in XML, which are added after the constructor.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (m_content == null) {
            super.addView(child, index, params);
        } else {
            m_content.addView(child, index, params);
        }
    }

    @Override
    public void expand() {
        if (!m_isExpanded) {
            m_isExpanded = true;
            AnimationHelper.expand(m_content, m_animationDuration);
        }
    }

    @Override
    public void collapse() {
        if (m_isExpanded) {
            m_isExpanded = false;
            AnimationHelper.collapse(m_content, m_animationDuration);
        }
    }

    @Override
    public boolean isExpanded() {
        return m_isExpanded;
    }

    /** Collapses a ExpandableView that is expanded and vice versa. */
    public void toggle() {
        if(m_isExpanded) collapse(); else expand();
    }

    @Override
    public void setViewExpandListener(ViewExpandListener l) {
        m_viewExpandListener = l;
    }

    /**
     * The state is a Bundle that wraps the superclass state together with the expanded flag.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_SUPER, superState);
        bundle.putBoolean(STATE_EXPANDED, m_isExpanded);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Anything that is not a Bundle goes to the superclass unchanged. A saved collapsed state
        // also collapses a view that is open, such as the section an accordion opens when added.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            boolean expanded = bundle.getBoolean(STATE_EXPANDED);

            // first restore inner view state
            if (expanded) expand(); else collapse();

            // restore super state
            state = bundle.getParcelable(STATE_SUPER);
        }
        super.onRestoreInstanceState(state);
    }
}
