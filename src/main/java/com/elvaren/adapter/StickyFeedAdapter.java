/*
 * Binds a list of feed entries to rows of a sticky-header list, where each entry gets its own
 * header with the author's name, avatar and age, and a body with a square photo, caption and share
 * controls. Ad entries reuse a single cached row and link out through a view intent. Video entries
 * get a fresh VideoView per bind, and a tap controller that downloads the clip through VideoLoader
 * before playing it. Image loads go through Ion, and URLs that failed are remembered in a shared
 * list so later binds show an error bitmap instead of retrying, until a tap on it clears the list.
 */
package com.elvaren.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareApp;
import com.elvaren.dto.FeedEntity;
import com.elvaren.util.ImageUtils;
import com.elvaren.util.InstagramUtils;
import com.elvaren.util.RepostLaterUtils;
import com.elvaren.util.TimeUtils;
import com.elvaren.video.Video;
import com.elvaren.video.VideoLoadCallback;
import com.elvaren.video.VideoLoader;
import com.elvaren.view.FillBar;
import com.elvaren.view.ShareButton;
import com.elvaren.view.sticky.StickyListHeadersAdapter;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;

public class StickyFeedAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    public static final String TAG = ShareApp.appName + '/' + StickyFeedAdapter.class.getName();

    /**
     * Used as the context for inflating, resources, toasts and starting activities, and as the
     * target of the share action.
     */
    private MainActivity main;
    /**
     * Backing list, read by position in both getView and getHeaderView, so the header and body for
     * one index always describe the same entry.
     */
    private List<FeedEntity> entities;
    /**
     * The last row bound for an ad entry; later ad entries return it as is, and getView never
     * rebinds it as a content row.
     */
    private View adView;
    private FrameLayout.LayoutParams videoViewLayoutParams;
    /**
     * Normal-resolution photo URLs whose load failed; duplicates are skipped when adding, and
     * tapping any failed image empties the whole list.
     */
    private List<String> failedPhotos = new LinkedList<>();
    private Pattern mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
    private Pattern hashtagPattern = Pattern.compile("#([\\u00BF-\\u1FFF\\u2C00-\\uD7FF\\w]+)");

    /**
     * Error bitmap decoded on first need and then shared by every failed row.
     */
    private Bitmap failedBitmap;

    public StickyFeedAdapter(MainActivity main, List<FeedEntity> entities) {
        this.main = main;
        this.entities = entities;

        initVideoView();
    }

    private void initVideoView() {
        // Width is MATCH_PARENT and height is the screen width in pixels, giving a square player;
        // this single params object is passed to every VideoView the adapter adds.
        videoViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, main.getResources().getDisplayMetrics().widthPixels);
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final FeedEntity entity = entities.get(position);

        // Once an ad row exists, any ad entry returns it directly and skips the rebinding below.
        if (entity.isAd() && adView != null) {
            row = adView;
        } else {
            final ContentHolder holder;

            // A row that is the cached ad row is never recycled for content, so a fresh layout is
            // inflated instead.
            if (row == null || row.getTag() == null || (row == adView)) {
                row = LayoutInflater.from(main).inflate(R.layout.sticky_insta_list_item, parent, false);
                holder = new ContentHolder(row);
                row.setTag(holder);
            } else {
                holder = (ContentHolder) row.getTag();
            }

            FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
            // Makes the photo area square by using the display width as its height; the ad branch
            // below replaces these params with WRAP_CONTENT.
            imageLayoutParams.height = main.getApp().displayWidth;
            holder.image.setLayoutParams(imageLayoutParams);

            showCaption(holder, entity);

            if (!entity.isAd()) {
                holder.bottomRow.setVisibility(View.VISIBLE);
                holder.adRow.setVisibility(View.GONE);

                // Clears any caption click listener left by an ad binding, so caption links work
                // through the movement method again.
                holder.captionField.setOnClickListener(null);

                initVideo(holder, entity);

                // The share button stays disabled until the image callback reports a successful
                // load.
                holder.shareButton.setEnabled(false);
                holder.shareButton.setRepostNowClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        main.openShare(entity.toBundle());
                    }
                });

                holder.shareButton.setRepostLaterClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The count is read before and after saving, and the toast appears
                            // only if the save raised it. If a JSONException is thrown, no toast
                            // is shown.
                            int previousCount = RepostLaterUtils.getCount(main);
                            int count = RepostLaterUtils.saveToRepostLater(main, entity.getLink());
                            if (count > previousCount) {
                                Toast.makeText(main, main.getString(R.string.saved_to_repost), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // silent exception
                        }
                    }
                });

                // The button is hidden, but its listener is still set, and it does nothing when
                // the entry has no link.
                holder.openInInstagram.setVisibility(View.INVISIBLE);
                holder.openInInstagram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (entity.getLink() != null) {
                            InstagramUtils.showPhotoInInstagram(main, entity.getLink());
                        }
                    }
                });

            } else {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.image.setLayoutParams(layoutParams);

                holder.bottomRow.setVisibility(View.GONE);
                holder.adRow.setVisibility(View.VISIBLE);
                // A recycled row may still hold a video entry's player and controls.
                holder.videoContainer.removeAllViews();
                holder.videoControls.setVisibility(View.GONE);

                TextView adActionText = (TextView) holder.adAction;
                // For ads, the nickname is shown as the action text.
                adActionText.setText(entity.getNickname());

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entity.getLink())));
                    }
                };

                // The whole row, the install button and the caption all open the entry's link in
                // whatever handles ACTION_VIEW.
                row.setOnClickListener(listener);
                holder.installButton.setOnClickListener(listener);
                holder.captionField.setOnClickListener(listener);

                // Caches this row so later ad entries reuse it without rebinding.
                adView = row;
            }

            // Runs for both ads and content, after layout params are final, so the image load sees
            // the right size.
            initImage(holder, entity);

            // Diagnostic logging for the first row only, reporting whether it is an ad and whether
            // the promo button is visible.
            if (position == 0) {
                Log.i("adinfo", "Showing ad: " + String.valueOf(entity.isAd()));
                Log.i("adinfo", "Promote button visible: " + String.valueOf(holder.howToPromoButton.getVisibility() == View.VISIBLE));
            }
        }

        return row;
    }

    private void initVideo(final ContentHolder holder, final FeedEntity entity) {
        // Any VideoView from a previous binding of this row is removed before deciding the new
        // entry's media type.
        if (holder.videoContainer.getChildCount() > 0) {
            holder.videoContainer.removeAllViews();
        }

        if (entity.getType().equals("video")) {
            holder.videoControls.setVisibility(View.VISIBLE);

            // A recycled row may still be running the loading animation from an earlier tap, so it
            // is cancelled and reset before the placeholder is shown again.
            if (holder.cameraCenter.getAnimation() != null) {
                holder.cameraCenter.getAnimation().cancel();
                holder.cameraCenter.getAnimation().reset();
            }
            holder.camera.setVisibility(View.VISIBLE);
            holder.cameraCenter.setVisibility(View.VISIBLE);
            holder.play.setVisibility(View.GONE);
            holder.pause.setVisibility(View.GONE);

            // A new player is created per bind and kept invisible. Its visibility doubles as the
            // loaded flag that VideoController.click checks.
            holder.videoView = new VideoView(main);
            holder.videoView.setVisibility(View.INVISIBLE);
            holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the clip is rewound, and the play icon is shown so the next
                    // tap restarts from the beginning.
                    holder.videoView.seekTo(0);
                    holder.pause.setVisibility(View.GONE);
                    holder.play.setVisibility(View.VISIBLE);
                }
            });
            holder.videoContainer.addView(holder.videoView, videoViewLayoutParams);

            // The controller is created on every bind with this entity's URL. Its holder is the
            // row's, which may be rebound to another entry while the video loads.
            holder.videoControls.setOnClickListener(new VideoController(main, holder, entity.getVideoUrl()));
        } else {
            holder.videoControls.setVisibility(View.GONE);
        }
    }

    /**
     * Tells single from double taps on the video controls. The first tap schedules click() after
     * 200 ms, and a second tap within that window cancels it, so a double tap does nothing. Each
     * instance is tied to one URL and to the row's holder, whose fields may later point at another
     * entry's player.
     */
    private class VideoController implements View.OnClickListener {

        final Context context;
        final ContentHolder holder;
        final String videoUrl;

        /**
         * True while a single-tap action is pending; reset either by the delayed run or by a
         * second tap.
         */
        boolean clicked = false;
        Handler clickHandler = new Handler();
        Runnable clickRunnable;

        public VideoController(final Context context, final ContentHolder holder, final String videoUrl) {
            this.context = context;
            this.holder = holder;
            this.videoUrl = videoUrl;
        }

        @Override
        public void onClick(View v) {
            if (!clicked) {
                clickRunnable = new Runnable() {
                    @Override
                    public void run() {
                        click();
                        clicked = false;
                    }
                };
                // Example: a tap at 0 ms fires click() at 200 ms. If a second tap comes at 150 ms,
                // the callback is removed and clicked goes back to false.
                clickHandler.postDelayed(clickRunnable, 200);

                clicked = true;
            } else {
                clickHandler.removeCallbacks(clickRunnable);

                clicked = false;
            }
        }

        /**
         * Chooses one of three actions. If the clip is playing, it pauses. If the player is
         * visible but stopped, it resumes. If the player is still invisible, the clip has not been
         * loaded, so it starts the download and a loading animation.
         */
        private void click() {
            if (holder.videoView.isPlaying()) {
                holder.pause.setVisibility(View.GONE);
                holder.play.setVisibility(View.VISIBLE);
                holder.videoView.pause();
            } else {
                if (holder.videoView.getVisibility() == View.VISIBLE) {
                    holder.pause.setVisibility(View.VISIBLE);
                    holder.play.setVisibility(View.GONE);
                    holder.videoView.start();
                } else {
                    final Animation alphaAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_dance);
                    holder.cameraCenter.startAnimation(alphaAnimation);
                    // Captures the current player so the load callback can tell whether the row
                    // was rebound before the download finished.
                    final VideoView videoView = holder.videoView;

                    VideoLoader.getInstance(main).load(videoUrl, new VideoLoadCallback() {
                        @Override
                        public void publishProgress(int progress) {
                        }

                        @Override
                        public void onSuccess(Video video) {
                            // The result is applied only if the row still holds the video view it
                            // was tapped in, so a row rebound to another entry does not play it.
                            if (holder.videoView == videoView && videoUrl.equals(video.getUrl().toString())) {
                                holder.camera.setVisibility(View.GONE);

                                Animation cancelAnim = holder.cameraCenter.getAnimation();
                                if (cancelAnim != null) {
                                    cancelAnim.cancel();
                                    cancelAnim.reset();
                                }
                                holder.cameraCenter.setVisibility(View.GONE);
                                holder.pause.setVisibility(View.VISIBLE);

                                // Plays from the file VideoLoader returned, and only then makes
                                // the player visible, which marks it as loaded for later taps.
                                holder.videoView.setVideoPath(video.getFile().getAbsolutePath());
                                holder.videoView.start();
                                holder.videoView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(main, R.string.not_connect_instagram, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the position, so every entry gets its own header instead of entries being grouped
     * under shared headers.
     */
    @Override
    public long getHeaderId(int position) {
        return position;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        final HeaderContentHolder holder;
        // Standard view-holder recycling; a convertView without a tag gets a fresh layout.
        if (row == null || row.getTag() == null) {
            row = LayoutInflater.from(main).inflate(R.layout.insta_list_sticky_header, parent, false);
            holder = new HeaderContentHolder(row);
            row.setTag(holder);
        } else {
            holder = (HeaderContentHolder) row.getTag();
        }

        FeedEntity entity = entities.get(position);

        holder.fullName.setText(entity.getFullName());
        // The avatar is loaded through ImageUtils, so the header binding never touches Ion
        // directly.
        ImageUtils.loadAvatar(holder.avatar, entity.getAvatar());

        showTime(holder, entity);

        return row;
    }

    private void showTime(HeaderContentHolder holder, FeedEntity entity) {
        // Ads and promos show the sponsored label in place of an age.
        if (entity.isAd() || entity.isPromo()) {
            holder.time.setText(main.getString(R.string.sponsored));
        } else {
            Pair<Integer, String> times = TimeUtils.getAgo(main, entity.getAgo());
            // A null count means the second value is the complete text; otherwise the count and
            // the suffix are joined with a space. For example, a pair of 3 and a suffix S becomes
            // "3 S".
            if (times.first == null) {
                holder.time.setText(times.second);
            } else {
                holder.time.setText(String.valueOf(times.first) + ' ' + times.second);
            }
        }
    }

    private void showCaption(ContentHolder holder, FeedEntity entity) {
        if (!TextUtils.isEmpty(entity.getCaptionStr())) {
            holder.captionField.setText(entity.getCaptionStr());
            holder.captionField.setVisibility(View.VISIBLE);
        } else {
            // make some steps back because it may already exist
            holder.captionField.setText(null);
            holder.captionField.setVisibility(View.GONE);
        }
    }

    /**
     * Failed URLs are not retried automatically; the row shows the error bitmap and waits for a
     * tap.
     */
    private void initImage(final ContentHolder holder, final FeedEntity entity) {
        String photoUrl = entity.getNormalResolution();

        if (failedPhotos.contains(photoUrl)) {
            holder.progressBar.setVisibility(View.GONE);
            setFailedImage(holder);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing every failed URL and refreshing the adapter makes all failed rows
                    // retry on their next bind, not just the one tapped.
                    failedPhotos.clear();

                    // to show download again
                    notifyDataSetChanged();
                }
            });
        } else {
            loadImage(holder, entity);
        }
    }

    private void loadImage(final ContentHolder holder, final FeedEntity entity) {
        // The image is cleared before loading, so a recycled row does not show the previous
        // entry's photo under the progress bar.
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.image.setImageBitmap(null); // clear to show progress
        Ion.with(main)
                .load(entity.getNormalResolution())
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(final long downloaded, final long total) {
                        // The progress bar is updated inside runOnUiThread, so the view is always
                        // touched on the UI thread.
                        main.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Computed in float to keep the fraction; for example, 512 of 2048
                                // bytes gives 100 × 512 / 2048 = 25.
                                holder.progressBar.setProgress(Math.round(100f * downloaded / total));
                            }
                        });
                    }
                })
                .intoImageView(holder.image)
                .setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception e, ImageView imageView) {
                        if (e != null) {
                            holder.progressBar.setVisibility(View.GONE);
                            // On failure the URL is recorded so later binds of this entry take the
                            // error path without reloading, and sharing stays disabled.
                            setFailedImage(holder);
                            String photoUrl = entity.getNormalResolution();
                            if (!failedPhotos.contains(photoUrl)) {
                                failedPhotos.add(photoUrl);
                            }
                            holder.shareButton.setEnabled(false);
                        } else {
                            holder.progressBar.setVisibility(View.GONE);
                            // Sharing is enabled only here, after the image has loaded.
                            holder.shareButton.setEnabled(true);
                        }
                    }
                });
    }

    private void setFailedImage(ContentHolder holder) {
        if (failedBitmap == null) {
            // Decoded on first failure only; later failures reuse the cached bitmap.
            failedBitmap = ((BitmapDrawable) main.getResources().getDrawable(R.drawable.download_error)).getBitmap();
        }
        holder.image.setImageBitmap(failedBitmap);
    }

    /**
     * Field references looked up once per inflated row and stored as the row's tag; videoView is
     * the only field replaced after construction, by initVideo on each bind.
     */
    static class ContentHolder {
        TextView likesCount;
        ImageView image;
        FillBar progressBar;
        TextView captionField;
        ShareButton shareButton;
        ImageButton openInInstagram;

        FrameLayout videoContainer;
        View videoControls;
        View cameraCenter;
        View camera;
        View play;
        View pause;

        VideoView videoView;

        View bottomRow;
        View adRow;

        View installButton;
        View adAction;
        View howToPromoButton;

        public ContentHolder(View row) {
            image = (ImageView) row.findViewById(R.id.image);
            likesCount =(TextView) row.findViewById(R.id.likesCount);
            progressBar =(FillBar) row.findViewById(R.id.progressBar);
            captionField = (TextView) row.findViewById(R.id.captionField);
            // Making caption links clickable through LinkMovementMethod lets spans in the caption
            // text respond to taps.
            captionField.setLinksClickable(true);
            captionField.setMovementMethod(LinkMovementMethod.getInstance());
            shareButton = (ShareButton) row.findViewById(R.id.shareButton);
            openInInstagram = (ImageButton) row.findViewById(R.id.openInInstagram);

            videoContainer = (FrameLayout) row.findViewById(R.id.videoContainer);
            videoControls = row.findViewById(R.id.videoControls);
            cameraCenter = row.findViewById(R.id.feed_camera_center);
            camera = row.findViewById(R.id.feed_camera);
            play = row.findViewById(R.id.feed_play);
            pause = row.findViewById(R.id.feed_pause);

            bottomRow = row.findViewById(R.id.bottomRow);
            adRow = row.findViewById(R.id.adRow);

            installButton = row.findViewById(R.id.installButton);
            adAction = row.findViewById(R.id.adAction);
            howToPromoButton = row.findViewById(R.id.howToPromoButton);
        }

    }

    /**
     * Holds the header views looked up once and stored as the header row's tag; the name field is
     * bound to the username view id.
     */
    static class HeaderContentHolder {

        View userInfoLayout;
        TextView time;
        ImageView avatar;
        TextView fullName;

        public HeaderContentHolder(View row) {
            userInfoLayout = row.findViewById(R.id.userInfoLayout);
            time = (TextView) row.findViewById(R.id.time);
            avatar = (ImageView) row.findViewById(R.id.avatar);
            fullName = (TextView) row.findViewById(R.id.username);
        }
    }
}
