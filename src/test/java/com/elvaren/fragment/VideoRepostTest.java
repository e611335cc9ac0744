/*
 * Robolectric tests for reposting a video post that MainActivity opens from a shared link.
 * openVideoPost waits for RepostFragment, repostTo picks a target in the repost dialog, and the
 * tests then follow the download's progress, the ad or paywall step in front of sharing, and the
 * intent that finally carries the file. TestAd records show calls and keeps the callback, so a
 * test decides when the ad is dismissed. The static ShareApp flags set by some tests are cleared
 * after each test.
 */
package com.elvaren.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvaren.R;
import com.elvaren.TestServer;
import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareApp;
import com.elvaren.view.RetryDialog;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Video repost, from MainActivity's repost screen for the sample video post against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VideoRepostTest {
    static {
        TestServer.start();
    }

    /**
     * Read once, when the class loads, through read; the path is relative to the working
     * directory.
     */
    private static final byte[] CLIP = read(new File("stubs/server/data/media/clip.mp4"));

    /** An interstitial that only records being shown; the test dismisses it. */
    private static class TestAd extends InterstitialAd {
        /**
         * Kept so a test can call onAdDismissedFullScreenContent on it, standing in for the user
         * closing the ad.
         */
        FullScreenContentCallback callback;
        /**
         * Counts show calls; a retry after an ad must leave it at 1.
         */
        int shown;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            shown++;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestServer.forgetCachedDirs();
    }

    @After
    public void tearDown() {
        // These flags are static, so they are cleared after each test to keep the next one on a
        // free user.
        ShareApp.purchased = false;
        ShareApp.removeAuthor = false;
        ShareApp.removeWatermark = false;
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            // Rethrown unchecked, because the static initializer of CLIP cannot throw a checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static MainActivity openVideoPost() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://www.instagram.com/p/C2doughTos/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The repost screen appears only after the post has loaded from the server.
        TestServer.idleUntil(() -> top(main) instanceof RepostFragment);
        return main;
    }

    private static void repostTo(MainActivity main, int target) {
        top(main).getView().findViewById(R.id.repost).performClick();
        // Taps the target button in the dialog that the repost button opened.
        ShadowDialog.getLatestDialog().findViewById(target).performClick();
    }

    /** The first intent with the action that the app has started since the last call; null if none. */
    private static Intent started(MainActivity main, String action) {
        Intent next;
        // Each intent read is removed from the queue; those with other actions are dropped.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (action.equals(next.getAction())) return next;
        }
        return null;
    }

    private static Intent awaitStarted(MainActivity main, String action) {
        Intent[] found = new Intent[1];
        TestServer.idleUntil(() -> (found[0] = started(main, action)) != null);
        return found[0];
    }

    private static ProgressBar progressOf(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The video screen need not be on top, since BuyFragment can sit above it, so every
            // fragment is searched; null if none is present.
            if (fragment instanceof VideoRepostFragment) return fragment.getView().findViewById(R.id.videoProgress);
        }
        return null;
    }

    private static byte[] handedVideo(MainActivity main, Intent sent) throws Exception {
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elvaren.provider", uri.getAuthority());
        // Left open: closing it under Robolectric needs java.io opened to reflection.
        return main.getContentResolver().openInputStream(uri).readAllBytes();
    }

    @Test
    public void freeUserGetsTheServerVideoWithProgressAfterTheAdThenInstagramFeed() throws Exception {
        TestAd ad = new TestAd();
        MainActivity main = openVideoPost();
        main.ad = ad;
        repostTo(main, R.id.repostFeed);
        assertTrue(top(main) instanceof VideoRepostFragment);
        // The ad is shown once, as soon as the target is picked.
        assertEquals(1, ad.shown);

        ProgressBar bar = progressOf(main);
        TextView percent = top(main).getView().findViewById(R.id.viewoProgressText);
        // The bar's maximum is 10000 here, so 10000 is shown as "100%".
        TestServer.idleUntil(() -> bar.getProgress() == 10000);
        assertEquals("100%", percent.getText().toString());
        // The video is ready but waits for the ad.
        assertNull(started(main, Intent.ACTION_SEND));

        // Dismissing the ad is what lets the finished video be shared.
        ad.callback.onAdDismissedFullScreenContent();
        Intent sent = awaitStarted(main, Intent.ACTION_SEND);
        assertEquals("com.instagram.share.handleractivity.ShareHandlerActivity", sent.getComponent().getClassName());
        assertArrayEquals(CLIP, handedVideo(main, sent));
    }

    @Test
    public void freeUserWithNoAdPassesThePaywallToInstagramStory() throws Exception {
        MainActivity main = openVideoPost();
        repostTo(main, R.id.repostStory);
        // With no ad for a free user, the paywall is shown over the video screen while the
        // download goes on beneath it.
        TestServer.idleUntil(() -> top(main) instanceof BuyFragment);
        assertTrue(top(main) instanceof BuyFragment);
        TestServer.idleUntil(() -> progressOf(main).getProgress() == 10000);
        assertNull(started(main, Intent.ACTION_SEND));

        // Leaving the paywall lets the share go on, to the story share handler.
        main.onBackPressed();
        Intent sent = awaitStarted(main, Intent.ACTION_SEND);
        assertEquals("com.instagram.share.handleractivity.StoryShareHandlerActivity", sent.getComponent().getClassName());
        assertArrayEquals(CLIP, handedVideo(main, sent));
    }

    @Test
    public void proUserWithoutWatermarkSavesAndSharesTheVideoWithNoGate() throws Exception {
        ShareApp.purchased = true;
        ShareApp.removeAuthor = true;
        ShareApp.removeWatermark = true;
        MainActivity main = openVideoPost();

        // With all three pro flags set, saving goes ahead with no ad or paywall and ends in a
        // dialog whose message is the saved file's path.
        top(main).getView().findViewById(R.id.save).performClick();
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String path = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The file is saved under Movies, in a folder named after the app, and its name starts
        // with the author's name.
        assertTrue(path.contains("/Movies/" + ShareApp.appName + "/marco_cooks_"));
        assertArrayEquals(CLIP, read(new File(path)));

        top(main).getView().findViewById(R.id.share).performClick();
        // Sharing wraps the ACTION_SEND intent in a chooser; the inner intent holds the video.
        Intent chooser = awaitStarted(main, Intent.ACTION_CHOOSER);
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", sent.getType());
        assertArrayEquals(CLIP, handedVideo(main, sent));
        assertFalse(top(main) instanceof BuyFragment);
    }

    @Test
    public void aServerErrorOffersRetryWhichStartsAgain() throws Exception {
        ShareApp.purchased = true;
        MainActivity main = openVideoPost();
        // With the server down, the download fails and a RetryDialog is shown.
        TestServer.whileDown(() -> {
            repostTo(main, R.id.repostDirect);
            TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof RetryDialog);
        });
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry instanceof RetryDialog);

        ((AlertDialog) retry).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent sent = awaitStarted(main, Intent.ACTION_SEND);
        assertEquals("com.instagram.direct.share.handler.DirectExternalMediaShareActivity", sent.getComponent().getClassName());
        assertArrayEquals(CLIP, handedVideo(main, sent));
    }

    @Test
    public void aRetryAfterTheWatchedAdRepostsWithNoSecondAd() throws Exception {
        TestAd ad = new TestAd();
        MainActivity main = openVideoPost();
        main.ad = ad;
        TestServer.whileDown(() -> {
            repostTo(main, R.id.repostFeed);
            TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof RetryDialog);
        });
        // The ad is closed while the retry dialog is showing.
        ad.callback.onAdDismissedFullScreenContent();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent sent = awaitStarted(main, Intent.ACTION_SEND);
        assertEquals("com.instagram.share.handleractivity.ShareHandlerActivity", sent.getComponent().getClassName());
        // The retry reposts without showing the ad a second time.
        assertEquals(1, ad.shown);
    }
}
