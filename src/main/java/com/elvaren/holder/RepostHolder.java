/*
 * Holds the views and per-item settings for reposting one media item: image or video, watermark,
 * author and logo placement, and an optional edited bitmap. The constructor caches the views and
 * registers a prepare listener that keeps the MediaPlayer, so later volume changes made through
 * updateSoundVolume reach the playing video. setupDefaults seeds the settings once, and
 * usedSettings then reports whether anything differs from the plain defaults.
 */
package com.elvaren.holder;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.elvaren.R;
import com.elvaren.app.ShareApp;
import com.elvaren.util.SharingImage;
import com.elvaren.util.SharingImage.Gravity;
import com.elvaren.view.FillBar;
import com.elvaren.view.repostsettingview.RepostSettingsAction;

import java.util.List;

public class RepostHolder {
    /**
     * Guards setupDefaults so that only its first call stores values; later calls leave any
     * changed settings intact.
     */
    public boolean hasDefaults = false;
    public boolean removeAuthor, removeWatermark;
    public Gravity authorGravity, logoGravity;
    public ImageView image, volume, videoWatermarkView;
    public Bitmap avatar;
    public VideoView videoView;
    public Bitmap editedBitmap = null;
    public Bitmap videoWatermark;
    public FillBar progress;
    public View videoControls, cameraCenter, camera, play;
    public int position;
    public List<RepostSettingsAction> repostSettingsActions;
    public SharingImage sharingImage;
    public Bitmap repostBitmap;
    /**
     * Null until the video is prepared; the prepare listener set in the constructor fills it.
     */
    private MediaPlayer mediaPlayer;

    public RepostHolder(View parent) {
        image = parent.findViewById(R.id.image);
        progress = parent.findViewById(R.id.shareProgressBar);
        videoControls = parent.findViewById(R.id.videoControls);
        videoView = parent.findViewById(R.id.videoView);
        videoWatermarkView = parent.findViewById(R.id.watermark);
        camera = parent.findViewById(R.id.feed_camera);
        cameraCenter = parent.findViewById(R.id.feed_camera_center);
        play = parent.findViewById(R.id.feed_play);
        volume = parent.findViewById(R.id.feed_volume);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                RepostHolder.this.mediaPlayer = mediaPlayer;
                updateSoundVolume();
            }
        });
    }

    /**
     * The icon follows ShareApp.isMuteVideos at once, while the player volume is set to 0 or 1
     * only once a player exists.
     */
    public void updateSoundVolume() {
        volume.setImageResource(ShareApp.isMuteVideos ? R.drawable.mute_icon : R.drawable.volume_icon);
        float level = ShareApp.isMuteVideos ? 0 : 1;
        if (mediaPlayer != null) {
            try {
                // An IllegalStateException from a player in a state that rejects setVolume is
                // ignored, leaving only the icon updated.
                mediaPlayer.setVolume(level, level);
            } catch (IllegalStateException e) {
            }
        }
    }

    public RepostHolder setupDefaults(boolean removeAuthor, boolean removeWatermark, Gravity authorGravity, Gravity logoGravity) {
        if (!hasDefaults) {
            this.removeAuthor = removeAuthor;
            this.removeWatermark = removeWatermark;
            this.authorGravity = authorGravity;
            this.logoGravity = logoGravity;
            hasDefaults = true;
        }
        return this;
    }

    public static RepostHolder newInstance(View parent) {
        return new RepostHolder(parent);
    }

    public boolean usedSettings() {
        // Gravities still null, as before setupDefaults runs, count as non-default, so this
        // returns true in that case.
        return removeAuthor || removeWatermark || ShareApp.copyCaption || !defaultAuthorGravity() || !defaultLogoGravity() || editedBitmap != null;
    }

    private boolean defaultAuthorGravity() {
        return authorGravity == Gravity.DEFAULT || authorGravity == Gravity.BOTTOM;
    }

    private boolean defaultLogoGravity() {
        return logoGravity == Gravity.DEFAULT || logoGravity == Gravity.TOP;
    }
}
