package de.eltetia.myedrive.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.eltetia.myedrive.R;

/**
 * Simple Header View that will be mostly used for Sections in Views.
 */
public class SectionHeaderView extends LinearLayout {

    /** TextView for the label */
    private TextView m_labelTextView;

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // at first, get own label attribute
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SectionHeaderView, 0, 0);
        // The label is null when the attribute is absent, and then the layout's own text stays.
        String label = a.getString(R.styleable.SectionHeaderView_label);
        a.recycle();

        // inflate this view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_section_header, this, true);

        // view_section_header must contain R.id.label; setLabelText relies on this field.
        m_labelTextView = findViewById(R.id.label);

        // set label text if label-property was specified
        if (label != null) {
            m_labelTextView.setText(label);
        }
    }

    public SectionHeaderView(Context context) {
        this(context, null);
    }

    /** Changes the text that is displayed in the label TextView */
    public void setLabelText(String labelText) {
        // ExpandableView passes its title attribute here, which may be null. The TextView then
        // shows empty text and replaces any label set in XML.
        m_labelTextView.setText(labelText);
    }


}
