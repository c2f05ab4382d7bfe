/*
 * A tappable tag chip that inflates its own layout and works in one of two modes. In selection
 * mode, the default, each tap flips a selected flag, repaints the background and text colour, and
 * reports the new state to a selection listener. In button mode the flag stays put and the tap
 * goes to a plain click listener instead. select and deselect set the flag from code without
 * notifying anyone, and the flag survives state saving by wrapping the parent's state in a Bundle.
 */
package de.eltetia.myedrive.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.eltetia.myedrive.R;

public class TagView extends LinearLayout
{
    @SuppressWarnings("UnusedDeclaration")
    public interface OnSelectionChanged
    {
        void onSelectionChanged(View tagView, boolean selected);
    }

    private static final String STATE_SUPER = "state_super";
    private static final String STATE_SELECTED = "state_selected";
    private View mRootView;
    private TextView mTextView;
    private boolean mSelected;
    private OnSelectionChanged mOnSelectionChangedListener;
    private View.OnClickListener mOnClickListener;
    private boolean mButtonMode;

    public TagView(String text, Context context)
    {
        // Delegating first means mTextView has already been looked up when the text is set.
        this(context, null);

        this.mTextView.setText(text);
    }

    public TagView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mSelected = false;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the lookups below find R.id.root and R.id.text
        // among this view's own children.
        inflater.inflate(R.layout.view_tag, this, true);

        mRootView = findViewById(R.id.root);
        mTextView = findViewById(R.id.text);


        // Taps are taken on the inflated root rather than on this view, so the overridden
        // setOnClickListener below only stores its listener for onClick to call.
        mRootView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Outside button mode the flag flips before dispatch, so the selection listener
                // receives the new state.
                if (!mButtonMode)
                    mSelected = !mSelected;

                TagView.this.onClick();
            }
        });

        // Paints the unselected look once, because mSelected starts false.
        updateUi();
    }

    /**
     * In button mode the stored listener receives this TagView, not the inner root view. Otherwise
     * the new state is drawn before the selection listener is told of it.
     */
    private void onClick()
    {
        if (mButtonMode)
        {
            if (this.mOnClickListener != null)
            {
                this.mOnClickListener.onClick(this);
            }
        }
        else
        {
            updateUi();

            if (this.mOnSelectionChangedListener != null)
            {
                this.mOnSelectionChangedListener.onSelectionChanged(this, mSelected);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateUi()
    {
        Resources res = this.getResources();
        int bgResId;

        if (mSelected)
        {
            bgResId = R.drawable.shape_tag_bg_selected;
            mRootView.setBackground(res.getDrawable(bgResId));

            mTextView.setTextColor(res.getColor(R.color.tagCloudA));
        }
        else
        {
            bgResId = R.drawable.shape_tag_bg;
            mRootView.setBackground(res.getDrawable(bgResId));

            mTextView.setTextColor(res.getColor(R.color.tagCloudB));
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void select()
    {
        // Repaints but does not call the selection listener, so outside code setting the selection
        // does not trigger its own callback.
        mSelected = true;
        updateUi();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void deselect()
    {
        mSelected = false;
        updateUi();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setOnSelectionChangedListener(OnSelectionChanged onSelectionChangedListener)
    {
        this.mOnSelectionChangedListener = onSelectionChangedListener;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isSelected()
    {
        return mSelected;
    }

    /**
     * The listener is only invoked in button mode, through onClick.
     */
    @SuppressWarnings("JavaDoc")
    public void setOnClickListener(View.OnClickListener listener)
    {
        this.mOnClickListener = listener;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setButtonMode(boolean enabled)
    {
        // Takes effect on the next tap; the current selection and its look stay unchanged.
        this.mButtonMode = enabled;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getText()
    {
        return mTextView.getText().toString();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setText(String text)
    {
        this.mTextView.setText(text);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        Bundle retState = new Bundle();

        retState.putParcelable(STATE_SUPER, superState);
        retState.putBoolean(STATE_SELECTED, mSelected);

        return retState;
    }

    /**
     * A saved true flag is restored through select, which repaints without firing the listener,
     * while a saved false leaves the current state alone. A Parcelable that is not a Bundle goes
     * straight to the parent.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        Parcelable superState = state;

        if (state instanceof Bundle)
        {
            Bundle bState = (Bundle) state;

            if (bState.getBoolean(STATE_SELECTED))
            {
                select();
            }

            superState = bState.getParcelable(STATE_SUPER);
        }

        super.onRestoreInstanceState(superState);
    }
}
