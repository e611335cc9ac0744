/*
 * Binds feed entities to RecyclerView cards, one entity per card, built from user_item through
 * UserHolder. onBindViewHolder fills the name, time and caption and sets up video playback for
 * video entries. It also wires the share, save-for-later, promote and open-in-Instagram buttons,
 * then starts the normal-resolution image load. Failed image URLs are remembered in failedPhotos
 * until a tap on a failed image clears the list and rebinds everything. Video entries without a
 * video URL are resolved through LinkSearch before the share screen opens.
 */
package com.elvaren.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.dto.FeedEntity;
import com.elvaren.holder.UserHolder;
import com.elvaren.util.InstagramUtils;
import com.elvaren.util.LinkSearch;
import com.elvaren.util.ParsedLink;
import com.elvaren.util.RepostLaterUtils;
import com.elvaren.util.TimeUtils;
import com.elvaren.view.FillBar;
import com.elvaren.view.PromoteDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this list with the caller's list, held by reference; a null list
     * makes getItemCount return 0.
     */
    private List<FeedEntity> entities = new ArrayList<>();
    /**
     * Normal-resolution URLs whose download failed. They are added once each by loadImage and
     * cleared all at once by a retry tap.
     */
    private List<String> failedPhotos = new LinkedList<>();
    private MainActivity main;
    private Bitmap failedBitmap;

    /**
     * Created once by the constructor and reused for every VideoView added to a card: full width,
     * with the height wrapping the content.
     */
    private FrameLayout.LayoutParams videoViewLayoutParams;

    public UserAdapter(List<FeedEntity> entities, MainActivity main) {
        super();
        this.entities = entities;
        this.main = main;
        initVideoView();
    }

    private void initVideoView() {
        videoViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                              ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Delegates to the default type, so there is a single view type and onCreateViewHolder ignores
     * viewType.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_item, parent, false);
        return UserHolder.newInstance(v);
    }

    /**
     * Every listener is set again on each bind, so a recycled holder always acts on the entity
     * bound to it now.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final FeedEntity entity = entities.get(position);
        UserHolder userHolder = (UserHolder) viewHolder;
        FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams)userHolder.image.getLayoutParams();
        userHolder.image.setLayoutParams(imageLayoutParams);
        userHolder.username.setText(entity.getFullName());
        showTime(userHolder, entity);
        showCaption(userHolder, entity);
        userHolder.captionField.setOnClickListener(null);
        initVideo(userHolder, entity);

        // enabled once the image has loaded
        userHolder.shareButton.setEnabled(false);
        // A video entity without a known video URL is resolved first; every other entity opens the
        // share screen with the entity's bundle right away.
        userHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (entity.getType().equals("video") && entity.getVideoUrl() == null) {
                    preloadVideoForRepost(entity);
                } else {
                    main.openShare(entity.toBundle());
                }
            }
        });

        userHolder.shareLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The count is compared before and after saving, so the toast appears only
                    // when the link was newly stored. For example, going from 3 to 4 shows it,
                    // while 3 to 3 does not.
                    int oldCount = RepostLaterUtils.getCount(main);
                    int count = RepostLaterUtils.saveToRepostLater(main, "http://instagram.com/p/" + entity.getLink());
                    if (count > oldCount)  {
                        Toast.makeText(main, main.getString(R.string.saved_to_repost), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {}
            }
        });

        userHolder.promoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PromoteDialog(main).setEntity(entity).show();
            }
        });
        // Opens the post page only when the entity has a link.
        userHolder.openInInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entity.getLink() != null) {
                    InstagramUtils.showPhotoInInstagram(main, "http://instagram.com/p/" + entities.get(position).getLink());
                }
            }
        });

        initImage(userHolder, entity);
    }

    /**
     * Shows a progress dialog while LinkSearch resolves the post page. On success, the video URL
     * is stored on the entity, so later share taps skip the lookup, and the share screen opens. On
     * cancel, the dialog closes and a toast reports the failure.
     */
    private void preloadVideoForRepost(final FeedEntity videoEntity) {
        main.showProgressDialog();
        LinkSearch.searchLink(main, "http://instagram.com/p/" + videoEntity.getLink(), new LinkSearch.LinkSearchCallback() {
            @Override
            public void onComplete(ParsedLink link) {
                videoEntity.setVideoUrl(link.videoUrl);
                main.hideProgressDialog();
                main.openShare(videoEntity.toBundle());
            }

            @Override
            public void onCanceled(String reason) {
                main.hideProgressDialog();
                Toast.makeText(main, "Cannot load video", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * TimeUtils.getAgo returns a pair. A null first value means the second is shown as is;
     * otherwise the number, a space and the second value are joined, so 5 with a unit string
     * prints as 5, a space, then that string.
     */
    private void showTime(UserHolder userHolder, FeedEntity entity) {
        String ago = entity.getAgo();
        Pair<Integer, String> time = TimeUtils.getAgo(main, ago);
        if (time.first == null) {
            userHolder.time.setText(time.second);
        } else {
            userHolder.time.setText((time.first) + " "+ time.second);
        }
    }

    /**
     * A URL already in the failed list shows the error image with a retry tap and no download.
     * Otherwise, any old tap handler is cleared before a new load starts.
     */
    private void initImage(final UserHolder userHolder, final FeedEntity entity) {
        String url = entity.getNormalResolution();
        if (failedPhotos.contains(url)) {
            userHolder.progressBar.setVisibility(View.GONE);
            setFailedImage(userHolder.image);
            // tapping a failed image retries all failed downloads
            userHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    failedPhotos.clear();
                    notifyDataSetChanged();
                }
            });
        } else {
            userHolder.image.setOnClickListener(null);
            loadImage(userHolder.image, userHolder.progressBar, userHolder.shareButton, entity);
        }
    }

    /**
     * Removes any VideoView left in a recycled container. For video entries, it then builds a
     * fresh, initially invisible VideoView and shows the camera icons with play and pause hidden.
     * Any animation on cameraCenter is cancelled and reset, and VideoController handles taps on
     * the controls. Non-video entries only hide the controls.
     */
    private void initVideo(final UserHolder userHolder, final FeedEntity entity) {
        if (userHolder.videoContainer.getChildCount() > 0) {
            userHolder.videoContainer.removeAllViews();
        }
        if (entity.getType().equals("video")) {
            userHolder.videoControls.setVisibility(View.VISIBLE);
            if (userHolder.cameraCenter.getAnimation() != null) {
                userHolder.cameraCenter.getAnimation().cancel();
                userHolder.cameraCenter.getAnimation().reset();
            }
            userHolder.camera.setVisibility(View.VISIBLE);
            userHolder.cameraCenter.setVisibility(View.VISIBLE);
            userHolder.play.setVisibility(View.GONE);
            userHolder.pause.setVisibility(View.GONE);
            userHolder.videoView = new VideoView(main);
            userHolder.videoView.setVisibility(View.INVISIBLE);
            userHolder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback ends, the video rewinds to the start and the play button is
                    // shown in place of pause.
                    userHolder.videoView.seekTo(0);
                    userHolder.pause.setVisibility(View.GONE);
                    userHolder.play.setVisibility(View.VISIBLE);
                }
            });
            userHolder.videoContainer.addView(userHolder.videoView, videoViewLayoutParams);
            userHolder.videoControls.setOnClickListener(new VideoController(main, userHolder, entity));
        } else {
            userHolder.videoControls.setVisibility(View.GONE);
        }
    }

    private void showCaption(UserHolder userHolder, FeedEntity entity) {
        // A null or empty caption clears the text and hides the field, so a recycled card does not
        // keep the old caption.
        if (!TextUtils.isEmpty(entity.getCaptionStr())) {
            userHolder.captionField.setText(entity.getCaptionStr());
            userHolder.captionField.setVisibility(View.VISIBLE);
        } else {
            userHolder.captionField.setText(null);
            userHolder.captionField.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes the error drawable into a bitmap on first use and reuses it afterwards.
     */
    private void setFailedImage(final ImageView image) {
        if (failedBitmap == null) {
            failedBitmap = ((BitmapDrawable) main.getResources().getDrawable(R.drawable.download_error)).getBitmap();
        }
        image.setImageBitmap(failedBitmap);
    }

    /**
     * The share button is enabled only when Ion finishes without error; on failure it is disabled
     * and the URL is recorded once.
     */
    private void loadImage(final ImageView image, final FillBar progressBar, final View shareButton, final FeedEntity entity) {
        progressBar.setVisibility(View.VISIBLE);
        image.setImageBitmap(null);
        Ion.with(main)
                .load(entity.getNormalResolution())
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(final long downloaded, final long total) {
                        // Progress arrives off the UI thread, so the bar update is posted to the
                        // activity. For example, 50 of 200 bytes sets the bar to 25.
                        main.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(Math.round(100f * downloaded / total));
                            }
                        });
                    }
                })
                .intoImageView(image).setCallback(new FutureCallback<ImageView>() {
            @Override
            public void onCompleted(Exception e, ImageView imageView) {
                if (e != null) {
                    progressBar.setVisibility(View.GONE);
                    setFailedImage(image);
                    String url = entity.getNormalResolution();
                    if (!failedPhotos.contains(url)) {
                        failedPhotos.add(url);
                    }
                    shareButton.setEnabled(false);
                } else {
                    progressBar.setVisibility(View.GONE);
                    shareButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return entities == null ? 0 : entities.size();
    }
}
