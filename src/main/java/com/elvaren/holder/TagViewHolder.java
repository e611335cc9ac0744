/*
 * RecyclerView holder for a tag row, caching its single TextView so binding needs no repeated
 * lookup.
 */
package com.elvaren.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;

public class TagViewHolder extends RecyclerView.ViewHolder {
    public TextView tag;

    public TagViewHolder(final View parent) {
        super(parent);
        tag = parent.findViewById(R.id.tag);
    }

    public static TagViewHolder newInstance(View parent) {
        return new TagViewHolder(parent);
    }
}
