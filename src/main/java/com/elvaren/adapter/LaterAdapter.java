/*
 * Shows saved-for-later posts as cards. Each card loads its first image with Ion, links username
 * and avatar to a user search, opens a preview dialog when the image is tapped, and has a toolbar
 * menu to remove the entry or open its url. Entries flagged isError show a placeholder that can
 * still be removed. Images that fail to load get a shared error bitmap and their URLs go into
 * failedPhotos. A removal updates storage first, then the list, then tells the listener.
 */
package com.elvaren.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.holder.LaterPostViewHolder;
import com.elvaren.util.ImageUtils;
import com.elvaren.util.InstagramUtils;
import com.elvaren.util.Post;
import com.elvaren.util.RepostLaterUtils;
import com.elvaren.view.PreviewDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class LaterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Post> entities = new ArrayList<>();
    private MainActivity main;
    /**
     * Called after every successful removal without a null check, so it must be non-null.
     */
    private OnRemoveItemListener removeItemListener;
    /**
     * Decoded on the first failure and reused for every failed image after that.
     */
    private Bitmap failedBitmap;

    /**
     * URLs of images that failed to load, each kept once.
     */
    private List<String> failedPhotos = new LinkedList<>();

    public LaterAdapter(List<Post> entities, MainActivity main, OnRemoveItemListener listener) {
        this.entities = entities;
        this.main = main;
        this.removeItemListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LaterPostViewHolder vh = LaterPostViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.staggered_later_post_item, parent, false));
        // The menu is inflated once per holder, so each bind only replaces the click listener and
        // toggles the open item.
        vh.toolbar.inflateMenu(R.menu.later_post_menu);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        LaterPostViewHolder vh = (LaterPostViewHolder) holder;

        // Error entries get no image and no taps, clearing what a recycled row showed. The toolbar
        // is still wired so the entry can be removed.
        if (entities.get(position).isError) {
            vh.avatar.setVisibility(View.GONE);
            vh.username.setText("Error loading");
            vh.username.setOnClickListener(null);
            vh.imageView.setImageBitmap(null);
            vh.imageView.setOnClickListener(null);
            vh.multiIcon.setVisibility(View.GONE);
            setupToolbar(position, vh);
            return;
        } else {
            vh.avatar.setVisibility(View.VISIBLE);
        }

        // Image, click handlers and avatar are set only for entries that are not errors.
        loadImage(vh.imageView, entities.get(position));

        View.OnClickListener onProfileClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                main.searchUser(entities.get(position).username);
            }
        };

        vh.username.setText(entities.get(position).username);
        vh.username.setOnClickListener(onProfileClick);
        vh.avatar.setOnClickListener(onProfileClick);

        vh.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreviewDialog previewDialog = new PreviewDialog(main, entities.get(position), false);
                previewDialog.show();
            }
        });

        ImageUtils.loadAvatar(vh.avatar, entities.get(position).avatar);
        setupToolbar(position, vh);

        if (entities.get(position).isSingleMedia()) {
            vh.multiIcon.setVisibility(View.GONE);
        } else {
            vh.multiIcon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Remove deletes the stored entry by url before touching the list; if that throws a
     * JSONException, a toast shows the message and the list stays unchanged. Open is hidden for
     * error entries, and both branches set visibility because the card may be recycled.
     */
    private void setupToolbar(final int position, LaterPostViewHolder vh) {
        vh.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.remove) {
                    try {
                        RepostLaterUtils.remove(main, entities.get(position).url);
                        // remove(Object) drops the first entry equal to this post, and the whole
                        // list is redrawn because later positions shift.
                        entities.remove(entities.get(position));
                        notifyDataSetChanged();
                        removeItemListener.onRemoved();
                    } catch (JSONException e) {
                        Toast.makeText(main, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                if (item.getItemId() == R.id.open) {
                    InstagramUtils.showPhotoInInstagram(main, entities.get(position).url);
                }
                return true;
            }
        });

        if (entities.get(position).isError) {
            vh.toolbar.getMenu().findItem(R.id.open).setVisible(false);
        } else {
            vh.toolbar.getMenu().findItem(R.id.open).setVisible(true);
        }
    }

    private void setFailedImage(final ImageView image) {
        if (failedBitmap == null) {
            failedBitmap = ((BitmapDrawable) main.getResources().getDrawable(R.drawable.download_error_nosub)).getBitmap();
        }

        image.setImageBitmap(failedBitmap);
    }

    private void loadImage(final ImageView image, final Post entity) {
        // Cleared first so a recycled card does not show its previous image while the new one
        // loads.
        image.setImageBitmap(null);
        Ion.with(main)
                .load(entity.first().imageUrl)
                .intoImageView(image)
                .setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception e, ImageView result) {
                        // Only failures are handled here; on success Ion has already put the image
                        // in the view.
                        if (e != null) {
                            setFailedImage(image);
                            final String key = entity.first().imageUrl;

                            if (!failedPhotos.contains(key)) {
                                failedPhotos.add(key);
                            }
                        }
                    }
                });

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return entities == null ? 0 : entities.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public interface OnRemoveItemListener {
        void onRemoved();
    }

}
