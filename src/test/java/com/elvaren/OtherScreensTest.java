/*
 * Robolectric tests that build MainActivity and step the main looper's clock by hand.
 * opensEachScreen opens the market fragment, the pro, rights, share and stickers dialogs and the
 * slide menu one after another on one activity, checking texts, prices, selection and callbacks.
 * The two short tests check ArkBar's frame count after repeated play calls and the name that
 * ExploreView's search field passes on.
 */
package com.elvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.ProductDetails;
import com.elvaren.activity.MainActivity;
import com.elvaren.fragment.ExploreView;
import com.elvaren.fragment.LeftSlideMenu;
import com.elvaren.fragment.MarketFragment;
import com.elvaren.view.ArkBar;
import com.elvaren.view.BecomeProDialog;
import com.elvaren.view.RightsDialog;
import com.elvaren.view.ShareDialog;
import com.elvaren.view.stickers.StickerPosition;
import com.elvaren.view.stickers.StickersDialog;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens of other versions that nothing of this one opens: the test does the host's part,
 * a fragment in MainActivity's container or a dialog over it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OtherScreensTest {
    static {
        // Runs in the static initializer, once when the class loads and ahead of every test.
        TestServer.start();
    }

    /** About a second and a half, frame by frame. */
    private static void idle() {
        // 90 steps of 16 ms make 1440 ms; stepping in frames rather than one long idleFor lets
        // callbacks posted during a frame run in later steps.
        for (int i = 0; i < 90; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Product details as the store would give them, with one price phase. */
    private static ProductDetails product(String id, String price) throws Exception {
        // The constructor that takes raw JSON is opened by reflection with setAccessible. The id
        // and price are spliced into the JSON text unescaped, so they must not contain quotes.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"title\":\"t\",\"name\":\"n\","
                + "\"subscriptionOfferDetails\":[{\"basePlanId\":\"b\",\"offerIdToken\":\"o\",\"offerTags\":[],"
                + "\"pricingPhases\":[{\"formattedPrice\":\"" + price + "\",\"priceAmountMicros\":1,"
                + "\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}");
    }

    @Test
    public void opensEachScreen() throws Exception {
        // The pro dialog's badge pulses without end: frames come only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start and resume, and idle lets its start-up
        // work settle.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        idle();

        // Market: a fragment in the container; its offer button opens the pro dialog with the prices.
        MarketFragment market = new MarketFragment();
        main.openScreen(market, true);
        idle();
        assertEquals("Our best deals", ((Toolbar) market.getView().findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Subscribe", text(market.getView(), R.id.offer1button));
        // The prices go into productDetailsMap before the offer button is clicked, and the dialog
        // then shows them.
        main.productDetailsMap.put("com.elvaren.month", product("com.elvaren.month", "$4.99"));
        main.productDetailsMap.put("com.elvaren.year", product("com.elvaren.year", "$23.99"));
        market.getView().findViewById(R.id.offer1button).performClick();
        idle();
        BecomeProDialog pro = (BecomeProDialog) ShadowDialog.getLatestDialog();
        assertTrue(pro.isShowing());
        assertEquals("$4.99", text(pro.getWindow().getDecorView(), R.id.monthPrice));
        assertEquals("$23.99", text(pro.getWindow().getDecorView(), R.id.yearPrice));
        // Info shows the dialog's info pager and turns its own label into Back.
        pro.findViewById(R.id.info).performClick();
        idle();
        assertEquals(View.VISIBLE, pro.findViewById(R.id.infoLayout).getVisibility());
        assertEquals("Back", text(pro.getWindow().getDecorView(), R.id.info));
        assertEquals(4, ((ViewPager) pro.findViewById(R.id.infoLayout)).getAdapter().getCount());
        // Close is pressed twice with the info pages open, and only after both presses is the
        // dialog expected gone.
        pro.findViewById(R.id.close).performClick();
        idle();
        pro.findViewById(R.id.close).performClick();
        idle();
        assertFalse(pro.isShowing());
        // Gone, its badge pulses no more.
        View badge = pro.findViewById(R.id.benefit);
        // With the choreographer paused, frames come only as the clock moves; an animator still
        // running would change the scale within these 40 steps of 16 ms.
        float scale = badge.getScaleX();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            assertEquals(scale, badge.getScaleX(), 0f);
        }

        // Slide menu: a fragment; setTab marks one button.
        LeftSlideMenu menu = new LeftSlideMenu();
        main.openScreen(menu, true);
        // Tab 2 is expected to select laterButton and leave the other buttons, such as
        // tutorialButton, unselected.
        menu.setTab(2);
        assertTrue(menu.getView().findViewById(R.id.laterButton).isSelected());
        assertFalse(menu.getView().findViewById(R.id.tutorialButton).isSelected());
        assertEquals("Saved for later", text(menu.getView(), R.id.laterButton));

        // Rights: the checked row is passed on by Yes.
        List<Object> answers = new ArrayList<>();
        // The listener receives the checked state as args[0]; clicking the row checks it, so Yes
        // reports true.
        RightsDialog rights = new RightsDialog(main, args -> answers.add(args[0]));
        rights.show();
        idle();
        rights.findViewById(R.id.rightsCheckRow).performClick();
        rights.findViewById(R.id.rightsYes).performClick();
        idle();
        assertEquals(List.of(true), answers);
        assertFalse(rights.isShowing());

        // Share: the apps that take an image, picked one is handed on by its package.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.gallery";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "org.example.gallery";
        app.activityInfo.applicationInfo.nonLocalizedLabel = "Gallery";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), app);
        List<Intent> picked = new ArrayList<>();
        ShareDialog share = new ShareDialog(main, "image").setSelectCallback(picked::add);
        share.show();
        idle();
        GridView grid = share.findViewById(R.id.grid);
        assertEquals("Gallery", text(grid.getChildAt(0), R.id.text));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The picked intent is targeted by package only.
        assertEquals("org.example.gallery", picked.get(0).getPackage());

        // Stickers: three sets, the chosen sticker marked; picking one reports it with the corner.
        List<String> chosen = new ArrayList<>();
        // Starts with the third dyno sticker chosen and corner NO. Choosing a corner reports again
        // with the same path, then a sticker click reports its own path, which gives the two
        // entries checked below.
        StickersDialog stickers = new StickersDialog(main, StickerPosition.NO, "file:///android_asset/stickers/dyno/3.png")
                .setSelectedListener((position, path) -> chosen.add(position + " " + path));
        stickers.show();
        idle();
        assertEquals(3, ((TabLayout) stickers.findViewById(R.id.tabs)).getTabCount());
        assertTrue(stickers.findViewById(R.id.right_bottom_sticker).isSelected());
        RecyclerView dyno = (RecyclerView) ((ViewPager) stickers.findViewById(R.id.viewPager)).getChildAt(0);
        assertEquals(16, dyno.getAdapter().getItemCount());
        // The sticker images load asynchronously, so the test waits for the first cell's drawable
        // before checking the third.
        TestServer.idleUntil(() -> ((ImageView) dyno.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
        ImageView third = dyno.getChildAt(2).findViewById(R.id.image);
        assertNotNull(third.getDrawable());
        assertTrue(third.isSelected());
        stickers.findViewById(R.id.left_top_sticker).performClick();
        dyno.getChildAt(0).findViewById(R.id.image).performClick();
        assertEquals(List.of("LEFT_TOP file:///android_asset/stickers/dyno/3.png",
                "LEFT_TOP file:///android_asset/stickers/dyno/1.png"), chosen);
    }

    @Test
    public void arkBarPlayedAgainStillStepsEvery20Ms() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        int[] frames = {0};
        // Each invalidate counts as one frame; frames is an array so that the anonymous class can
        // change it.
        ArkBar bar = new ArkBar(main) {
            @Override
            public void invalidate() {
                super.invalidate();
                frames[0]++;
            }
        };
        // Reset after construction, in case building the bar already invalidated it.
        frames[0] = 0;
        bar.play();
        bar.pause();
        bar.play();
        bar.play();
        // 200 ms at one step per 20 ms gives 10 frames. The extra play calls are expected not to
        // start a second ticker, which would raise the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(10, frames[0]);
    }

    @Test
    public void exploreViewSearchesTheTypedName() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The view is built but never attached, and its search field still acts on the activity.
        EditText field = new ExploreView(main).findViewById(R.id.searchField);
        // The surrounding spaces are expected to be trimmed and the name lowercased, with an @ in
        // front, before it reaches the opened fragment under SEARCH_KEY.
        field.setText(" Anna.Travels ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("@anna.travels", main.getSupportFragmentManager().findFragmentById(R.id.fragment).getArguments().getString(MainActivity.SEARCH_KEY));
    }
}
