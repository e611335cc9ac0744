/*
 * Plain holder, not tied to RecyclerView, that caches the image, progress bar and video control
 * views of one media item, so binding code can reach them without repeated findViewById calls.
 */
package com.elvaren.holder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.elvaren.R;
import com.elvaren.view.FillBar;

public class MediaHolder {

    public ImageView image;
    public FrameLayout videoContainer;
    public VideoView videoView;
    public FillBar progressBar;
    /**
     * The camera, cameraCenter, play and pause views are resolved from the feed_ prefixed ids in
     * the constructor.
     */
    public View videoControls, cameraCenter, camera, play, pause;

    public MediaHolder(View parent){
        image = parent.findViewById(R.id.image);
        progressBar = parent.findViewById(R.id.progressBar);
        videoContainer = parent.findViewById(R.id.videoContainer);
        videoControls = parent.findViewById(R.id.videoControls);
        cameraCenter = parent.findViewById(R.id.feed_camera_center);
        camera = parent.findViewById(R.id.feed_camera);
        play = parent.findViewById(R.id.feed_play);
        pause = parent.findViewById(R.id.feed_pause);
    }

    /**
     * Factory in the same newInstance style as the RecyclerView holders in this package.
     */
    public static MediaHolder newInstance(View view){
        return new MediaHolder(view);
    }
}
