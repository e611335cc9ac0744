/*
 * RecyclerView holder for a post row that resolves its image, header and toolbar views once, at
 * construction, so binding code can reach them as public fields.
 */
package com.elvaren.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;
import com.elvaren.view.AvatarView;

public class LaterPostViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public Toolbar toolbar;
    public View multiIcon;
    public TextView username;
    public AvatarView avatar;

    public LaterPostViewHolder(final View parent) {
        // Each lookup yields null if the inflated layout lacks that id, so the row layout must
        // define all five ids.
        super(parent);
        imageView = parent.findViewById(R.id.image);
        username = parent.findViewById(R.id.username);
        avatar = parent.findViewById(R.id.avatar);
        toolbar = parent.findViewById(R.id.toolbar);
        multiIcon = parent.findViewById(R.id.multiIcon);
    }

    public static LaterPostViewHolder newInstance(View parent) {
        return new LaterPostViewHolder(parent);
    }
}
