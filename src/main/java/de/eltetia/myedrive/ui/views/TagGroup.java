package de.eltetia.myedrive.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.eltetia.myedrive.R;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Layout that shows a group of TagElements.
 */
public class TagGroup extends FlowLayout {
    /**
     * The log tag is the runtime class name, so subclasses log under their own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /** is this TagGroup editable? If true tags are shown as buttons that can be clicked for editing */
    private boolean mEditable;

    /** should the add-button be shown? */
    private boolean mShowAddButton;

    /** the OnClickListener which is called if user clicks on the add-button or text of a tag */
    private OnClickListener mListener;

    /** tag that is currently selected */
    private TagView mSelectedTag;

    /** placeholder view that is displayed when this group is empty */
    private TextView mPlaceholder;

    // bundle keys for state restoring
    private static final String STATE_SUPER = "state_super";
    private static final String STATE_SELECTED_INDEX = "state_selected_index";

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        // get group attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagGroup, 0, 0);
        mEditable = a.getBoolean(R.styleable.TagGroup_editable, false);
        mShowAddButton = a.getBoolean(R.styleable.TagGroup_showAddButton, false);
        a.recycle();

        // add 'add'-button
        if (mShowAddButton)
            addAddButton();

        // add placeholder if childcount is zero
        if (getChildCount() == 0) {
            // A placeholder is created only when the group starts empty, which means without an
            // add button. With an add button, mPlaceholder stays null and no placeholder is ever
            // shown.
            mPlaceholder = new TextView(context);
            mPlaceholder.setText(R.string.tagGroup_noch_keine_strecken);
            addView(mPlaceholder);
        }

    }

    /**
     * The add button is itself a TagView. deselectAll, getTag and getSelectedIndex therefore visit
     * it like any other tag.
     */
    private void addAddButton() {
        // create new tag-element
        final TagView addBtn = new TagView(getContext().getString(R.string.tagGroup_neue_strecke), getContext());
        addBtn.setButtonMode(true);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onNewTagClicked();
            }
        });
        addView(addBtn);
    }

    /**
     * A new tag is inserted before the current last child, which is the add button when one is
     * shown. The placeholder is removed only after the tag is added; removing it first would leave
     * the group empty and removeView would add it back.
     */
    public void addTag(final String text, boolean setSelected) {
        // new TagView
        final TagView tagView = new TagView(text, getContext());

        // differences between edit and view mode
        if (mEditable) {
            // edit-mode
            tagView.setButtonMode(true);

            // add OnClickListener
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notify outer listener
                    // see setOnNewTagClickedListener()
                    if (mListener != null)
                        mListener.onEditTagClicked(tagView.getText());
                }
            });

            // add tagview just before the add-button
            addView(tagView, getChildCount() - 1);
        } else {
            // view-mode
            tagView.setButtonMode(false);

            // add SelectionListener
            tagView.setOnSelectionChangedListener(new TagView.OnSelectionChanged() {
                @Override
                public void onSelectionChanged(View tag, boolean isSelected) {
                    if (isSelected) {
                        // The group must deselect everything, including the clicked tag, before
                        // selecting it again. This order leaves exactly one tag selected.
                        mSelectedTag = (TagView) tag;
                        deselectAll();
                        mSelectedTag.select();
                    }
                }
            });

            // add tagview just before the add-button
            addView(tagView, getChildCount() - 1);

            // maybe select this concrete tag
            if (setSelected) {
                // Same order as in the selection listener, so only the new tag ends up selected.
                deselectAll();
                mSelectedTag = tagView;
                tagView.select();
            }
        }

        // remove placeholder / empty-view if available
        removeView(mPlaceholder);
    }

    public void addTag(String text) {
        addTag(text, false);
    }

    /**
     * When a removal leaves the group with no children, the placeholder is shown again, if this
     * group has one.
     */
    @Override
    public void removeView(View view) {
        super.removeView(view);
        if (mPlaceholder != null && getChildCount() == 0) {
            // show placeholder
            addView(mPlaceholder);
        }
    }

    /**
     * The add button is re-added before the empty check. A group with an add button therefore
     * never shows the placeholder.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        mSelectedTag = null;

        // re-add addButton if available
        if (mShowAddButton)
            addAddButton();

        if (mPlaceholder != null && getChildCount() == 0) {
            // show placeholder
            addView(mPlaceholder);
        }
    }

    /** Deselects all child tags of this group */
    private void deselectAll() {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v instanceof TagView)
                ((TagView) v).deselect();
        }
    }

    /**
     * Sets a OnClickListener which is called if user clicks on add-button or text of a tag
     * in this TagGroup.
     */
    public void setOnNewTagClickedListener(OnClickListener listener) {
        // One listener serves both add-button and tag clicks. Each call replaces the previous one,
        // and null silences both.
        this.mListener = listener;
    }

    /**
     * Get the current selected tag of this TagGroup.
     * Only available if TagGroup is not editable.
     * @return Selected child-Tag or null if no tag is selected or
     * this TagView is displayed in edit-mode.
     */
    public TagView getSelectedTag() {
        // mSelectedTag is set only in view mode, so editable groups always return null here.
        if (mEditable) {
            Log.w(TAG, "getSelectedTag() only works if TagGroup is not editable");
            return null;
        }
        return mSelectedTag;
    }

    /**
     * Searches tag with given text inside this group.
     * @param tag Text of the tag that should be searched
     * @return TagView of found tag, null if no tag with given text was found.
     */
    public TagView getTag(String tag) {
        // Returns the first child whose text matches, which may be the add button.
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);

            if (v instanceof TagView) {
                TagView tagView = (TagView) v;

                if (tagView.getText().equals(tag))
                    return tagView;
            }
        }
        return null;
    }

    /**
     * Searches the tag that is currently selected and returns the index in ChildView array /
     * respectively its childCount.
     * @return index of selected tag, -1 if no tag is selected.
     */
    private int getSelectedIndex() {
        // The index is over all children, including the add button and the placeholder, and it
        // reads View.isSelected rather than mSelectedTag.
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v instanceof TagView && v.isSelected())
                return i;
        }

        return -1;
    }

    /**
     * Selects the TagView with the given index.
     * @param index index of Tag that should be selected
     */
    private void selectTagByIndex(int index) {
        ((TagView) getChildAt(index)).select();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_SUPER, superState);
        bundle.putInt(STATE_SELECTED_INDEX, getSelectedIndex());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Defaults to -1 when the key is missing. The child at a saved index must be a
            // TagView, so tags must be added in the same order before state is restored.
            int selectedIndex = bundle.getInt(STATE_SELECTED_INDEX, -1);

            // only if a tag was selected before we select a tag
            if (selectedIndex > -1)
                selectTagByIndex(selectedIndex);

            // restore super state
            state = bundle.getParcelable(STATE_SUPER);
        }
        // Anything that is not a Bundle goes to the superclass unchanged.
        super.onRestoreInstanceState(state);
    }

    /** Interface for an action that happens when user clicks on add-button or text of a tag */
    public interface OnClickListener {

        /** called if user clicked on the add-button */
        void onNewTagClicked();

        /** called if user clicked on the text of a tag */
        void onEditTagClicked(String tagText);

    }

}
