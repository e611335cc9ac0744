/*
 * RecyclerView holder for an item showing one image; unlike the others here, it has no newInstance
 * factory.
 */
package com.elvaren.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;

public class UserItemBulkHolder extends RecyclerView.ViewHolder {

    public ImageView image;

    public UserItemBulkHolder(View view) {
        super(view);
        image = view.findViewById(R.id.userItemBulkImage);
    }
}
