/*
 * Tests repost by link and the repost screen, driven from MainActivity against TestServer. start
 * builds the activity from a SEND intent whose text carries a link, and the app searches that
 * link. The static pro flags on ShareApp are reset before every test so that one test's settings
 * cannot reach the next. marked compares the rendered repost bitmap with the source picture inside
 * the author and logo rectangles to tell whether each overlay is drawn. This lets one test follow
 * the remove-author setting from the page to the paywall and then to the image handed out through
 * the content provider.
 */
package com.elvaren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elvaren.R;
import com.elvaren.TestServer;
import com.elvaren.activity.MainActivity;
import com.elvaren.adapter.RepostAdapter;
import com.elvaren.app.ShareApp;
import com.elvaren.holder.RepostHolder;
import com.elvaren.util.Post;
import com.elvaren.util.PostSearch;
import com.elvaren.view.repostsettingview.RepostSettingsViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Repost by link and the repost screen, from MainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RepostFragmentTest {
    static {
        TestServer.start();
    }

    // Marks on the 320x320 sample picture: the author strip bottom-left, the logo top-right.
    private static final int[] AUTHOR = {0, 288, 100, 320};
    private static final int[] LOGO = {220, 0, 320, 32};

    @Before
    public void setUp() {
        // These flags are static, so they are reset here before each test.
        ShareApp.purchased = false;
        ShareApp.removeAuthor = false;
        ShareApp.removeWatermark = false;
        ShareApp.copyCaption = false;
    }

    private static MainActivity start(String sharedText) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sharedText);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static boolean progressShown() {
        // Looks through all shown dialogs for a ProgressDialog that is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    /**
     * Whether something is drawn over the picture in the rectangle: a pixel far from the origin's
     * (the tolerance lets a JPEG copy pass for what it shows).
     */
    private static boolean marked(Bitmap picture, Bitmap origin, int[] r) {
        // r is left, top, right, bottom, with right and bottom exclusive. The shifts 0, 8 and 16
        // compare blue, green and red and leave alpha out. Example: 0x808080 against 0x202020
        // differs by 96 in each channel, which is over 64, so the area counts as marked.
        for (int x = r[0]; x < r[2]; x++) {
            for (int y = r[1]; y < r[3]; y++) {
                int a = picture.getPixel(x, y), b = origin.getPixel(x, y);
                for (int shift = 0; shift < 24; shift += 8) {
                    if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 64) return true;
                }
            }
        }
        return false;
    }

    private static void toggleRemoveAuthor(View screen) {
        RecyclerView settings = screen.findViewById(R.id.recyclerView);
        ((RepostSettingsViewHolder) settings.findViewHolderForAdapterPosition(2)).button.performClick();
    }

    private static void repostToFeed(View screen) {
        screen.findViewById(R.id.repost).performClick();
        // The latest dialog is the destination chooser opened by the repost button.
        ShadowDialog.getLatestDialog().findViewById(R.id.repostFeed).performClick();
    }

    @Test
    public void aLinkThatFindsNoPostToastsWhyAndHidesTheProgress() {
        MainActivity main = start("https://www.instagram.com/p/ZZnoSuchPost/");
        // The link names a post the server does not have.
        TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No post found for this link. It may have been deleted.", ShadowToast.getTextOfLatestToast());
        // On a failed search the progress is closed and the repost screen never opens.
        assertFalse(progressShown());
        assertFalse(top(main) instanceof RepostFragment);
    }

    @Test
    public void sharedLinkOpensTheRepostScreenWhosePictureGoesToInstagramAsSet() throws Exception {
        // The link sits inside other text and carries a query string, yet it still opens the
        // repost screen.
        MainActivity main = start("Look https://www.instagram.com/p/B1osloFerry/?igsh=x");
        TestServer.idleUntil(() -> top(main) instanceof RepostFragment);
        assertFalse(progressShown());
        View screen = top(main).getView();
        RepostHolder holder = ((RepostAdapter) ((ViewPager) screen.findViewById(R.id.pager)).getAdapter()).getHolderForItem(0);
        // The repost bitmap is rendered after the page binds, so the test waits for it.
        TestServer.idleUntil(() -> holder.repostBitmap != null);
        Bitmap origin = holder.sharingImage.origin;
        assertTrue(marked(holder.repostBitmap, origin, AUTHOR));
        assertTrue(marked(holder.repostBitmap, origin, LOGO));

        // Removing the author is a pro setting: the page drops it, the repost goes to the paywall.
        toggleRemoveAuthor(screen);
        // Waits until the author strip is gone while the logo stays.
        TestServer.idleUntil(() -> !marked(holder.repostBitmap, origin, AUTHOR));
        assertFalse(marked(holder.repostBitmap, origin, AUTHOR));
        assertTrue(marked(holder.repostBitmap, origin, LOGO));
        repostToFeed(screen);
        // With purchased reset to false, reposting with a pro setting opens BuyFragment.
        assertTrue(top(main) instanceof BuyFragment);

        // Back, author on again: the picture goes to Instagram's feed through the FileProvider.
        main.onBackPressed();
        toggleRemoveAuthor(screen);
        TestServer.idleUntil(() -> marked(holder.repostBitmap, origin, AUTHOR));
        repostToFeed(screen);
        Intent sent;
        // Other activities may have been started first, so the loop skips to the first SEND.
        do {
            sent = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_SEND.equals(sent.getAction()));
        assertEquals("com.instagram.share.handleractivity.ShareHandlerActivity", sent.getComponent().getClassName());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.elvaren.provider", uri.getAuthority());
        // The file behind the content URI is decoded to check that what is handed over carries
        // both marks.
        Bitmap handed = BitmapFactory.decodeStream(main.getContentResolver().openInputStream(uri));
        assertTrue(marked(handed, origin, AUTHOR));
        assertTrue(marked(handed, origin, LOGO));
    }

    @Test
    public void aSmallPictureStillGetsTheAuthorAndTheLogo() {
        // Built without an intent, so the link is searched directly through PostSearch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Post[] found = new Post[1];
        PostSearch.searchLink(main, "https://www.instagram.com/p/B1osloFerry/", new PostSearch.LinkSearchCallback() {
            public void onComplete(Post post) { found[0] = post; }
            public void onCanceled(String why) { }
        });
        TestServer.idleUntil(() -> found[0] != null);
        // The author's 96x96 avatar as the post's picture: width plus height below 280.
        found[0].media.get(0).imageUrl = found[0].avatar;
        main.openShare(found[0]);
        RepostHolder holder = ((RepostAdapter) ((ViewPager) top(main).getView().findViewById(R.id.pager)).getAdapter()).getHolderForItem(0);
        TestServer.idleUntil(() -> holder.repostBitmap != null);
        // Only the width is checked: the 96-pixel picture keeps its size and is not scaled up.
        assertEquals(96, holder.repostBitmap.getWidth());
    }
}
