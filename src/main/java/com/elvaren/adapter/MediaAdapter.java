/*
 * Pages through a list of media items, one full-width page each, showing a network image and, for
 * video items, a fresh video surface with its controls. instantiateItem reuses a per-position view
 * kept in viewCache and a MediaHolder stored in the view's tag, then setupMedia rebuilds the video
 * part and reloads the image on every call. URLs whose image load failed are remembered in
 * failedPhotos, and such pages show an error bitmap instead of requesting again. Tapping one
 * clears the list and calls notifyDataSetChanged, and because getItemPosition returns
 * POSITION_NONE every page is bound again. The optional shareButton is enabled or disabled by each
 * image load result.
 */
package com.elvaren.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvaren.R;
import com.elvaren.holder.MediaHolder;
import com.elvaren.util.Media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MediaAdapter extends PagerAdapter {
    private Context context;
    /**
     * Image URLs whose last load failed. Each URL is stored at most once, and the list is emptied
     * only when a failed image is tapped.
     */
    private List<String> failedPhotos = new LinkedList<>();
    private List<Media> media = new ArrayList<>();
    /**
     * Decoded on the first failure and then shared by every failed page.
     */
    private Bitmap failedBitmap;
    /**
     * Maps page position to its view. Entries are never removed, so destroyItem only detaches a
     * view, and a later instantiateItem for that position reattaches the same view and holder.
     */
    private HashMap<Integer, View> viewCache = new HashMap<>();
    /**
     * Assigned from outside and may stay null; the load callback checks it before each use.
     */
    public View shareButton;

    public MediaAdapter(Context context, List<Media> media) {
        this.media = media;
        this.context = context;
    }

    @Override
    public int getCount() {
        return media.size();
    }

    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (viewCache.containsKey(position)) {
            view = viewCache.get(position);
        } else {
            // Inflated without a parent; it is added to the container below once its holder is
            // ready.
            view = LayoutInflater.from(context).inflate(R.layout.media_layout, null);
            viewCache.put(position, view);
        }
        MediaHolder holder;
        // The holder is created once per cached view and then reused from the tag.
        if (view.getTag() == null) {
            holder = MediaHolder.newInstance(view);
            view.setTag(holder);
        } else {
            holder = (MediaHolder) view.getTag();
        }
        container.addView(view);
        // Binding runs even for a cached view, so returning to a page rebuilds its video view and
        // reloads its image.
        setupMedia(holder, media.get(position));
        return view;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Every page is set up again on notifyDataSetChanged, so a retried image loads on the page
     * shown as well.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


    private void setupMedia(MediaHolder holder, Media media) {
        initVideo(holder, media);
        initImage(holder, media);
    }

    private void setFailedImage(final ImageView image) {
        if (failedBitmap == null) {
            // The cast requires this resource to decode to a BitmapDrawable; any other drawable
            // type throws ClassCastException here.
            failedBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.download_error)).getBitmap();
        }
        image.setImageBitmap(failedBitmap);
    }

    private void initImage(final MediaHolder holder, final Media media) {
        String imageUrl = media.imageUrl;
        // A URL in the failure list is not requested again. For example, after one failed load the
        // page keeps showing the error bitmap until it is tapped.
        if (failedPhotos.contains(imageUrl)) {
            holder.progressBar.setVisibility(View.GONE);
            setFailedImage(holder.image);
            // Tapping a failed image clears the failure list and retries loading
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    failedPhotos.clear();
                    notifyDataSetChanged();
                }
            });
        } else {
            // Removes a retry listener that a reused view may still carry from an earlier failed
            // state.
            holder.image.setOnClickListener(null);
            loadImage(holder.image, media);
        }
    }

    private void loadImage(final ImageView image, final Media media) {
        // Shows the preloader while Ion fetches; the callback then replaces it with either the
        // bitmap or the error image.
        image.setImageDrawable(null);
        image.setImageResource(R.drawable.preloader);
        Ion.with(context)
                .load(media.imageUrl)
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        if (e == null) {
                            image.setImageBitmap(result);
                            // The share button follows whichever load finishes last on any page,
                            // not only on the visible one.
                            if (shareButton != null) shareButton.setEnabled(true);
                        } else {
                            setFailedImage(image);
                            String imageUrl = media.imageUrl;
                            // The contains check keeps a URL listed once even when several loads
                            // of it fail.
                            if (!failedPhotos.contains(imageUrl)) {
                                failedPhotos.add(imageUrl);
                            }
                            if (shareButton != null) shareButton.setEnabled(false);
                        }
                    }
                });
    }

    private void initVideo(final MediaHolder holder, Media media) {
        // A reused view may still hold the VideoView from an earlier bind. Removing it leaves the
        // container with only the VideoView created below.
        if (holder.videoContainer.getChildCount() > 0) {
            holder.videoContainer.removeAllViews();
        }
        if (media.isVideo) {
            holder.videoControls.setVisibility(View.VISIBLE);
            // Stops an animation left on the camera icon by an earlier bind before the icon is
            // shown again.
            if (holder.cameraCenter.getAnimation() != null) {
                holder.cameraCenter.getAnimation().cancel();
                holder.cameraCenter.getAnimation().reset();
            }
            holder.camera.setVisibility(View.VISIBLE);
            holder.cameraCenter.setVisibility(View.VISIBLE);
            holder.play.setVisibility(View.GONE);
            holder.pause.setVisibility(View.GONE);
            // The new VideoView starts invisible, with both play and pause hidden; this class does
            // not make it visible itself.
            holder.videoView = new VideoView(context);
            holder.videoView.setVisibility(View.INVISIBLE);
            holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Rewinds to the first frame and swaps the pause control for the play control.
                    holder.videoView.seekTo(0);
                    holder.pause.setVisibility(View.GONE);
                    holder.play.setVisibility(View.VISIBLE);
                }
            });
            holder.videoContainer.addView(holder.videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            holder.videoControls.setOnClickListener(new VideoController(context, holder, media));
        } else {
            holder.videoControls.setVisibility(View.GONE);
        }
    }

    /**
     * Covers every cached page, including pages that are currently detached. Holders without a
     * VideoView are skipped, and each playing video is paused with its play control shown.
     */
    public void stopVideo() {
        for (Integer key : viewCache.keySet()) {
            View view = viewCache.get(key);
            MediaHolder holder = (MediaHolder) view.getTag();
            if (holder.videoView != null && holder.videoView.isPlaying()) {
                holder.pause.setVisibility(View.GONE);
                holder.play.setVisibility(View.VISIBLE);
                holder.videoView.pause();
            }
        }
    }

}
