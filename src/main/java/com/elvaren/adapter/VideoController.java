/*
 * Handles taps on a media row's video area. A single tap toggles play and pause, loading the video
 * first if it is not yet shown, while a second tap within 200 ms cancels the pending one so
 * neither tap acts. The clicked flag and clickRunnable track the pending tap on a Handler. Loading
 * goes through VideoLoader, and the result is applied to the holder only if its URL still matches
 * this controller's media.
 */
package com.elvaren.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.elvaren.R;
import com.elvaren.holder.MediaHolder;
import com.elvaren.util.Media;
import com.elvaren.video.Video;
import com.elvaren.video.VideoLoader;

public class VideoController implements View.OnClickListener{

    private final MediaHolder holder;
    private final Media media;
    private Context main;
    /**
     * True while a single-tap runnable is waiting on the handler.
     */
    private boolean clicked = false;
    /**
     * Uses the Looper of the thread that built this controller, so click() runs on that thread.
     */
    private Handler clickHandler = new Handler();
    private Runnable clickRunnable;

    public VideoController(Context main, MediaHolder holder, Media media){
        this.holder = holder;
        this.media = media;
        this.main = main;
    }

    @Override
    public void onClick(View v) {

        // a second click within the delay cancels the pending single click
        if(!clicked) {
            clickRunnable = new Runnable() {
                @Override
                public void run() {
                    click();
                    clicked = false;
                }
            };
            // Example: a tap at 0 ms and another at 150 ms cancel each other, so playback does not
            // change. A second tap at 250 ms comes after the first one already ran and reset
            // clicked, so it starts a new pending tap.
            clickHandler.postDelayed(clickRunnable, 200);
            clicked = true;
        }else{
            clickHandler.removeCallbacks(clickRunnable);
            clicked = false;
        }
    }

    private void click() {

        // There are three states. A playing video is paused. A loaded but stopped video is
        // resumed. A video that is not yet loaded starts loading.
        if(holder.videoView.isPlaying()){
            holder.pause.setVisibility(View.GONE);
            holder.play.setVisibility(View.VISIBLE);
            holder.videoView.pause();
        }else{
            // video was already loaded
            if(holder.videoView.getVisibility() == View.VISIBLE){
                holder.pause.setVisibility(View.VISIBLE);
                holder.play.setVisibility(View.GONE);
                holder.videoView.start();
            }else{
                // show loading animation
                Animation alphaAnim = AnimationUtils.loadAnimation(main, R.anim.alpha_dance);
                holder.cameraCenter.startAnimation(alphaAnim);

                // The callback can arrive after the holder has been rebound to other media, which
                // is why onSuccess compares URLs.
                VideoLoader.getInstance(main).load(media.videoUrl, new VideoLoader.VideoLoadCallback() {

                    @Override
                    public void onSuccess(Video video) {
                        if(null != holder.videoView &&
                                media.videoUrl.equals(video.getUrl().toString())){ // view recycling

                            holder.camera.setVisibility(View.GONE);
                            // Stops the alpha animation started before the load, if it is still
                            // attached.
                            Animation animation = holder.cameraCenter.getAnimation();
                            if(animation != null) {
                                animation.cancel();
                                animation.reset();
                            }
                            holder.cameraCenter.setVisibility(View.GONE);
                            holder.pause.setVisibility(View.VISIBLE);
                            // Plays from the loaded video's local file path, then reveals the view
                            // that marks the video as loaded for later taps.
                            holder.videoView.setVideoPath(video.getFile().getAbsolutePath());
                            holder.videoView.start();
                            holder.videoView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void publishProgress(int progress) {
                    }

                    @Override
                    public void onError() {
                        // Only a short toast is shown; the row's views are left as they are.
                        Toast.makeText(main, R.string.connection_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
