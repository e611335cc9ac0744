/*
 * Shows a list of posts, each row with the image of the post's first media item, the username and
 * the avatar. Tapping the username or avatar asks MainActivity to search for that user, and
 * tapping the image opens a PreviewDialog for the post. Images load asynchronously through Ion. On
 * failure a row shows a shared error bitmap, and the image URL is recorded once in failedPhotos.
 */
package com.elvaren.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.holder.LaterPostViewHolder;
import com.elvaren.util.ImageUtils;
import com.elvaren.util.Post;
import com.elvaren.view.PreviewDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this initial list with the caller's list object, so rows follow
     * that list; getItemCount treats null as empty.
     */
    private List<Post> posts = new ArrayList<Post>();
    private List<String> failedPhotos = new LinkedList<String>();
    private Bitmap failedBitmap;
    private MainActivity main;

    public TopAdapter(List<Post> posts, MainActivity main){
        this.posts = posts;
        this.main = main;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // All rows share one layout and the default view type.
        return LaterPostViewHolder.newInstance(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.top_post_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        LaterPostViewHolder holder = (LaterPostViewHolder) viewHolder;
        holder.avatar.setVisibility(View.VISIBLE);
        loadImage(holder.imageView, posts.get(position));

        // The username and the avatar share this listener. It reads the post at click time using
        // the position captured when the row was bound.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main.searchUser(posts.get(position).username);
            }
        };

        holder.username.setText(posts.get(position).username);
        holder.username.setOnClickListener(listener);
        holder.avatar.setOnClickListener(listener);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PreviewDialog(main, posts.get(position), true).show();
            }
        });


        ImageUtils.loadAvatar(holder.avatar, posts.get(position).avatar);
    }

    /**
     * The error bitmap is decoded once on first failure and reused for every failed row
     * afterwards.
     */
    private void setFailedImage(final ImageView image){
        if(failedBitmap == null){
            failedBitmap = ((BitmapDrawable)main.getResources().getDrawable(R.drawable.download_error_nosub)).getBitmap();
        }
        image.setImageBitmap(failedBitmap);
    }

    private void loadImage(final ImageView image, final Post post) {
        // Clearing the image first stops a recycled row from showing its previous image while the
        // new one loads.
        image.setImageBitmap(null);

        Ion.with(main)
                .load(post.first().imageUrl)
                .intoImageView(image)
                .setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception e, ImageView result) {
                        // A non-null exception means the load failed; on success Ion has already
                        // set the image. The contains check keeps each failed URL in the list
                        // once.
                        if (e != null) {
                            setFailedImage(image);
                            String imageUrl = post.first().imageUrl;
                            if (!failedPhotos.contains(imageUrl)) {
                                failedPhotos.add(imageUrl);
                            }
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of a NullPointerException.
        return posts == null ? 0 : posts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The default implementation returns 0 for every position, so every row has the same type.
        return super.getItemViewType(position);
    }

    /**
     * Callback with no arguments for reporting that an item was removed.
     */
    public interface OnRemoveItemListener{
        public void onRemoved();
    }
}
