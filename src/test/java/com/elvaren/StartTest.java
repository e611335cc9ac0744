/*
 * Launches MainActivity under Robolectric against the local HTTP server that TestServer starts on
 * first use, and checks what a launch does. It covers the stored night mode, run counting,
 * one-time registration, the update, news and rate prompts, the tutorial-then-legal onboarding,
 * and the popular-posts preview with its media pager and video. Server answers arrive on other
 * threads, so every helper acts on a view and then pumps the main looper through
 * TestServer.idleUntil until the expected state shows, giving up after 10 s. Static fields on
 * InterstitialAd and AppCompatDelegate outlive a test, so tearDown puts them back after each one.
 */
package com.elvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareApp;
import com.elvaren.fragment.BuyFragment;
import com.elvaren.fragment.UserFragment;
import com.elvaren.holder.InternalSpan;
import com.elvaren.holder.MediaHolder;
import com.elvaren.video.VideoLoader;
import com.elvaren.view.NewsDialog;
import com.elvaren.view.PreviewDialog;
import com.elvaren.view.UpdateDialog;
import com.elvaren.view.storyview.StoryDialog;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import stubs.StandInServer;

/**
 * The start, onboarding, popular posts and their preview, a video in the preview, the rate and
 * news prompts: each from MainActivity against the stand-in server and its sample data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartTest {
    static {
        // Runs in a static initializer so the server's address is in the elvaren.* system
        // properties before any app class reads them. Later calls only return the same port,
        // because TestServer keeps it once it is nonzero.
        TestServer.start();
    }

    /**
     * InterstitialAd.nextAd/nextAdFor and the default night mode are static, so a value left here
     * would reach the next test's activity.
     */
    @After
    public void tearDown() {
        InterstitialAd.nextAd = null;
        InterstitialAd.nextAdFor = null;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * setup() takes the activity through create, start and resume, but network-fed views are still
     * empty when it returns; callers idle for them.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Robolectric's own mutable record for the app, so a changed version code or firstInstallTime
     * is what the app reads back from PackageManager.
     */
    private static PackageInfo packageInfo() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    /**
     * The last shown dialog of the type that is still showing, or null.
     */
    private static <T extends Dialog> T showing(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Later matches overwrite earlier ones, and dismissed dialogs fail isShowing, so a
            // dialog shown and closed earlier in the test is never returned.
            if (type.isInstance(dialog) && dialog.isShowing()) found = type.cast(dialog);
        }
        return found;
    }

    /**
     * Whatever fragment currently fills the R.id.fragment container, which is how the tests see
     * which screen navigation reached.
     */
    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static String marketLinkStarted(Activity activity) {
        // The click may only post the startActivity call, so the looper is idled first.
        // getNextStartedActivity also consumes the intent it returns.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private static int pages(StoryDialog story) {
        // Counts pages through the pager's adapter rather than its children, which the pager
        // creates lazily.
        return ((ViewPager2) story.findViewById(R.id.pager)).getAdapter().getItemCount();
    }

    /**
     * Taps a popular post on Home and gives the post row of the preview dialog it opens.
     */
    private static View openPreview(MainActivity main, int position) {
        RecyclerView popular = popularPosts(main);
        popular.scrollToPosition(position);
        // The scroll only takes effect on a layout pass, so the holder for the position is null
        // until the looper has run.
        TestServer.idleUntil(() -> popular.findViewHolderForAdapterPosition(position) != null);
        popular.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
        RecyclerView list = showing(PreviewDialog.class).findViewById(R.id.recyclerView);
        // The preview's post row is bound only after its own load, so the list is empty right
        // after the click.
        TestServer.idleUntil(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    /**
     * Home's popular list, once its posts have come.
     */
    private static RecyclerView popularPosts(MainActivity main) {
        RecyclerView popular = main.findViewById(R.id.topList);
        // The popular list starts empty and fills from the server's answer.
        TestServer.idleUntil(() -> popular.getAdapter().getItemCount() > 0);
        return popular;
    }

    private static void tap(View view) {
        view.performClick();
        // Moves the clock 250 ms after the click so tasks the tap posts with a short delay run
        // before the caller checks the controls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    @Test
    public void startAppliesTheStoredNightModeStoresDefaultsCountsRunsAndRegistersOnce() {
        // The night mode stored by an earlier run (as the menu stores it); the app's process starts.
        ShareApp.config.setDayNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        // Runs the Application's start again so it reads the night mode just stored, as a fresh
        // process would.
        RuntimeEnvironment.getApplication().onCreate();
        // Cleared so the /register count at the end only sees requests from the two launches
        // below.
        StandInServer.RECEIVED.clear();
        // Set to true first, so the later assertFalse shows that the launch's server answer
        // switched it off.
        ShareApp.config.setClientMediaParseEnabled(true);
        MainActivity main = start();
        TestServer.idleUntil(() -> ShareApp.config.getLatestAppVersion() == 124 && ShareApp.config.isInstallTracked());
        // The nightMode boolean resolves from the night resource qualifier, so true here means the
        // stored mode was actually applied to the configuration.
        assertTrue(main.getResources().getBoolean(R.bool.nightMode));
        assertEquals(124, ShareApp.config.getLatestAppVersion());
        assertFalse(ShareApp.config.isClientMediaParseEnabled());
        assertEquals(2, ShareApp.config.getRunCount());
        assertNull(showing(UpdateDialog.class));

        // Zeroed so the wait below can only pass once the second launch has fetched the server
        // config again.
        ShareApp.config.setLatestAppVersion(0);
        start();
        TestServer.idleUntil(() -> ShareApp.config.getLatestAppVersion() == 124);
        assertEquals(3, ShareApp.config.getRunCount());
        // Both launches counted a run, 2 then 3, yet only one /register request reached the
        // server.
        assertEquals(1, StandInServer.RECEIVED.stream().filter(s -> s.startsWith("/register")).count());
    }

    @Test
    public void anInstalledVersionBelowTheServersMinimumGetsTheImportantUpdateDialog() {
        // 99 is below the minimum the server's sample data sets, which makes this update the
        // important, non-cancelable kind.
        packageInfo().setLongVersionCode(99);
        MainActivity main = start();
        TestServer.idleUntil(() -> showing(UpdateDialog.class) != null);
        UpdateDialog update = showing(UpdateDialog.class);
        assertNotNull(update);
        assertFalse(shadowOf(update).isCancelable());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.elvaren", marketLinkStarted(main));
        // The market link opens, yet the dialog stays up, so the app cannot be used past it.
        assertTrue(update.isShowing());
    }

    @Test
    public void fullTutorialFirstThenTheLegalPageWhoseAgreeOpensThePaywallWhoseCloseStartsAds() {
        start();
        StoryDialog full = showing(StoryDialog.class);
        assertNotNull(full);
        // The first launch shows the full tutorial of 5 pages; the second launch below shows the
        // single legal page instead.
        assertEquals(5, pages(full));

        MainActivity main = start();
        StoryDialog legal = showing(StoryDialog.class);
        assertNotSame(full, legal);
        assertEquals(1, pages(legal));
        // Both overrides do nothing, so handing this ad over neither shows a screen nor registers
        // callbacks that could fire later.
        InterstitialAd ad = new InterstitialAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            }

            @Override
            public void show(Activity activity) {
            }
        };
        // The ad code gives nextAd only to loads made by nextAdFor, which ties it to this
        // activity.
        InterstitialAd.nextAd = ad;
        InterstitialAd.nextAdFor = main;
        legal.findViewById(R.id.okay).performClick();
        TestServer.idleUntil(() -> !legal.isShowing());
        assertFalse(legal.isShowing());
        assertTrue(ShareApp.config.isUserAgreed());
        assertTrue(top(main) instanceof BuyFragment);
        // No ad has been taken while the paywall is open.
        assertNull(main.ad);

        top(main).getView().findViewById(R.id.close1).performClick();
        // Closing the paywall starts the ad load, which takes the ad given above.
        TestServer.idleUntil(() -> main.ad != null);
        assertSame(ad, main.ad);
        assertFalse(top(main) instanceof BuyFragment);
    }

    @Test
    public void popularPostsOnHomeOpenAPreviewWhoseUserOpensTheProfile() {
        MainActivity main = start();
        RecyclerView popular = main.findViewById(R.id.topList);
        View post = openPreview(main, 1);
        // The sample data holds 7 popular posts, and the second one belongs to marco_cooks.
        assertEquals(7, popular.getAdapter().getItemCount());
        assertEquals("marco_cooks", ((TextView) popular.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.username)).getText().toString());

        ViewPager media = post.findViewById(R.id.mediaPager);
        TextView counter = post.findViewById(R.id.counter);
        assertEquals(2, media.getAdapter().getCount());
        // The counter is 1-based, as current/total, and follows the pager's page.
        assertEquals("1/2", counter.getText().toString());
        media.setCurrentItem(1);
        assertEquals("2/2", counter.getText().toString());
        assertEquals("Fresh pasta, step by step #cooking #pasta", ((TextView) post.findViewById(R.id.captionField)).getText().toString());
        // The expected date is formatted with the same locale formatter from a fixed epoch time,
        // so the check holds in any locale and time zone.
        assertEquals(DateFormat.getMediumDateFormat(main).format(new Date(1730444400000L)), ((TextView) post.findViewById(R.id.time)).getText().toString());

        TextView user = post.findViewById(R.id.username);
        assertEquals("Marco Ricci", user.getText().toString());
        user.performClick();
        assertTrue(top(main) instanceof UserFragment);
        // Tapping the name opens that user's profile, with the handle prefixed by @ passed under
        // SEARCH_KEY.
        assertEquals("@marco_cooks", top(main).getArguments().getString(MainActivity.SEARCH_KEY));
    }

    @Test
    public void aVideoInThePreviewDownloadsIntoTheCacheThenPlaysAndPauses() {
        MainActivity main = start();
        View post = openPreview(main, 0);
        // Its caption's mention is a link to the whole username.
        Spanned caption = (Spanned) ((TextView) post.findViewById(R.id.captionField)).getText();
        // The first InternalSpan must cover exactly the mention, so a span cut short or running
        // into the next word fails here.
        InternalSpan mention = caption.getSpans(0, caption.length(), InternalSpan.class)[0];
        assertEquals("@anna.travels", caption.subSequence(caption.getSpanStart(mention), caption.getSpanEnd(mention)).toString());

        ViewPager media = post.findViewById(R.id.mediaPager);
        // Each pager page keeps its MediaHolder in the view's tag.
        MediaHolder page = (MediaHolder) media.getChildAt(0).getTag();
        assertEquals(View.VISIBLE, page.videoControls.getVisibility());
        // The first tap starts the download, and the video view only turns visible once the file
        // is in the cache.
        tap(page.videoControls);
        TestServer.idleUntil(() -> page.videoView.getVisibility() == View.VISIBLE);
        File video = new File(shadowOf(page.videoView).getVideoPath());
        // TestServer.start() returns the same port the app was given, so this rebuilds the exact
        // clip URL and VideoLoader's cache name for it.
        assertEquals(VideoLoader.getFileNameForUrl("http://127.0.0.1:" + TestServer.start() + "/files/clip.mp4"), video.getName());
        // Equal lengths show that the whole file was downloaded, not a partial one.
        assertEquals(new File("stubs/server/data/media/clip.mp4").length(), video.length());
        assertTrue(page.videoView.isPlaying());
        assertEquals(View.VISIBLE, page.pause.getVisibility());
        assertEquals(View.GONE, page.camera.getVisibility());

        // Each later tap toggles between playing and paused, swapping the play and pause icons.
        tap(page.videoControls);
        assertFalse(page.videoView.isPlaying());
        assertEquals(View.VISIBLE, page.play.getVisibility());
        assertEquals(View.GONE, page.pause.getVisibility());
        tap(page.videoControls);
        assertTrue(page.videoView.isPlaying());
        assertEquals(View.VISIBLE, page.pause.getVisibility());
    }

    @Test
    public void anInstallFromBeforeTheRebrandGetsTheNewsOnceThenTheRatePrompt() {
        // Agreement is stored first, so the launches go straight to the news and rate prompts.
        ShareApp.config.setUserAgreed();
        // firstInstallTime is set to one day, 86,400,000 ms, before REBRAND_TIME, which marks the
        // install as made before the rebrand.
        packageInfo().firstInstallTime = ShareApp.REBRAND_TIME - 24 * 3600 * 1000L;
        start();
        assertNotNull(showing(NewsDialog.class));
        assertNull(showing(AlertDialog.class));

        MainActivity main = start();
        // The list of shown dialogs covers both launches, so a count of 1 means the second launch
        // did not show the news again.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof NewsDialog).count());
        AlertDialog rate = showing(AlertDialog.class);
        assertEquals(main.getString(R.string.rate_title), shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.elvaren", marketLinkStarted(main));
    }

    @Test
    public void aVideoPlayedAgainFromTheCacheLeavesNoConnectionOpen() throws Exception {
        // Clears the VideoLoader instance and FileProvider's path cache, which an earlier test
        // could leave pointing at directories Robolectric has since deleted.
        TestServer.forgetCachedDirs();
        MainActivity main = start();
        int openAfterDownload = 0;
        // The first round downloads the clip, and the other five play it from the cache.
        for (int i = 0; i < 6; i++) {
            View post = openPreview(main, 0);
            MediaHolder page = (MediaHolder) ((ViewPager) post.findViewById(R.id.mediaPager)).getChildAt(0).getTag();
            tap(page.videoControls);
            TestServer.idleUntil(() -> page.videoView.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, page.videoView.getVisibility());
            showing(PreviewDialog.class).dismiss();
            // Open descriptors are counted from Linux's /proc/self/fd after the download round, as
            // the baseline for the five cached plays.
            if (i == 0) openAfterDownload = new File("/proc/self/fd").list().length;
        }
        // Five plays from the cache: each one left open would hold both ends of its connection.
        assertTrue(new File("/proc/self/fd").list().length - openAfterDownload < 5);
    }

    @Test
    public void aPictureThatFailedInThePreviewLoadsAgainWhenTapped() throws Exception {
        MainActivity main = start();
        // A one-element array, so the lambda below can hand the found holder out.
        MediaHolder[] page = new MediaHolder[1];
        // The popular posts come before the server goes down.
        popularPosts(main);
        TestServer.whileDown(() -> {
            // The fjord's third picture fails, is paged away from and back to: it offers a retry.
            ViewPager media = openPreview(main, 2).findViewById(R.id.mediaPager);
            // Passing false skips the smooth scroll, so the page changes at once without animation
            // frames to idle through.
            media.setCurrentItem(2, false);
            // At the last page the pager holds two children, the second and third pages. The wait
            // is for both to show a bitmap, the failed picture included.
            TestServer.idleUntil(() -> media.getChildCount() == 2
                    && ((MediaHolder) media.getChildAt(0).getTag()).image.getDrawable() instanceof BitmapDrawable
                    && ((MediaHolder) media.getChildAt(1).getTag()).image.getDrawable() instanceof BitmapDrawable);
            media.setCurrentItem(0, false);
            // Paging away and back binds the third page again, and it now offers a retry.
            media.setCurrentItem(2, false);
            for (int i = 0; i < media.getChildCount(); i++) {
                MediaHolder holder = (MediaHolder) media.getChildAt(i).getTag();
                // Only the page that offers a retry has a click listener on its image.
                if (holder.image.hasOnClickListeners()) page[0] = holder;
            }
        });
        // Kept so the retry can be told apart from the failed picture by object identity.
        Bitmap failed = ((BitmapDrawable) page[0].image.getDrawable()).getBitmap();
        // Ion answers a failed address from its cache for 30 s: forgotten, as that time would.
        Ion.getDefault(main).getBitmapCache().clear();

        // The server is back up, so the tapped retry's request now succeeds.
        page[0].image.performClick();
        TestServer.idleUntil(() -> page[0].image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) page[0].image.getDrawable()).getBitmap() != failed);
        assertNotSame(failed, ((BitmapDrawable) page[0].image.getDrawable()).getBitmap());
    }
}
