/*
 * Pages through a post's media for reposting, one page per item. Each page builds a share bitmap
 * through SharingImage, or for a video a watermark overlay, plus a video preview. Views and
 * RepostHolders are cached per position and set up only once, on first creation. After that,
 * settings actions update both the holder and the global ShareApp flags and rebuild the page
 * through setupContent. Playback depends on activePosition and stopVideo:
 * restartVideoOnPageSelected pauses every cached video and then lets only the selected page start.
 * If the post has an avatar, its bitmap is loaded and the content is built a second time with it.
 */
package com.elvaren.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.elvaren.R;
import com.elvaren.app.ShareApp;
import com.elvaren.holder.RepostHolder;
import com.elvaren.util.Media;
import com.elvaren.util.Post;
import com.elvaren.util.SharingImage;
import com.elvaren.video.Video;
import com.elvaren.video.VideoLoader;
import com.elvaren.view.repostsettingview.RepostSettingsAction;
import com.elvaren.view.repostsettingview.RepostSettingsCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class RepostAdapter extends PagerAdapter {
    private Context context;
    private Post post;
    /**
     * Maps position to view. Entries are never removed, so holders and their per-page settings
     * outlive a page leaving the pager.
     */
    private HashMap<Integer, View> viewCache = new HashMap<>();
    /**
     * Page whose video may autoplay or loop. It starts at -1, which matches no page.
     */
    private int activePosition = -1;
    /**
     * Container passed when getHolderForItem creates a page ahead of the pager; such views are
     * cached but not attached to it.
     */
    private ViewGroup parent;
    /**
     * These four adapter-wide settings are copied into new holders and used by setupContent until
     * the holder has its own settings.
     */
    public boolean removeAuthor;
    public boolean removeWatermark;
    public SharingImage.Gravity authorGravity;
    public SharingImage.Gravity logoGravity;
    /**
     * Called without null checks when a share bitmap is ready and from several settings actions,
     * so it must be set before any page is built.
     */
    private RepostAdapterCallback callback;
    /**
     * While true, loaded videos are paused instead of started and page selection starts nothing.
     * Tapping the video controls sets it back to false.
     */
    private boolean stopVideo;

    public interface RepostAdapterCallback {
        void onUpdateSettingsView();

        void onOpenImageEditor();

        void onRepostBitmapReady(RepostHolder holder, Media media);
    }

    public RepostAdapter(final Context context, final ViewGroup parent, final Post post) {
        this.post = post;
        this.context = context;
        this.parent = parent;
    }

    public RepostAdapter setupDefaults(boolean removeAuthor, boolean removeWatermark, SharingImage.Gravity authorGravity, SharingImage.Gravity logoGravity) {
        this.removeAuthor = removeAuthor;
        this.removeWatermark = removeWatermark;
        this.authorGravity = authorGravity;
        this.logoGravity = logoGravity;
        return this;
    }

    public boolean hasContext() {
        return context != null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivePosition(int position) {
        this.activePosition = position;
    }

    public RepostHolder getHolderForItem(int position) {
        // Returns the cached holder, or inflates and fully sets up the page without attaching it.
        // The pager later reuses that same cached view.
        return viewCache.containsKey(position) ? (RepostHolder) viewCache.get(position).getTag() : (RepostHolder) instantiateItem(parent, position, false).getTag();
    }

    public void setCallback(RepostAdapterCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return post.media.size();
    }

    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

    /**
     * Serves two callers: the pager path, which attaches the view, and getHolderForItem, which
     * does not.
     */
    private View instantiateItem(ViewGroup container, int position, boolean addToContainer) {
        View view;
        if (viewCache.containsKey(position)) {
            view = viewCache.get(position);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.repost_layout, null);
            viewCache.put(position, view);
        }
        RepostHolder holder;
        boolean needSetupRepost;
        // True only when the view has no holder yet, which happens on first creation. This limits
        // setupRepost to one run per position.
        if (needSetupRepost = view.getTag() == null) {
            // A new holder copies the adapter's current defaults.
            holder = RepostHolder.newInstance(view).setupDefaults(removeAuthor, removeWatermark, authorGravity, logoGravity);
            holder.position = position;
            view.setTag(holder);
        } else {
            holder = (RepostHolder) view.getTag();
            holder.position = position;
        }
        if (addToContainer) {
            container.addView(view);
        }
        if (needSetupRepost) {
            setupRepost(holder, post.media.get(position));
        }
        return view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateItem(container, position, true);
    }

    /**
     * Runs controls, content, settings actions and then the avatar load. The avatar load calls
     * setupContent again once the bitmap arrives.
     */
    public void setupRepost(RepostHolder holder, Media media) {
        setupVideoControls(holder, media);
        setupContent(holder, media);
        setupSettingsActions(holder, media);
        // A null or empty avatar URL skips the load, so the content is built only once, without an
        // avatar.
        if (!TextUtils.isEmpty(post.avatar)) {
            setupAvatarBitmap(holder, media);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void setupVideoControls(final RepostHolder holder, final Media media) {
        if (media.isVideo) {
            holder.videoControls.setVisibility(View.VISIBLE);
            // The video stays hidden until loadVideo has a file and makes it visible.
            holder.videoView.setVisibility(View.GONE);
            holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    holder.videoView.seekTo(0);
                    // Only the active page loops; other pages stay rewound at the start.
                    if (holder.position == activePosition) {
                        holder.videoView.start();
                    }
                }
            });
            holder.videoControls.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap overrides an earlier stop request, so a pending load may start
                    // playback again.
                    stopVideo = false;
                    startOrPauseVideo(holder, media);
                }
            });
            holder.volume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    muteOrUnmuteVideo(holder);
                }
            });
        }
    }

    public void setupContent(final RepostHolder holder, final Media media) {
        // Each call creates a new SharingImage, so results from earlier instances can still
        // arrive; the tag checks below drop them.
        holder.sharingImage = new SharingImage(context, media.imageUrl, post.username);
        // Any edited bitmap carries over to the new instance.
        holder.sharingImage.edited = holder.editedBitmap;
        // Once the holder has its own settings, they take precedence over the adapter-wide
        // defaults.
        if (!holder.hasDefaults) {
            holder.sharingImage.setDefaults(removeAuthor, removeWatermark, authorGravity, logoGravity);
        } else {
            holder.sharingImage.setDefaults(holder.removeAuthor, holder.removeWatermark, holder.authorGravity, holder.logoGravity);
        }
        if (holder.avatar != null) {
            holder.sharingImage.setAvatarBitmap(holder.avatar);
        }
        // Results from older SharingImage instances (lower tag) are ignored
        if (media.isVideo) {
            loadImage(holder, media);
            holder.sharingImage.getBitmapForShare(new SharingImage.OnSharingReadyListener() {
                @Override
                public void onReady(final SharingImage image, Bitmap shot, long timeStamp) {
                    // The watermark is sized to the share bitmap's width and height and shown as
                    // an overlay on the video.
                    holder.sharingImage.getWatermark(shot.getWidth(), shot.getHeight(), new SharingImage.OnSharingReadyListener() {
                        @Override
                        public void onReady(SharingImage image, Bitmap bitmap, long timeStamp) {
                            if (image.getTag() >= holder.sharingImage.getTag()) {
                                holder.videoWatermarkView.setImageBitmap(bitmap);
                                holder.videoWatermark = bitmap;
                                callback.onRepostBitmapReady(holder, media);
                            }
                        }
                    });
                }
            });
            // Video pages start a new load on every setupContent call, including after the avatar
            // loads and after each settings change.
            loadVideo(holder, media);
        } else {
            holder.sharingImage.getBitmapForShare(new SharingImage.OnSharingReadyListener() {
                @Override
                public void onReady(final SharingImage image, final Bitmap bitmap, long timestamp) {
                    if (image.getTag() >= holder.sharingImage.getTag()) {
                        holder.image.setImageBitmap(bitmap);
                        holder.repostBitmap = bitmap;
                        callback.onRepostBitmapReady(holder, media);
                    }
                }
            });
        }
    }

    private void setupAvatarBitmap(final RepostHolder holder, final Media media) {
        Ion.with(context)
                .load(post.avatar)
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        // A failed avatar load is dropped, and the content already built without
                        // the avatar stays.
                        if (e != null) {
                            return;
                        }
                        holder.avatar = result;
                        // Rebuilds the share content now that the holder carries the avatar.
                        setupContent(holder, media);
                    }
                });
    }

    private void setupCaptionAction(boolean isSelected) {
        // Applies one selected state to the caption toggle, index 1, on every cached page so all
        // pages agree.
        for (Integer key : viewCache.keySet()) {
            View view = viewCache.get(key);
            RepostHolder holder = (RepostHolder) view.getTag();
            holder.repostSettingsActions.get(1).setSelected(isSelected);
        }
    }

    /**
     * Selects copy caption, remove author and remove watermark on every cached page, then rebuilds
     * each page and notifies the host once. Indices 1, 2 and 4 follow the order set in
     * setupSettingsActions. The overlay visibility reads the global ShareApp flags, not the holder
     * fields set just above.
     */
    public void forceOnPurchaseSetup() {
        for (Integer key : viewCache.keySet()) {
            View view = viewCache.get(key);
            RepostHolder holder = (RepostHolder) view.getTag();
            holder.repostSettingsActions.get(1).setSelected(true);
            holder.removeAuthor = true;
            holder.repostSettingsActions.get(2).setSelected(true);
            holder.removeWatermark = true;
            holder.repostSettingsActions.get(4).setSelected(true);
            holder.videoWatermarkView.setVisibility((ShareApp.removeWatermark && ShareApp.removeAuthor && holder.editedBitmap == null) ?
                    View.INVISIBLE : View.VISIBLE);
            // The key is the page position, so it selects that page's media.
            setupContent(holder, post.media.get(key));
        }
        callback.onUpdateSettingsView();
    }

    private void setupSettingsActions(final RepostHolder holder, final Media media) {
        // A fresh list is built on each call. Its order fixes the indices used elsewhere: 0
        // editor, 1 copy caption, 2 remove author, 3 move author, 4 remove watermark, 5 move logo.
        holder.repostSettingsActions = new ArrayList<>();
        holder.repostSettingsActions.add(new RepostSettingsAction().setName(context.getString(R.string.open_editor)).setIcon(R.drawable.ic_edit_setting).setCallback(new RepostSettingsCallback() {
            @Override
            public void onAction(RepostSettingsAction action) {
                callback.onOpenImageEditor();
            }
        }).setIsToggle(false));
        // Spaces become line breaks so the label wraps under its icon.
        holder.repostSettingsActions.add(new RepostSettingsAction().setName(context.getString(R.string.copy_caption).replace(" ", "\n")).setIcon(R.drawable.ic_copy_caption_setting).setCallback(new RepostSettingsCallback() {
            @Override
            public void onAction(RepostSettingsAction action) {
                // This action does not toggle itself first. Every cached page, this one included,
                // is set to the opposite of this action's current state, and the new state is then
                // copied into ShareApp.copyCaption. For example, when unselected, all pages become
                // selected and copyCaption becomes true.
                setupCaptionAction(!action.getSelected());
                ShareApp.copyCaption = action.getSelected();
                callback.onUpdateSettingsView();
            }
        }).setIsToggle(true).setSelected(ShareApp.copyCaption));
        holder.repostSettingsActions.add(new RepostSettingsAction().setName(context.getString(R.string.remove_author).replace(" ", "\n")).setIcon(R.drawable.ic_remove_setting).setCallback(new RepostSettingsCallback() {
            @Override
            public void onAction(RepostSettingsAction action) {
                action.setSelected(!action.getSelected());
                ShareApp.removeAuthor = action.getSelected();
                holder.removeAuthor = action.getSelected();
                // The overlay is hidden only when both global remove flags are on and there is no
                // edited bitmap. For example, removeWatermark true with removeAuthor false keeps
                // it visible.
                holder.videoWatermarkView.setVisibility((ShareApp.removeWatermark && ShareApp.removeAuthor && holder.editedBitmap == null) ?
                        View.INVISIBLE : View.VISIBLE);
                callback.onUpdateSettingsView();
                setupContent(holder, media);
            }
        }).setIsToggle(true).setSelected(ShareApp.removeAuthor));
        holder.repostSettingsActions.add(new RepostSettingsAction().setName(context.getString(R.string.move_author)).setIcon(R.drawable.ic_move_setting).setCallback(new RepostSettingsCallback() {
            @Override
            public void onAction(RepostSettingsAction action) {
                // Moves the author label to the next gravity and stores it both on this page and
                // as the global default.
                holder.authorGravity = SharingImage.Gravity.getNextGravity(holder.authorGravity);
                ShareApp.authorGravity = holder.authorGravity;
                setupContent(holder, media);
            }
        }).setIsToggle(false));
        holder.repostSettingsActions.add(new RepostSettingsAction().setName(context.getString(R.string.remove_watermark).replace(" ", "\n")).setIcon(R.drawable.ic_remove_setting).setCallback(new RepostSettingsCallback() {
            @Override
            public void onAction(RepostSettingsAction action) {
                action.setSelected(!action.getSelected());
                ShareApp.removeWatermark = action.getSelected();
                holder.removeWatermark = action.getSelected();
                holder.videoWatermarkView.setVisibility((ShareApp.removeWatermark && ShareApp.removeAuthor && holder.editedBitmap == null) ?
                        View.INVISIBLE : View.VISIBLE);
                callback.onUpdateSettingsView();
                setupContent(holder, media);
            }
        }).setIsToggle(true).setSelected(ShareApp.removeWatermark));
        holder.repostSettingsActions.add(new RepostSettingsAction().setName(context.getString(R.string.move_logo)).setIcon(R.drawable.ic_move_setting).setCallback(new RepostSettingsCallback() {
            @Override
            public void onAction(RepostSettingsAction action) {
                // The same cycle as the author label, applied to the logo.
                holder.logoGravity = SharingImage.Gravity.getNextGravity(holder.logoGravity);
                ShareApp.logoGravity = holder.logoGravity;
                setupContent(holder, media);
            }
        }).setIsToggle(false));
    }

    private void loadImage(final RepostHolder holder, Media media) {
        holder.image.setTag(media.imageUrl);
        Ion.with(context)
                .load(media.imageUrl)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(final long downloaded, final long total) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Converts bytes to a percentage, for example 512 of 2048 gives
                                // 25. The update is posted through the context cast to Activity,
                                // so the adapter needs an Activity context.
                                holder.progress.setProgress(Math.round(100f * downloaded / total));
                            }
                        });
                    }
                })
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        // Runs on success and failure alike. On failure the result is null, which
                        // leaves the image empty, and a toast is shown if a context is set.
                        holder.image.setImageBitmap(result);
                        holder.progress.setVisibility(View.GONE);
                        if (e != null && context != null)
                            Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Handles three states. A playing video is paused. A loaded, visible video is resumed.
     * Otherwise the camera icon starts pulsing and a load begins, and its result autoplays only on
     * the active page.
     */
    private void startOrPauseVideo(RepostHolder holder, Media media) {
        if (holder.videoView.isPlaying()) {
            holder.play.setVisibility(View.VISIBLE);
            holder.videoView.pause();
        } else if (holder.videoView.getVisibility() == View.VISIBLE) {
            holder.play.setVisibility(View.GONE);
            holder.videoView.start();
        } else {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha_dance);
            holder.cameraCenter.startAnimation(anim);
            loadVideo(holder, media);
        }
    }

    private void muteOrUnmuteVideo(RepostHolder holder) {
        // Flips the global mute flag but applies it only to this holder. Other pages pick it up
        // when restartVideoOnPageSelected updates their volume.
        ShareApp.isMuteVideos = !ShareApp.isMuteVideos;
        holder.updateSoundVolume();
    }

    private void loadVideo(final RepostHolder holder, final Media media) {
        VideoLoader.getInstance(context).load(media.videoUrl, new VideoLoader.VideoLoadCallback() {
            @Override
            public void onSuccess(Video video) {
                if (holder.videoView != null) {
                    // Results whose URL is not this media's URL are ignored, so a page never plays
                    // another page's file.
                    if (media.videoUrl.equals(video.getUrl().toString())) {
                        holder.camera.setVisibility(View.GONE);
                        Animation anim = holder.cameraCenter.getAnimation();
                        if (anim != null) {
                            anim.cancel();
                            anim.reset();
                        }
                        holder.cameraCenter.setVisibility(View.GONE);
                        // The icon shown depends on the global mute flag.
                        holder.volume.setImageResource(ShareApp.isMuteVideos ? R.drawable.volume_icon : R.drawable.mute_icon);
                        holder.volume.setVisibility(View.VISIBLE);
                        holder.videoView.setVideoPath(video.getFile().getAbsolutePath());
                        // Plays only if this page is still active and no stop is requested;
                        // otherwise the path is set and the video stays paused.
                        if (holder.position == activePosition && !stopVideo) {
                            holder.videoView.start();
                        } else {
                            holder.videoView.pause();
                        }
                        holder.videoView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onError() {
                // On failure only a toast is shown; nothing else on the page changes.
                if (context != null)
                    Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void publishProgress(int progress) {

            }
        });
    }

    /**
     * The active position is set before pausing, so a load that finishes later autoplays only on
     * the new page. Pausing every page then leaves only the selected page able to start.
     */
    public void restartVideoOnPageSelected(int position) {
        setActivePosition(position);
        pauseAllVideo();
        if (stopVideo) {
            return;
        }
        Media media = post.media.get(position);
        if (media.isVideo) {
            // Creates and sets up the page if the pager has not done so yet.
            RepostHolder holder = getHolderForItem(position);
            // Every video was just paused, so this call either resumes a loaded video or starts
            // loading one; it never pauses.
            startOrPauseVideo(holder, media);
            holder.updateSoundVolume();
        }
    }

    public void setStopVideo(boolean stopVideo) {
        this.stopVideo = stopVideo;
    }

    /**
     * Covers every cached page, attached or not, and shows the play control on each video it
     * pauses.
     */
    public void pauseAllVideo() {
        for (Integer key : viewCache.keySet()) {
            View view = viewCache.get(key);
            RepostHolder holder = (RepostHolder) view.getTag();
            if (holder.videoView != null && holder.videoView.isPlaying()) {
                holder.play.setVisibility(View.VISIBLE);
                holder.videoView.pause();
            }
        }
    }

}
