/*
 * RecyclerView holder for a home list row that shows one text label.
 */
package com.elvaren.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;

public class HomeViewHolder extends RecyclerView.ViewHolder {

    private final TextView mItemTextView;

    public HomeViewHolder(final View parent, TextView itemTextView) {
        super(parent);
        mItemTextView = itemTextView;
    }

    /**
     * Looks up the itemTextView child here, so the constructor can take a view that is already
     * resolved and do no lookup of its own.
     */
    public static HomeViewHolder newInstance(View parent) {
        TextView itemTextView = parent.findViewById(R.id.itemTextView);
        return new HomeViewHolder(parent, itemTextView);
    }

    public void setItemText(CharSequence text) {
        mItemTextView.setText(text);
    }
}
