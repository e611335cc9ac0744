/*
 * RecyclerView holder for a loading row, where the whole item view serves as the progress
 * indicator.
 */
package com.elvaren.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ProgressViewHolder extends RecyclerView.ViewHolder {
    public View progressBar;

    public ProgressViewHolder(final View parent) {
        super(parent);
        progressBar = parent;
    }

    public static ProgressViewHolder newInstance(View parent) {
        return new ProgressViewHolder(parent);
    }
}
