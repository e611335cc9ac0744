/*
 * Robolectric tests that build MainActivity, open the saved-posts screen, the video repost dialog
 * or the pro dialog over it, and then check the views and the intents the app starts. The static
 * block starts TestServer once, when the class loads. Each test then calls start, or builds its
 * own share intent, before any helper that uses main. awaitStarted and handed read back what a
 * share intent carries. A test that sets the static ShareApp.purchased flag clears it again in
 * finally, so later tests in the same JVM do not see it set.
 */
package com.elvaren.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvaren.R;
import com.elvaren.TestServer;
import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareApp;
import com.elvaren.holder.LaterPostViewHolder;
import com.elvaren.util.Post;
import com.elvaren.util.RepostLaterUtils;
import com.elvaren.video.VideoLoader;
import com.elvaren.view.PreviewDialog;
import com.elvaren.view.VideoRepostDialog;
import com.elvaren.view.YouAreProDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Screens of other versions that nothing here opens, opened over MainActivity by the test: saved
 * posts (SavedFragment, LaterAdapter, RepostLaterUtils), VideoRepostDialog and YouAreProDialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedVideoVipTest {
    static {
        // Runs once per class load, before the first test builds an activity.
        TestServer.start();
    }

    private static final String OSLO = "https://www.instagram.com/p/B1osloFerry/";
    /**
     * Saved next to OSLO in several tests, where one of the two rows is expected to show "Error
     * loading" in place of a username.
     */
    private static final String UNKNOWN = "https://www.instagram.com/p/Z9noSuchPost/";
    private static final String FJORD = "https://www.instagram.com/p/B2fjordWalk/";

    /**
     * Kept so a test can drive the lifecycle later, as the pause and resume in
     * aLinkSavedAfterARemovalShowsWhenTheScreenComesBack do; both fields stay null until start
     * runs.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, and so before that test's activity exists.
        TestServer.forgetCachedDirs();
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and first
        // fragment are in place when start returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
    }

    private Fragment top() {
        // Returns the fragment now in the R.id.fragment container, which the tests treat as the
        // shown screen.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private SavedFragment openSaved() {
        SavedFragment saved = new SavedFragment();
        // getView() on the next line is read straight after this call, so the screen's view must
        // already exist when openScreen returns.
        main.openScreen(saved, true);
        SwipeRefreshLayout refresh = saved.getView().findViewById(R.id.refresh);
        // Polls until the swipe-refresh indicator is off, which is taken as the saved entries
        // having loaded into the list.
        TestServer.idleUntil(() -> !refresh.isRefreshing());
        return saved;
    }

    /** The first intent with the action that the app has started since the last call. */
    private Intent awaitStarted(String action) {
        // A one-slot array, because the lambda cannot assign a captured local; it carries the
        // match out of idleUntil.
        Intent[] found = new Intent[1];
        TestServer.idleUntil(() -> {
            Intent next;
            // getNextStartedActivity removes each intent it returns, so intents with other actions
            // are dropped and a later call will not see them.
            while ((next = shadowOf(main).getNextStartedActivity()) != null) {
                // The assignment stores the match and always yields true, which ends the wait.
                if (action.equals(next.getAction())) return (found[0] = next) != null;
            }
            // False makes idleUntil run the loopers and poll again.
            return false;
        });
        return found[0];
    }

    private byte[] handed(Intent sent) throws Exception {
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must come from the app's own provider; the authority is checked before the
        // bytes are read through the content resolver.
        assertEquals("com.elvaren.provider", uri.getAuthority());
        return main.getContentResolver().openInputStream(uri).readAllBytes();
    }

    @Test
    public void nothingSavedShowsTheTutorial() {
        start(new Intent(Intent.ACTION_MAIN));
        View screen = openSaved().getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tutorialView).getVisibility());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void savedLinksShowAsPostsAnUnknownOneAsErrorAndARemovedOneGoes() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // saveToRepostLater returns the count of saved links: saving OSLO a second time still
        // gives 1, so a duplicate is not added, and UNKNOWN then makes 2.
        assertEquals(1, RepostLaterUtils.saveToRepostLater(main, OSLO));
        assertEquals(1, RepostLaterUtils.saveToRepostLater(main, OSLO));
        assertEquals(2, RepostLaterUtils.saveToRepostLater(main, UNKNOWN));

        View screen = openSaved().getView();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(View.GONE, screen.findViewById(R.id.tutorialView).getVisibility());
        List<String> names = new ArrayList<>();
        Toolbar unknownRow = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A RecyclerView binds only rows that are laid out, so each position is scrolled to
            // and the looper idled before its holder is read.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            names.add(((TextView) row.findViewById(R.id.username)).getText().toString());
            if (names.get(i).equals("Error loading")) unknownRow = row.findViewById(R.id.toolbar);
        }
        // The row order is not fixed, so the names are sorted: with a null comparator the natural
        // String order puts "Error loading" first, since 'E' (69) comes before 'a' (97).
        names.sort(null);
        assertEquals(List.of("Error loading", "anna.travels"), names);

        // Runs the error row's Remove menu item as a tap would; both the adapter and the stored
        // count then drop from 2 to 1.
        unknownRow.getMenu().performIdentifierAction(R.id.remove, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, RepostLaterUtils.getCount(main));
    }

    @Test
    public void videoDialogDownloadsWithProgressHandsOnAndBoostOpensThePaywall() throws Exception {
        // A text share holding a post link makes MainActivity open RepostFragment for that post.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.instagram.com/p/C2doughTos/"));
        TestServer.idleUntil(() -> top() instanceof RepostFragment);
        RepostFragment repost = (RepostFragment) top();
        // The video URL is read from the first item of the Post rebuilt from the fragment's
        // arguments.
        String videoUrl = new Post().withBundle(repost.getArguments()).first().videoUrl;
        View page = repost.getView().findViewById(R.id.videoView);
        TestServer.idleUntil(() -> page.getVisibility() == View.VISIBLE);
        // The page has put the video in the loader's cache: taken out, so the dialog downloads it.
        for (File dir : new File[]{main.getExternalFilesDir(null), main.getCacheDir()}) {
            // Removes the cached file from both the external files dir and the cache dir;
            // File.delete() just returns false where no file exists.
            new File(dir, "videos/" + VideoLoader.getFileNameForUrl(videoUrl)).delete();
        }

        // The dialog starts its work on show; no tap is needed before the share intent appears.
        new VideoRepostDialog(repost, RepostFragment.Action.REPOST_DIRECT, videoUrl, "", false, "caption", false).show();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Intent sent = awaitStarted(Intent.ACTION_SEND);
        assertEquals("com.instagram.direct.share.handler.DirectExternalMediaShareActivity", sent.getComponent().getClassName());
        // The shared bytes must equal the clip on disk, read by a path relative to the working
        // directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/media/clip.mp4").toPath()), handed(sent));
        // Advances the main looper 11 seconds so that delayed progress updates run; the bar then
        // reads 100 and the label shows the finishing text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.videoProgress)).getProgress());
        assertEquals(main.getString(R.string.finishing), ((TextView) dialog.findViewById(R.id.viewoProgressText)).getText().toString());

        // The boost button must replace the shown screen with BuyFragment.
        dialog.findViewById(R.id.boost).performClick();
        assertTrue(top() instanceof BuyFragment);
    }

    @Test
    public void vipPictureIsShownAndHandedOn() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        YouAreProDialog vip = new YouAreProDialog(main);
        vip.show();
        // Assumes the image view holds a BitmapDrawable, so its pixels can be read.
        Bitmap shown = ((BitmapDrawable) ((ImageView) vip.findViewById(R.id.image)).getDrawable()).getBitmap();
        // The avatar placeholder in the middle, on the accent colour.
        assertEquals(0xFF9E9EA6, shown.getPixel(360, 280));
        // A corner pixel, at (10, 10), must match the Accent colour resource.
        assertEquals(main.getColor(R.color.Accent), shown.getPixel(10, 10));

        vip.findViewById(R.id.shareVIP).performClick();
        Intent sent = awaitStarted(Intent.ACTION_SEND);
        assertEquals("com.instagram.share.handleractivity.ShareHandlerActivity", sent.getComponent().getClassName());
        // The share must carry the VIP caption string as its text and a JPEG stream.
        assertEquals(main.getString(R.string.vip_sharing_caption), sent.getStringExtra(Intent.EXTRA_TEXT));
        byte[] jpeg = handed(sent);
        // The handed JPEG must decode to a bitmap 720 pixels wide.
        assertEquals(720, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void aPurchasersWatermarkedVideoThatComesBeforeTheWaitEndsIsHandedOnOnce() throws Exception {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.instagram.com/p/C2doughTos/"));
        TestServer.idleUntil(() -> top() instanceof RepostFragment);
        RepostFragment repost = (RepostFragment) top();
        // Static and shared by every test in the JVM, hence the reset in finally.
        ShareApp.purchased = true;
        try {
            new VideoRepostDialog(repost, RepostFragment.Action.REPOST_DIRECT, new Post().withBundle(repost.getArguments()).first().videoUrl, "watermark", false, "caption", true).show();
            assertEquals("com.instagram.direct.share.handler.DirectExternalMediaShareActivity", awaitStarted(Intent.ACTION_SEND).getComponent().getClassName());
            // The 20 s wait, timed by the wall clock, ends: the video is not handed on again.
            long end = System.currentTimeMillis() + 21000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            Intent next;
            while ((next = shadowOf(main).getNextStartedActivity()) != null) assertNotEquals(Intent.ACTION_SEND, next.getAction());
        } finally {
            ShareApp.purchased = false;
        }
    }

    @Test
    public void aLinkSavedAfterARemovalShowsWhenTheScreenComesBack() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        RepostLaterUtils.saveToRepostLater(main, OSLO);
        RepostLaterUtils.saveToRepostLater(main, UNKNOWN);
        RecyclerView list = openSaved().getView().findViewById(R.id.recyclerView);
        ((Toolbar) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.remove, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // FJORD brings the store back to two links, so position 1 can only be bound if the list
        // reloads when the screen resumes.
        RepostLaterUtils.saveToRepostLater(main, FJORD);
        // Pauses and resumes the activity, as when the app leaves and returns to the foreground.
        controller.pause().resume();
        TestServer.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertNotNull(list.findViewHolderForAdapterPosition(1));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aSavedPostsRowReusedForAnErrorEntryOpensNothingOfThatPost() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        RepostLaterUtils.saveToRepostLater(main, OSLO);
        RepostLaterUtils.saveToRepostLater(main, UNKNOWN);
        RecyclerView list = openSaved().getView().findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A holder made outside the layout, so the same instance can be bound to one position
        // after another.
        LaterPostViewHolder row = (LaterPostViewHolder) adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        // Finds the error entry: if position 0 shows "Error loading", error is 0; otherwise it is
        // 1, and 1 - error is the other entry.
        int error = row.username.getText().toString().equals("Error loading") ? 0 : 1;
        // Binds the loaded post first and the error entry after it, so the holder is reused from a
        // good row.
        adapter.bindViewHolder(row, 1 - error);
        adapter.bindViewHolder(row, error);
        assertEquals("Error loading", row.username.getText().toString());

        row.imageView.performClick();
        row.username.performClick();
        // Tapping the image or the name of the error row must open no preview dialog and must
        // leave SavedFragment shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof PreviewDialog);
        assertTrue(top() instanceof SavedFragment);
    }
}
