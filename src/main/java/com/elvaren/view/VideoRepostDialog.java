/*
 * Prepares a video for reposting behind a progress dialog, then passes its local file path to
 * RepostFragment.onVideoPrepared. With drawWatermark, a VideoRepostRequest first yields a
 * watermarked video path that VideoLoader then loads, while a timed wait of 20 s for purchasers or
 * 60 s otherwise drives the bar up to 90. Without drawWatermark the video is loaded directly and
 * load progress drives the bar. Both the wait and the load call repost(), which hands the video on
 * and dismisses. A failure at any stage opens a RetryDialog that can rebuild this dialog with the
 * same arguments.
 */
package com.elvaren.view;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvaren.R;
import com.elvaren.app.ShareApp;
import com.elvaren.fragment.RepostFragment;
import com.elvaren.request.VideoRepostRequest;
import com.elvaren.video.Video;
import com.elvaren.video.VideoLoader.VideoLoadCallback;
import com.elvaren.video.VideoLoader;

public class VideoRepostDialog extends ProgressDialog {
    /**
     * Wait lengths in milliseconds, this one for non-purchasers and the next for purchasers; each
     * is cut into 15 ticks of duration / 15, e.g. 4000 ms each for 60000.
     */
    private static final long DELAY_TIME_FREE = 60000;
    private static final long DELAY_TIME_PRO = 20000;
    /**
     * Set by a successful load and cleared by repost() once handed on.
     */
    private Video finalVideo;
    private long startTime;
    private long duration;
    private View boost;
    private RepostFragment repostFragment;
    private RepostFragment.Action action;
    private ViewGroup adView;
    private String watermark;
    private boolean withAd;
    private String caption;
    private String videoUrl;
    private boolean drawWatermark;
    /**
     * Target the bar is animated toward; each tick of delay() raises it by 6.
     */
    private int progressToGo = 0;
    /**
     * progress and progressText are assigned only in init(), which show() calls; the bar methods
     * read them.
     */
    private ProgressBar progress;
    private TextView progressText;

    /**
     * Work starts here rather than in show(): the request or load begins at once and, with
     * drawWatermark, so does the wait.
     */
    public VideoRepostDialog(RepostFragment repostFragment, RepostFragment.Action action, String videoUrl, String watermark, boolean withAd, String caption, boolean drawWatermark) {
        super(repostFragment.getMain(), android.R.style.Theme_Translucent_NoTitleBar);
        this.repostFragment = repostFragment;
        this.action = action;
        this.watermark = watermark;
        this.withAd = withAd;
        this.videoUrl = videoUrl;
        this.caption = caption;
        this.drawWatermark = drawWatermark;
        doVideoRepost();
        if (drawWatermark) {
            if (ShareApp.purchased) {
                startDelay(DELAY_TIME_PRO);
            } else {
                startDelay(DELAY_TIME_FREE);
            }
        }
    }

    /**
     * Records the start so delay() can compare elapsed wall-clock time against duration.
     */
    private void startDelay(long duration) {
        startTime = System.currentTimeMillis();
        this.duration = duration;
        delay();
    }

