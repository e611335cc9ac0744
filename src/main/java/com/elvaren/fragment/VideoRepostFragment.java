/*
 * Shows a full-screen progress overlay while a post's video is prepared, then saves it or hands it
 * to Instagram or a chooser. On the first onCreateView the arguments pick one of two paths. One
 * path asks the server through VideoRepostRequest for a watermarked copy and downloads the result.
 * The other downloads videoUrl directly. The bar's first half stands for the server's work and its
 * second half for the download. Ad, purchase and download callbacks all call repost, which goes on
 * only once a video is ready and the user has purchased or been rewarded; it then hands on the
 * file, and dismiss animates the overlay out and removes the fragment.
 */
package com.elvaren.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareApp;
import com.elvaren.request.VideoRepostRequest;
import com.elvaren.util.ImageUtils;
import com.elvaren.util.InstagramUtils;
import com.elvaren.util.Post;
import com.elvaren.video.Video;
import com.elvaren.video.VideoLoader;
import com.elvaren.view.RetryDialog;
import com.elvaren.view.SimpleListener;

import java.io.File;

public class VideoRepostFragment extends ShareFragment {
    /**
     * Duration in ms of the slow fill from the current value to half while the server draws the
     * watermark; it is cut short as soon as the server answers.
     */
    private static final long DELAY_WATERMARK = 40000;


    /**
     * Analytics event names handed to ShareApp.logEvent.
     */
    public static final String SIMPLE_UNITY_AD_FAILED_TO_SHOW = "SimpleUnityAdFailed";
    public static final String SIMPLE_UNITY_AD_EARNED = "SimpleUnityAdEarned";
    private static final String SIMPLE_UNITY_AD_NULL = "SimpleUnityAdNull";
    public static final String SIMPLE_UNITY_AD_OPEN = "SimpleUnityAdOpen";


    /**
     * These trace the server request: an attempt, a success carrying the elapsed time, a failed
     * request, and a failed download of the server's result.
     */
    private static final String EVENT_DRAW_WATERMARK_ATTEMPT = "DrawWatermarkAttempt";
    private static final String EVENT_DRAW_WATERMARK_SUCCESS = "DrawWatermarkSuccess";
    private static final String EVENT_DRAW_WATERMARK_ERROR = "DrawWatermarkError";
    private static final String EVENT_DRAW_WATERMARK_ERROR_DOWNLOAD = "DrawWatermarkErrorResultDownload";

    private static final String EVENT_VIDEO_PRO_WITH_WATERMARK = "VideoProWithWatermark";
    private static final String EVENT_VIDEO_PRO_NO_WATERMARK = "VideoProNoWatermark";
    private static final String EVENT_BUY_PRO_NO_AD_VIDEO = "BuyProNoAdVideo";
    private static final String EVENT_AD_NULL_VIDEO = "ShowAdNullNonProVideo";
    private static final String EVENT_AD_SIMPLE_VIDEO = "ShowAdSimpleForVideo";


    /**
     * These fields and isRewardReceived are copied from the arguments by readArguments, and are
     * passed on when a retry or a purchase opens a new instance.
     */
    private String videoUrl;
    private RepostFragment.Action action;
    /**
     * Picks the path: a server watermark followed by a download, or a plain download of videoUrl.
     */
    private boolean drawWatermark;
    private String watermark;
    /**
     * Read only on the watermark path and only for users who have not purchased, where it starts
     * adFlow.
     */
    private boolean withAd;

    private Post post;

    private MainActivity main;
    private ProgressBar progress;
    private TextView progressText;
    /**
     * The animator most recently started by animateProgress; the request callback cancels it to
     * stop the slow fill.
     */
    private ObjectAnimator animation;

    /**
     * One of the two gates in repost; an ad dismissal, the buy listener or a blocked billing sets
     * it.
     */
    private boolean isRewardReceived;
    /**
     * Stays null until a download succeeds, and repost does nothing while it is null.
     */
    private Video finalVideo;
    public static final String TAG = ShareApp.appName + "/" + VideoRepostFragment.class.toString();
    private OnBackPressedCallback onBackPressedCallback;


