/*
 * RecyclerView holder for a sticker cell that shows one image, looked up once by the image id.
 */
package com.elvaren.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;

public class StickerViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;

    public StickerViewHolder(final View parent) {
        super(parent);
        imageView = parent.findViewById(R.id.image);
    }

    /**
     * Factory used in place of the constructor, matching the other holders here.
     */
    public static StickerViewHolder newInstance(View parent) {
        return new StickerViewHolder(parent);
    }
}