    /**
     * Each tick adds 6 to the target, so 15 ticks of duration / 15 bring it to about 90 as elapsed
     * time reaches duration. Once elapsed >= duration the bar is pinned at 90 and repost() is
     * tried, which goes ahead only if the video is already loaded.
     */
    private void delay() {
        if (System.currentTimeMillis() - startTime >= duration) {
            setProgressWithAnimation(90);
            repost();
        } else {
            // new Handler() binds to the calling thread's looper, so the ticks run on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setProgressWithAnimation(progressToGo + 6);
                    delay();
                }
            }, duration / 15);
        }
    }

    private void setProgressWithAnimation(int progressToGo) {
        this.progressToGo = progressToGo;
        animateProgress();
    }

    /**
     * Moves the bar one unit per 100 ms toward progressToGo, rereading the bar each step, so a new
     * target set midway redirects it; reaching the target ends the chain. E.g. from 84 to 90 takes
     * 6 steps, about 600 ms.
     */
    private void animateProgress() {
        final int current = progress.getProgress();
        if (current > progressToGo) new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Calls the override below, so the text label follows every step.
                setProgress(current - 1);
                animateProgress();
            }
        }, 100);
        else if (current < progressToGo) new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setProgress(current + 1);
                animateProgress();
            }
        }, 100);
    }

    private void doVideoRepost() {
        // Watermarked path: the request result is the path that is then loaded; an error at either
        // stage shows the retry dialog.
        if (drawWatermark) {
            new VideoRepostRequest().perform(repostFragment.getMain(), videoUrl, watermark, new VideoRepostRequest.VideoRepostCallback() {
                @Override
                public void onSuccess(String pathToVideo) {
                    VideoLoader.getInstance(VideoRepostDialog.this.getContext()).load(pathToVideo, new VideoLoadCallback() {
                        @Override
                        public void publishProgress(int progress) {
                            int existingProgress = VideoRepostDialog.this.progress.getProgress();
                            // During the wait the bar is driven by delay(). Load progress counts
                            // only once the bar reaches 90, and takes it on from 90 by a tenth of
                            // itself, e.g. 50% loaded gives 95.
                            if (existingProgress >= 90)
                                setProgressWithAnimation(90 + progress / 10);
                        }

                        @Override
                        public void onSuccess(Video video) {
                            finalVideo = video;
                            repost();
                        }

                        @Override
                        public void onError() {
                            showRetryDialog();
                        }
                    });
                }

                @Override
                public void onError() {
                    showRetryDialog();
                }
            });
        } else {
            VideoLoader.getInstance(getContext()).load(videoUrl, new VideoLoadCallback() {
                @Override
                public void publishProgress(int progress) {
                    // With no wait, load percentage maps straight onto the bar, so from 90 on the
                    // finishing text appears.
                    setProgressWithAnimation(progress);
                }

                @Override
                public void onSuccess(Video video) {
                    finalVideo = video;
                    repost();
                }

                @Override
                public void onError() {
                    showRetryDialog();
                }
            });
        }
    }

    /**
     * The listener builds a fresh dialog rather than reusing this one, which is being dismissed;
     * the new one restarts request, load and wait from zero.
     */
    private void showRetryDialog() {
        new RetryDialog(getContext(), new SimpleListener() {
            @Override
            public void perform(Object... args) {
                new VideoRepostDialog(repostFragment, action, videoUrl, watermark, withAd, caption, drawWatermark).show();
            }
        }).show();
        dismiss();
    }

    /**
     * Called both when the wait ends and when the video is loaded, and only the later of the two
     * passes the check; for purchasers the first with the video does, and the video is handed on
     * once. Without drawWatermark, startTime and duration stay 0, so the time test always passes.
     */
    private void repost() {
        if (finalVideo != null && (((System.currentTimeMillis() - startTime >= duration) || ShareApp.purchased))) {
            repostFragment.onVideoPrepared(finalVideo.getFile().getAbsolutePath(), action, caption);
            finalVideo = null;
            dismiss();
        }
    }

    /**
     * Content is set only after super.show(), and init() must precede animateShow(), which looks
     * up R.id.content in that layout.
     */
    @Override
    public void show() {
        super.show();
        init();
        animateShow();
    }

    public void init() {
        setContentView(R.layout.my_progress_dialog);

        boost = findViewById(R.id.boost);
        boost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                repostFragment.getMain().openBuy();
            }
        });
        progress = (ProgressBar) findViewById(R.id.videoProgress);
        progressText = (TextView) findViewById(R.id.viewoProgressText);
        TextView watermarkText = (TextView) findViewById(R.id.watermarkTakesMinute);
        // Appends a save or repost note to the watermark message according to action.
        watermarkText.setText(getContext().getString(R.string.drawing_watermark_takes_a_minute) + getContext().getString(action == RepostFragment.Action.SAVE ? R.string.saving_without_watermark_1_second : R.string.repost_without_watermark_1_second));
        // Purchasers see neither the upgrade button nor the note about watermark time.
        if (ShareApp.purchased) {
            boost.setVisibility(View.GONE);
            watermarkText.setVisibility(View.GONE);
        }
    }

    /**
     * Text follows the value: 0 shows the starting message, 90 and up the finishing message, and
     * anything between a percentage such as "45%".
     */
    @Override
    public void setProgress(int progress) {
        this.progress.setProgress(progress);
        if (progress == 0) {
            progressText.setText(getContext().getString(R.string.starting));
        } else if (progress >= 90)
            progressText.setText(getContext().getString(R.string.finishing));
        else
            progressText.setText(progress + "%");
    }

    private void animateShow() {
        final View layout = findViewById(R.id.content);
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate().setDuration(300).scaleY(1).scaleX(1).alpha(1).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        layout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        });
    }

    private void animateDismiss() {
        final View layout = findViewById(R.id.content);
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate().setDuration(300).scaleX(0.5f).scaleY(0.5f).alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Reaches Dialog.dismiss() through the qualified super call because
                        // dismiss() is overridden to animate.
                        if (VideoRepostDialog.this.getContext() != null)
                            VideoRepostDialog.super.dismiss();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        });
    }

    /**
     * Back is swallowed, so the user cannot cancel; the dialog closes only through dismiss(), on
     * repost or error.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void dismiss() {
        // Only starts the exit animation; the window closes when it ends.
        animateDismiss();
    }
}