    /*
     * Overriding methods
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept across onCreateView calls, so the setup and the first request run only
        // once; later calls reuse the view and the work already under way.
        if(view == null) {
            getContext().getApplicationContext().setTheme(android.R.style.Theme_Translucent_NoTitleBar);
            view = inflater.inflate(R.layout.video_repost_fragment, container, false);

            readArguments();
            init();

            if (drawWatermark) drawWatermark();
            else downloadVideo();
        }else {
            // A view can have only one parent, and adding one still attached to its old container
            // throws IllegalStateException, so it is detached first.
            if(view.getParent() != null)((ViewGroup) view.getParent()).removeView(view);
        }

        return view;
    }

    private void readArguments() {
        Bundle args = getArguments();
        // Arguments are required: with none, args is null and this first read throws.
        post = new Post().withBundle(args.getBundle("post"));
        action = (RepostFragment.Action) args.getSerializable("action");
        videoUrl = args.getString("videoUrl");
        watermark = args.getString("watermark");
        withAd = args.getBoolean("withAd");
        drawWatermark = args.getBoolean("drawWatermark");
        // Set by a retry when the ad was already watched, so repost is not held back again.
        isRewardReceived = args.getBoolean("rewardReceived");
    }

    private void downloadVideo(){
        ((TextView) view.findViewById(R.id.drawingWatermark)).setText(R.string.downloading);
        VideoLoader.getInstance(getContext()).load(videoUrl, new VideoLoader.VideoLoadCallback() {
            @Override
            public void publishProgress(int progress) {
                // Loader percent times 100 fits the 0–10000 bar, so 37 becomes 3700 and reads 37%;
                // each short animation auto-cancels the one before it.
                animateProgress(progress * 100, 100);
            }

            @Override
            public void onSuccess(Video video) {
                // Snaps to full in 1 ms before handing on.
                animateProgress(10000, 1);
                finalVideo = video;
                // Goes on only if purchased or already rewarded; otherwise the video waits in
                // finalVideo.
                repost();
            }

            @Override
            public void onError() {
                showRetryDialog();
            }
        });

        if (ShareApp.purchased) ShareApp.logEvent(main, EVENT_VIDEO_PRO_NO_WATERMARK, new Bundle()); //Log only if Pro received

    }

    private void drawWatermark(){

        ShareApp.logEvent(main, EVENT_DRAW_WATERMARK_ATTEMPT, new Bundle());

        // The request starts first, and the bar creeps to half over DELAY_WATERMARK while the
        // server works.
        videoRepostRequest();
        animateProgress(5000, DELAY_WATERMARK);

        //Logging
        if (ShareApp.purchased) ShareApp.logEvent(main, EVENT_VIDEO_PRO_WITH_WATERMARK, new Bundle()); //Log only if Pro received
        // Without purchase, withAd or a reward a retry carried over, nothing grants the reward
        // here, so only the purchase button can move this flow on.
        if(!ShareApp.purchased && withAd) adFlow();
    }

    private void videoRepostRequest(){
        // Start time for timeSpent, which covers both the server work and the download.
        final long requestStartTime = System.currentTimeMillis();
        VideoRepostRequest.perform(main, videoUrl, watermark, new VideoRepostRequest.VideoRepostCallback() {
            @Override
            public void onSuccess(String url) {

                // Stops the slow fill and snaps the bar to exactly half before the download takes
                // over.
                if (animation != null) {
                    animation.cancel();
                    animateProgress(5000, 1);
                }

                VideoLoader.getInstance(getContext()).load(url, new VideoLoader.VideoLoadCallback() {

                    @Override
                    public void publishProgress(int progress) {
                        // Maps the download percent onto the second half: 40 gives round(2000) +
                        // 5000 = 7000, shown as 70%.
                        progress = Math.round(progress * 5000f / 100f) + 5000;
                        animateProgress(progress, 100);
                    }

                    @Override
                    public void onSuccess(Video video) {

                        animateProgress(10000, 1);

                        Bundle bundle = new Bundle();
                        bundle.putLong("timeSpent", System.currentTimeMillis() - requestStartTime);
                        ShareApp.logEvent(main, EVENT_DRAW_WATERMARK_SUCCESS, bundle);

                        finalVideo = video;
                        // If the ad is still showing, repost waits and the ad's dismissal finishes
                        // the job.
                        repost();
                    }

                    @Override
                    public void onError() {
                        showRetryDialog();

                        ShareApp.logEvent(main, EVENT_DRAW_WATERMARK_ERROR_DOWNLOAD, new Bundle());
                    }
                });
            }

            @Override
            public void onError() {
                ShareApp.logEvent(main, EVENT_DRAW_WATERMARK_ERROR, new Bundle());
                showRetryDialog();
            }
        });
    }

    private void adFlow() {
        // A full-screen ad held by the activity; it is null when none is loaded.
        if(main.ad != null) {
            ShareApp.logEvent(getActivity(), EVENT_AD_SIMPLE_VIDEO);

            // Any dismissal counts as the reward; repost then goes on at once if the video is
            // ready, or else the download's success does it.
            main.ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    isRewardReceived = true;
                    repost();
                }
            });

            main.ad.show(main);
            // Requests the next ad right after this one is shown.
            main.loadSimpleAd();
            Toast.makeText(main, main.getString(R.string.video_processing_started), Toast.LENGTH_SHORT).show();
        }else{
            ShareApp.logEvent(main, SIMPLE_UNITY_AD_NULL);
            // With no ad to show, a purchase is offered instead.
            showBuyProWhenNoAd();
        }
    }

    private void showBuyProWhenNoAd() {
        ShareApp.logEvent(getActivity(), EVENT_AD_NULL_VIDEO);
        if (!ShareApp.billingBlocked) {
            ShareApp.logEvent(getMain(), EVENT_BUY_PRO_NO_AD_VIDEO, new Bundle());
            // Any call of perform grants the reward, locks back again and tries repost.
            getMain().openBuy(new SimpleListener() {
                @Override
                public void perform(Object... args) {
                    isRewardReceived = true;
                    lockBackButton();
                    repost();
                }
            });
            // Back is released right after the buy screen opens so it can be left; the listener
            // locks it again.
            unlockBackButton();
        } else {
            // With billing blocked, neither an ad nor a purchase can unlock the video, so the
            // reward is granted directly.
            isRewardReceived = true;
            repost();
        }
    }

    private void animateProgress(int to, long duration) {
        // Drives ProgressBar.setProgress through the property name, starting from the current
        // value so that successive calls join up smoothly.
        animation = ObjectAnimator.ofInt(progress, "progress", progress.getProgress(), to);
        animation.setDuration(duration);
        // Starting another ObjectAnimator on the same bar and property cancels this one, so only
        // the newest runs.
        animation.setAutoCancel(true);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animator sets the bar only after calling this listener, so the bar still
                // holds the previous frame's value here.
                int progressInt = (int) valueAnimator.getAnimatedValue() / 100;

                // Only the first frame at 49% schedules the checks, since earlier frames already
                // set the text to "49%".
                if (progressInt == 49 && !progressText.getText().toString().contains("49")) {
                    progress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The message shows only if the bar reads 50% (values 5000–5099) one
                            // second later; a second message follows after 5 more seconds if it
                            // still does.
                            if (progress.getProgress() / 100 == 50) {
                                progressText.setText(main.getString(R.string.still_working) + " 50%");
                                progress.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress.getProgress() / 100 == 50) {
                                            progressText.setText(main.getString(R.string.still_working2) + " 50%");
                                        }
                                    }
                                }, 5000);
                            }
                        }
                    }, 1000);
                }

                // Every frame writes the plain percentage, replacing any still-working message.
                progressText.setText(progressInt + "%");
            }
        });
        animation.start();
    }

    /**
     * Replaces this fragment with the dialog. The retry opens a fresh fragment with the current
     * arguments; a reward already received when it is clicked goes with it, and then no ad is
     * shown again. Any exception is swallowed and no dialog appears.
     */
    private void showRetryDialog() {
        try {
            // Captured before dismiss, so the retry listener can still reach the activity after
            // this fragment is gone.
            final MainActivity main = getMain();
            RetryDialog retryDialog = new RetryDialog(getContext(), new SimpleListener() {
                @Override
                public void perform(Object... args) {
                    main.openVideoRepost(post, action, videoUrl, watermark, withAd && !isRewardReceived, drawWatermark, isRewardReceived);
                }
            });
            retryDialog.show();
            dismiss();
        }catch (Exception ignored){}
    }

