/*
 * Lists the 16 dyno sticker images bundled in the app's assets in a RecyclerView, loading each
 * with Ion and highlighting the one whose asset URL equals the path given at construction. A tap
 * passes that sticker's asset URL to the selected listener, and the adapter itself never changes
 * which item is highlighted.
 */
package com.elvaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;
import com.elvaren.R;
import com.elvaren.holder.StickerViewHolder;

public class DynoStickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context main;
    private String path;
    private SelectedListener listener;

    public DynoStickersAdapter(Context main, String path) {
        this.main = main;
        this.path = path;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return StickerViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        StickerViewHolder stickerHolder = (StickerViewHolder) holder;
        // Positions are 0-based and file names 1-based: position 0 loads .../dyno/1.png and
        // position 15 loads .../dyno/16.png.
        final String path = "file:///android_asset/stickers/dyno/" + (position + 1) + ".png";

        loadImage(stickerHolder.imageView, path);

        if(this.path.equals(path)) {
            stickerHolder.imageView.setSelected(true);
        } else {
            stickerHolder.imageView.setSelected(false);
        }

        stickerHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until setSelectedListener has been called.
                if(listener != null) {
                    listener.onSelected(path);
                }
            }
        });

    }

    private void loadImage(final ImageView image, final String path) {
        // Clears the sticker a recycled view showed before, so it is not visible while the
        // asynchronous load runs.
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
        // Fixed count matching the files 1.png to 16.png.
        return 16;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public DynoStickersAdapter setSelectedListener(SelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public interface SelectedListener {
        void onSelected(String path);
    }

}
