package com.elvaren.view.sticky;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A {@link ListAdapter} that also supplies header views for groups of list items.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /**
     * Get a View that displays the header data at the specified position in the set.
     *
     * @param position The position of the item within the adapter's data set of the item whose header view we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an
     *            appropriate type before using. If it is not possible to convert this view to display the correct data,
     *            this method can create a new view.
     * @param parent The parent that this view will eventually be attached to.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * Returns the header id for the item at the specified position.
     *
     * @param position The position of the item within the adapter's data set.
     *
     * @see StickyListHeadersAdapter#getHeaderView
     */
    long getHeaderId(int position);

}
