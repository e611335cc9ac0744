/*
 * Exercises the promotion screen, ChoosePhotoFragment, and the campaign requests, with
 * MainActivity rebuilt before each test and TestServer started once for the class. search opens a
 * new screen with the promotion SKU and submits a name. await steps the main looper's clock
 * forward until a condition holds or ten seconds of real time pass. The tests cover a found
 * profile's photo grid and the billing toast, the not-found state, a purchase that registers a
 * campaign and is refused when its token is reused, and a campaign answer with fields missing
 * being reported as an error.
 */
package com.elvaren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.elvaren.R;
import com.elvaren.TestServer;
import com.elvaren.activity.MainActivity;
import com.elvaren.request.CampaignInfoRequest;
import com.elvaren.view.MessageDialog;
import com.elvaren.view.PromotionPurchaseCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * The promotion screen of another version (ChoosePhotoFragment) and the campaign it registers; the
 * tests do the host's part, as nothing of this version opens the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromotionTest {
    static {
        TestServer.start();
    }

    private MainActivity main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Idles the main looper, moving the clock on (Play Billing answers after delays), until done. */
    private static void await(BooleanSupplier done) {
        // Each pass moves the looper clock on by 500 ms so that delayed callbacks run, and sleeps
        // 20 ms so background work can deliver. The limit is ten seconds of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Fails here if the ten seconds ran out first.
        assertTrue(done.getAsBoolean());
    }

    private View search(String name) {
        // setSKU returns the screen, so the SKU is set before the screen is opened.
        ChoosePhotoFragment screen = new ChoosePhotoFragment().setSKU("com.elvaren.promotion");
        main.openScreen(screen, true);
        EditText field = screen.getView().findViewById(R.id.searchField);
        field.setText(name);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Submitting the search hides the search area.
        assertEquals(View.GONE, screen.getView().findViewById(R.id.search).getVisibility());
        return screen.getView();
    }

    @Test
    public void searchedProfileShowsItsPhotosAndBuyingSaysBillingIsNotSetUp() {
        View screen = search(" Marco_Cooks ");
        ListView list = screen.findViewById(R.id.listView);
        await(() -> list.getChildCount() > 0);
        // Two posts, newest (a video) first: one row of two tiles.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        ImageView photo = row.findViewById(R.id.image1);
        // Ion fetches a picture when its drawable is first drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        await(() -> {
            row.draw(canvas);
            return row.findViewById(R.id.progressBar1).getVisibility() == View.GONE && photo.hasOnClickListeners();
        });
        // Only the first tile shows the camera mark.
        assertEquals(View.VISIBLE, row.findViewById(R.id.grid_camera1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.grid_camera2).getVisibility());

        // Clicking a loaded photo starts buying, which without billing set up ends in the toast
        // checked below.
        photo.performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.billing_not_set_up), ShadowToast.getTextOfLatestToast());

        // A second screen in the same activity, for a name the server does not know.
        View unknown = search("nobody_here");
        await(() -> unknown.findViewById(R.id.notFoundLayout).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.couldnt_find_user), ((TextView) unknown.findViewById(R.id.notFoundTitle)).getText().toString());
        assertEquals(View.GONE, unknown.findViewById(R.id.loaderLayout).getVisibility());
    }

    @Test
    public void aPurchaseRegistersTheCampaignOnceThenTheServerSaysNo() throws Exception {
        // nanoTime makes the token differ on every run, so the first registration below is not
        // refused as a reuse.
        String token = "promo-" + System.nanoTime();
        // The JSON's productId matches the SKU that appears in the request asserted below.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.elvaren\",\"productId\":\"com.elvaren.promotion\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "signature");
        new PromotionPurchaseCallback(main, 1002, "3102_1002").onPurchased(purchase);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof MessageDialog);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.promotion_created), shadowOf(dialog).getMessage().toString());
        // Checks, holding RECEIVED's monitor, that the path was sent with a form body carrying the
        // user id, media id, token and product id in this order.
        synchronized (StandInServer.RECEIVED) {
            assertTrue(StandInServer.RECEIVED.contains("/v1/campaign userId=1002&mediaId=3102_1002&purchaseToken=" + token + "&productId=com.elvaren.promotion"));
        }
        // A one-element array lets the anonymous callback store a result that the await condition
        // can read.
        CampaignInfoRequest.CampaignInfo[] info = new CampaignInfoRequest.CampaignInfo[1];
        new CampaignInfoRequest().perform(main, 1002, new CampaignInfoRequest.CampaignInfoCallback() {
            public void onSuccess(CampaignInfoRequest.CampaignInfo campaignInfo) { info[0] = campaignInfo; }
            public void onError() { }
        });
        await(() -> info[0] != null);
        // The campaign just registered is reported active for the same media id.
        assertTrue(info[0].isActive);
        assertEquals("3102_1002", info[0].mediaId);

        // The same token again: the server says no.
        new PromotionPurchaseCallback(main, 1002, "3102_1002").onPurchased(purchase);
        // A reused token leads to the refusal toast rather than the success dialog.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.promotion_not_created), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCampaignWithAFieldMissingIsAnError() throws Exception {
        boolean[] error = new boolean[1];
        TestServer.whileDown(() -> {
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", TestServer.start()), 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The campaign server's answer without views and viewsLeft.
            server.createContext("/", ex -> {
                // The body carries mediaId, beforeStart and time only.
                byte[] body = "{\"message\": {\"mediaId\": \"3102_1002\", \"beforeStart\": 0, \"time\": 1700000000}}".getBytes();
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
            try {
                new CampaignInfoRequest().perform(main, 1002, new CampaignInfoRequest.CampaignInfoCallback() {
                    public void onSuccess(CampaignInfoRequest.CampaignInfo campaignInfo) { }
                    public void onError() { error[0] = true; }
                });
                // Only the error callback is expected; onSuccess leaves the flag false, and await
                // would then fail.
                await(() -> error[0]);
            } finally {
                // Stopped in finally so the port is released even when await fails.
                server.stop(0);
            }
        });
    }
}
