/*
 * Shows trends as one flat list in which each trend adds a tag row followed by one row per post.
 * setTrends gives the rows consecutive positions and stores them in two maps keyed by position.
 * getItemViewType picks the row type by which map holds the position, and getItemCount adds the
 * two map sizes, so together the keys must cover 0..count-1 with no gaps. Post rows load the first
 * media image with Ion and search for the user when the username or avatar is tapped. Tapping the
 * image opens a PreviewDialog, and the toolbar's open item shows the post in Instagram.
 */
package com.elvaren.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.dto.Trend;
import com.elvaren.holder.LaterPostViewHolder;
import com.elvaren.holder.TagViewHolder;
import com.elvaren.util.ImageUtils;
import com.elvaren.util.InstagramUtils;
import com.elvaren.util.Post;
import com.elvaren.view.PreviewDialog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TrendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_TAG = 0;
    private static final int TYPE_POST = 1;

    /**
     * Keys never overlap those in tags, because setTrends gives each position to exactly one map.
     */
    private HashMap<Integer, Post> entities = new HashMap<>();
    private HashMap<Integer, String> tags = new HashMap<>();
    /**
     * Image URLs that failed to load, each recorded once.
     */
    private List<String> failedPhotos = new LinkedList<String>();
    private Bitmap failedBitmap;
    private MainActivity main;

    public TrendsAdapter(MainActivity main){
        this.main = main;
    }

    public void setTrends(List<Trend> trends){

        // Positions start at 0 on every call, after the previous call's keys are dropped. Example:
        // trends with 2 and 1 posts give a tag at 0, posts at 1 and 2, a tag at 3 and a post at 4.
        this.tags.clear();
        entities.clear();
        int count = 0;
        for(Trend trend : trends)
        {
            this.tags.put(count, trend.getTag());
            count++;
            // A trend with no posts adds only its tag row.
            for(Post post : trend.getPosts()){
                entities.put(count, post);
                count++;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LaterPostViewHolder holder;
        switch (viewType){
            case TYPE_TAG:
                return TagViewHolder.newInstance(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tag_item, viewGroup, false));
            case TYPE_POST:
                holder = LaterPostViewHolder.newInstance(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.later_post_item, viewGroup, false));
                // The menu is inflated once, when the holder is created, because inflating it on
                // every bind would add its items again each time.
                holder.toolbar.inflateMenu(R.menu.later_post_menu);
                return holder;
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        // The holder's own type is used instead of recomputing it from the position.
        int type = viewHolder.getItemViewType();
        switch (type){
            case TYPE_TAG:
                TagViewHolder tagHolder = (TagViewHolder) viewHolder;
                setupTagHolder(position, tagHolder);
                break;
            case TYPE_POST:
                LaterPostViewHolder postHolder = (LaterPostViewHolder) viewHolder;
                setupPostHolder(position, postHolder);
                break;
        }
    }

    private void setupTagHolder(int position, TagViewHolder holder) {
        // The text is parsed as HTML, so the "#" is shown in bold. For example, tag "sunset" shows
        // as "#sunset". Any markup inside the tag text is also interpreted.
        holder.tag.setText(Html.fromHtml("<b>#</b>" + tags.get(position)));
    }

    private void setupPostHolder(final int position, LaterPostViewHolder holder) {

        // Error posts show placeholder text and no avatar, but still load the image and get the
        // toolbar. Taps and the multi-media icon of a recycled row are cleared.
        if(entities.get(position).isError){

            holder.avatar.setVisibility(View.GONE);
            holder.username.setText("Error loading");
            holder.username.setOnClickListener(null);
            holder.imageView.setOnClickListener(null);
            holder.multiIcon.setVisibility(View.GONE);
            loadImage(holder.imageView, entities.get(position));
            setupToolbar(position, holder);
        }else {
            holder.avatar.setVisibility(View.VISIBLE);
            loadImage(holder.imageView, entities.get(position));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at bind time, and the post is read from the map
                    // when the tap happens.
                    main.searchUser(entities.get(position).username);
                }
            };

            holder.username.setText(entities.get(position).username);
            holder.username.setOnClickListener(listener);
            holder.avatar.setOnClickListener(listener);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new PreviewDialog(main, entities.get(position), true).show();
                }
            });

            ImageUtils.loadAvatar(holder.avatar, entities.get(position).avatar);
            setupToolbar(position, holder);
            // The multi-media icon is set on every bind because holders are recycled between
            // single- and multi-media posts.
            if (entities.get(position).isSingleMedia()) {
                holder.multiIcon.setVisibility(View.GONE);
            } else {
                holder.multiIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The listener is replaced on each bind so the menu acts on the post this row currently shows.
     * Only the open item does anything, yet every menu click returns true and counts as handled.
     * The link is built from the post's code.
     */
    private void setupToolbar(final int position, LaterPostViewHolder holder){
        holder.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.open:
                        InstagramUtils.showPhotoInInstagram(main, "http://instagram.com/p/"+ entities.get(position).code);
                        break;
                }
                return true;
            }
        });
        // later_post_menu contains a remove item, which is hidden here on every bind so it never
        // shows in these rows.
        holder.toolbar.getMenu().findItem(R.id.remove).setVisible(false); // hide remove item
    }

    /**
     * The error bitmap is decoded once on first failure and shared by all failed rows.
     */
    private void setFailedImage(final ImageView image){
        if(failedBitmap == null){
            failedBitmap = ((BitmapDrawable)main.getResources().getDrawable(R.drawable.download_error_nosub)).getBitmap();
        }
        image.setImageBitmap(failedBitmap);
    }

    private void loadImage(final ImageView image, final Post entity) {

        // Clearing the image first stops a recycled row from showing its previous image while the
        // new one loads.
        image.setImageBitmap(null);

        Ion.with(main)
                .load(entity.first().imageUrl)
                .intoImageView(image)
                .setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception e, ImageView result) {
                        // Only a failed load changes the row; the URL is added to failedPhotos if
                        // it is not already there.
                        if (e != null) {
                            setFailedImage(image);
                            String imageUrl = entity.first().imageUrl;
                            if (!failedPhotos.contains(imageUrl)) {
                                failedPhotos.add(imageUrl);
                            }
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        // With trends of 2 and 1 posts this gives 3 posts plus 2 tags, so 5 rows.
        return entities == null ? 0 : entities.size()+tags.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Tag keys are checked first; since the key sets never overlap, the order does not change
        // the result.
        if(tags.keySet().contains(position)){
            return TYPE_TAG;
        }else if(entities.keySet().contains(position)){
            return TYPE_POST;
        }

        return super.getItemViewType(position);
    }
}
