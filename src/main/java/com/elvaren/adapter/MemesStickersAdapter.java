/*
 * Shows a fixed set of 18 bundled sticker images, loaded by Ion from the app's assets as
 * stickers/memes/1.png through 18.png. The sticker whose asset URL equals the path given at
 * construction is drawn as selected. Tapping a sticker passes its asset URL to the
 * SelectedListener, if one is set; the adapter itself never changes which sticker is selected.
 */
package com.elvaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;
import com.elvaren.R;
import com.elvaren.holder.StickerViewHolder;

public class MemesStickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context main;
    private SelectedListener listener;
    /**
     * Asset URL of the selected sticker, compared by exact string equality with the URLs built in
     * onBindViewHolder. It must not be null, because equals is called on it during binding.
     */
    private String path;

    public interface SelectedListener {
        void onSelected(String sticker);
    }

    public MemesStickersAdapter(Context main, String path) {
        this.main = main;
        this.path = path;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public MemesStickersAdapter setSelectedListener(SelectedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return StickerViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_item, parent, false));
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        StickerViewHolder holder = (StickerViewHolder) viewHolder;
        // Positions start at 0 and file names at 1: position 0 maps to stickers/memes/1.png and
        // position 17 maps to 18.png.
        final String path = "file:///android_asset/stickers/memes/" + (position + 1) + ".png";
        loadImage(holder.imageView, path);
        // The selected state is set on every bind because holders are recycled across positions.
        if (this.path.equals(path)) {
            holder.imageView.setSelected(true);
        } else {
            holder.imageView.setSelected(false);
        }
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before setSelectedListener is called are ignored.
                if (listener != null) {
                    listener.onSelected(path);
                }
            }
        });
    }

    private void loadImage(final ImageView image, final String path) {
        // Clears the recycled view's previous sticker so it does not show while the new one loads.
        image.setImageBitmap(null);
        Ion.with(main)
                .load(path)
                .intoImageView(image);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // A fixed count: positions 0 to 17 map to files 1.png to 18.png.
        return 18;
    }
}
