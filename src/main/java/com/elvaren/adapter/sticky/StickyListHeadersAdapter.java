package com.elvaren.adapter.sticky;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A list adapter that also provides header views and header ids for its items.
 * Items that share a header id are grouped under the same header.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /**
     * Get a View that displays the header data at the specified position in the
     * set.
     *
     * @param position
     *            the position of the header of the corresponding item in the
     *            list.
     * @param convertView
     *            the old view to reuse, if possible. You should check
     *            that this view is non-null and of an appropriate type
     *            before using. If it is not possible to convert this view to
     *            display the correct data, this method can create a new view.
     * @param parent
     *            the parent that this view will eventually be attached to
     * @return a View corresponding to the item to be displayed
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * Get the id of the header for the item at this position. Items that
     * should share a header return the same id.
     *
     * @param position the index of the item
     * @return the header's id
     */
    long getHeaderId(int position);

}