    private void repost() {
        // The download and the ad or purchase callbacks both call this, and whichever comes second
        // finds both conditions true, so their order does not matter.
        if (ShareApp.purchased || isRewardReceived){
            if ( finalVideo!= null) onVideoPrepared(finalVideo.getFile(), action);
            else return;
            // The overlay leaves only after the video is handed on; with no video it stays.
            dismiss();
        }
    }

    public void onVideoPrepared(final File videoFile, RepostFragment.Action action) {

        // Callbacks can arrive after the fragment is removed, and then nothing is done.
        if (!isAdded() || getActivity() == null) return;
        onVideoPrepared(this, post, videoFile, action, post.caption);
    }

    /**
     * Saves or hands on a prepared video of the post from the fragment; also the repost screen's
     * way with a video that VideoRepostDialog prepared, with the caption the dialog was given.
     */
    static void onVideoPrepared(ShareFragment fragment, Post post, File videoFile, RepostFragment.Action action, String caption) {
        if(action == RepostFragment.Action.SAVE) {
            // The saved name joins the author and media id, as in username_mediaId.
            String fileName = post.username + "_" + post.mediaId;
            String savedVideoPath = ImageUtils.saveVideo(fragment.getMain(), videoFile, fileName);
            ImageUtils.showSaveCompletedDialog(fragment.getMain(), savedVideoPath, false);
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        // Every action but SHARE goes to Instagram, and setPackage keeps the intent there.
        if(action != RepostFragment.Action.SHARE) {
            InstagramUtils.openInstagram(fragment.getContext());
            sendIntent.setPackage("com.instagram.android");
        }

        sendIntent.setType("video/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(fragment.getContext(), fragment.getContext().getPackageName() + ".provider", videoFile)
                : Uri.parse("file://"+ videoFile.getAbsolutePath()));

        // Lets the receiving app read the content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The caption goes along only for Pro users who turned on copyCaption.
        if(ShareApp.purchased && ShareApp.copyCaption && caption != null) sendIntent.putExtra(Intent.EXTRA_TEXT, caption);

        handOn(fragment, sendIntent, action);
    }

    /**
     * Starts the Instagram screen of the action with the prepared send intent, or the chooser for
     * SHARE. The repost screen hands its pictures on the same way.
     */
    static void handOn(Fragment fragment, Intent sendIntent, RepostFragment.Action action) {
        // Each Instagram case names its handler activity; an action not listed, such as SAVE,
        // starts nothing.
        switch (action){
            case REPOST_FEED:
                sendIntent.setClassName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity");
                fragment.startActivity(sendIntent);
                break;
            case REPOST_STORY:
                sendIntent.setClassName("com.instagram.android", "com.instagram.share.handleractivity.StoryShareHandlerActivity");
                fragment.startActivity(sendIntent);
                break;
            case SHARE:
                // SHARE wraps the intent in a chooser built by InstagramUtils.
                fragment.startActivity(InstagramUtils.createFilteredChooser(fragment.getContext(), sendIntent));
                break;
            case REPOST_DIRECT:
                sendIntent.setClassName("com.instagram.android", "com.instagram.direct.share.handler.DirectExternalMediaShareActivity");
                fragment.startActivity(sendIntent);
                break;
        }
    }

    public void init() {
        // The host must be a MainActivity, or this cast throws.
        main = (MainActivity) getContext();

        View purchase = view.findViewById(R.id.subscribeButton);
        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ShareApp.billingBlocked) {
                    ShareApp.logEvent(getActivity(), "BuyProVideoDialogPress", new Bundle());
                    // Back is released so the buy screen can be left; a failed purchase locks it
                    // again.
                    unlockBackButton();
                    main.openBuy(new SimpleListener() {
                        @Override
                        public void perform(Object... args) {
                            // A purchase removes this overlay on the main thread and opens a new
                            // one with withAd, drawWatermark and rewardReceived all false, so it
                            // downloads videoUrl and reposts at once.
                            if (ShareApp.purchased) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            RepostFragment.copyCaption(getContext(), post);
                                            main.getSupportFragmentManager().beginTransaction().remove(VideoRepostFragment.this).commit();
                                            getActivity().getSupportFragmentManager().popBackStack();
                                            main.openVideoRepost(post, action, videoUrl, watermark, false, false, false);
                                        }catch (Exception ignored){}
                                    }
                                });
                            } else lockBackButton();
                        }
                    });
                } else main.showBillingBlockedDialog();
            }
        });

        progress = view.findViewById(R.id.videoProgress);
        // The 10000 steps are hundredths of a percent: 0–5000 for the server's work, 5000–10000
        // for the download.
        progress.setMax(10000);

        progressText = view.findViewById(R.id.viewoProgressText);

        // Users who cannot or need not buy don't see the upsell or the watermark delay notice.
        if (ShareApp.purchased || ShareApp.billingBlocked){
            purchase.setVisibility(View.GONE);
            view.findViewById(R.id.watermarkTakesMinute).setVisibility(View.GONE);
        }

        // Locks before any path can call unlockBackButton, which needs the callback to exist.
        lockBackButton();

        animateShow();
    }


    private void lockBackButton(){
        // Created once, with the fragment as lifecycle owner, so the dispatcher drops it when the
        // fragment is destroyed; later calls only re-enable it.
        if(onBackPressedCallback == null) {
            onBackPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back presses are swallowed while the video is being processed
                }
            };
            requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        } else onBackPressedCallback.setEnabled(true);
    }

    private void unlockBackButton(){
        // Needs lockBackButton to have run first, or the callback is null.
        onBackPressedCallback.setEnabled(false);
    }

    private void animateShow() {
        final View layout = view.findViewById(R.id.content);
        // Posting defers the animation until the view is attached; it grows to full size and
        // opacity over 300 ms from its starting values.
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate()
                        .setDuration(300)
                        .scaleY(1)
                        .scaleX(1)
                        .alpha(1)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                // Made visible as the animation begins.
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

    private void dismiss() {
        // Back is released before the overlay leaves.
        unlockBackButton();
        final View layout = view.findViewById(R.id.content);
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate()
                        .setDuration(300)
                        .scaleX(0.5f)
                        .scaleY(0.5f)
                        .alpha(0)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // With no context the fragment is already detached, so removal is
                                // skipped; exceptions are swallowed so that a late animation end
                                // cannot crash.
                                try {
                                    if (getContext() != null) {
                                        getActivity().getSupportFragmentManager().beginTransaction().remove(VideoRepostFragment.this).commit();
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .start();
            }
        });
    }

}
