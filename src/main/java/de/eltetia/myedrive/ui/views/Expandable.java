package de.eltetia.myedrive.ui.views;

/**
 * Interface for views that can switch between collapsed and expanded state.
 */
public interface Expandable {

    void expand();

    void collapse();

    boolean isExpanded();

    /**
     * ExpandableView keeps only one listener; each call replaces the previous one.
     */
    void setViewExpandListener(ViewExpandListener l);

    /** Listener that is notified when an Expandable gets expanded by the user. */
    interface ViewExpandListener {
        void onViewExpand(Expandable view);
    }
}
