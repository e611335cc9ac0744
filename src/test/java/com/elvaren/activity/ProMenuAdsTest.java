/*
 * Drives MainActivity with Play Billing's client, which finds no store here, together with ad and
 * consent classes whose static fields the tests set directly, and the local server. Each start()
 * records its controller, so tearDown can end each billing connection and destroy each activity.
 * tearDown then runs settle() so late billing callbacks finish before ShareApp's static flags are
 * reset. The menu is driven through menu() and select(), and what the app reported is read from
 * the request paths the server records in StandInServer.RECEIVED.
 */
package com.elvaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.elvaren.R;
import com.elvaren.TestServer;
import com.elvaren.app.ShareApp;
import com.elvaren.fragment.BuyFragment;
import com.elvaren.fragment.HomeFragment;
import com.elvaren.view.MainMenuDialog;
import com.elvaren.view.storyview.StoryDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.unity3d.ads.metadata.MetaData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * Pro, the main menu, ads and consent, from MainActivity with the real Play Billing (no
 * store here) and the ads / consent stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProMenuAdsTest {
    static {
        // Must run before any app class reads the server address from the system properties.
        TestServer.start();
    }

    /**
     * The one success result that every onPurchasesUpdated call in these tests is handed.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

    /**
     * Filled by start(), so tearDown reaches every activity the test launched.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /**
     * Play Billing retries its connection after delays on its own threads, and the activities of
     * earlier tests act on their answers: move the clock on until those are through.
     */
    @Before
    public void settle() {
        // Twenty rounds of 3 s move the clock 60 s. The 25 ms real sleeps give the billing threads
        // time to post their results to the looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : started) {
            // The connection ends before destroy, so the client stops retrying for an activity
            // that is gone.
            c.get().billingClient.endConnection();
            c.pause().stop().destroy();
        }
        // Drains the callbacks that ending the connections and destroying the activities may still
        // post.
        settle();
        ShareApp.purchased = false;
        ShareApp.activePurchaseIsSubscription = false;
        ShareApp.billingBlocked = false;
        ShareApp.isPrivacyOptionsRequired = false;
        ShareApp.copyCaption = false;
        ShareApp.removeAuthor = false;
        ShareApp.removeWatermark = false;
        // The consent statuses go back to NOT_REQUIRED so later tests start without consent forms
        // or privacy options.
        InterstitialAd.nextAd = null;
        InterstitialAd.nextAdFor = null;
        ConsentInformation.consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED;
        ConsentInformation.privacyOptionsRequirementStatus = ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    /** Starts MainActivity; an ad given by the test goes to this activity's loads only. */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent());
        started.add(c);
        // Set before setup(), so the ad load that runs during create goes to this activity and not
        // to one a previous start left running.
        InterstitialAd.nextAdFor = c.get();
        return c.setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Like TestServer.idleUntil, but moves the clock on too: Play Billing retries its connection
     * after delays before it answers.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // A do-while, so the clock always moves at least once, by 500 ms. When done never holds,
        // the loop runs to the 10 s real deadline, which the blocked-dialog test relies on to show
        // that no dialog appears.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static List<HomeFragment> homes(MainActivity main) {
        List<HomeFragment> homes = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) homes.add((HomeFragment) f);
        }
        return homes;
    }

    private static AdView banner(MainActivity main) {
        // Reads the first HomeFragment's banner. homes() collects every Home in the fragment
        // manager, which the night-mode check uses to catch duplicates.
        return homes(main).get(0).getView().findViewById(R.id.homeAdView);
    }

    /** Taps Home's menu button and gives the sheet's view. */
    private static View menu(MainActivity main) {
        homes(main).get(0).getView().findViewById(R.id.mainMenuButton).performClick();
        idle();
        // The menu sheet is a fragment found by its "Menu" tag, and idle() lets the transaction
        // that shows it run first.
        return ((MainMenuDialog) main.getSupportFragmentManager().findFragmentByTag("Menu")).getView();
    }

    /** Taps the rows in turn on a freshly opened menu, then gives the next activity started. */
    private static Intent select(MainActivity main, int... rows) {
        View menu = menu(main);
        // The rows are tapped on the same view in order, so a row can open a sub-choice that the
        // next row then picks, as nightMode then on.
        for (int row : rows) menu.findViewById(row).performClick();
        idle();
        // Null when nothing was started, which the night-mode selection asserts.
        return shadowOf(main).getNextStartedActivity();
    }

    private static Purchase purchase(String product, String orderId) throws Exception {
        // The token is "token-" plus the order id, so a test can find this purchase in the
        // server's received requests; the order id's form decides whether the app counts it.
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.elvaren\",\"productId\":\"" + product
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token-" + orderId
                + "\",\"autoRenewing\":true,\"acknowledged\":false}", "signature");
    }

    private static int received(String path) {
        int n = 0;
        // Holds RECEIVED's monitor while iterating, since requests are recorded from the server's
        // threads.
        synchronized (StandInServer.RECEIVED) {
            for (String r : StandInServer.RECEIVED) if (r.startsWith(path)) n++;
        }
        return n;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static AlertDialog blockedDialog(Activity main) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && main.getString(R.string.billing_not_available_title).equals(shadowOf((AlertDialog) d).getTitle().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static InterstitialAd testAd() {
        return new InterstitialAd() {
            public void setFullScreenContentCallback(FullScreenContentCallback callback) { }
            public void show(Activity activity) { }
        };
    }

    @Test
    public void paywallSaysBillingIsNotSetUpUntilAPlayPurchaseMakesTheAppPro() throws Exception {
        // The count before the test, because requests from earlier tests stay in RECEIVED.
        int found = received("/purchaseFound");
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        assertEquals(View.VISIBLE, banner(main).getVisibility());

        // Free: the night mode row is a pro one and leads to the paywall, which closes.
        select(main, R.id.nightMode);
        assertTrue(top(main) instanceof BuyFragment);
        top(main).getView().findViewById(R.id.close1).performClick();
        idle();
        assertTrue(top(main) instanceof HomeFragment);

        select(main, R.id.buy);
        BuyFragment buy = (BuyFragment) top(main);
        View pay = buy.getView();
        // The second offer starts selected, and tapping the first moves the selection.
        assertTrue(pay.findViewById(R.id.offerButton2).isSelected());
        pay.findViewById(R.id.offerButton1).performClick();
        assertTrue(pay.findViewById(R.id.offerButton1).isSelected());
        assertFalse(pay.findViewById(R.id.offerButton2).isSelected());
        // No store: no product details, so no prices, and buying says billing is not set up.
        assertTrue(main.productDetailsMap.isEmpty());
        assertEquals("", text(pay, R.id.offerPrice1));
        assertEquals("", text(pay, R.id.offerPrice2));
        pay.findViewById(R.id.buy).performClick();
        // The toast comes only after the billing client's retries, so the clock has to move on.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.billing_not_set_up), ShadowToast.getTextOfLatestToast());

        // A subscription without a Google Play order id counts for nothing.
        main.onPurchasesUpdated(OK, Collections.singletonList(purchase(ShareApp.SKU_SUBSCRIPTION_MONTH, "ORDER-1")));
        idle();
        assertFalse(ShareApp.purchased);
        assertSame(buy, top(main));

        Purchase bought = purchase(ShareApp.SKU_SUBSCRIPTION_MONTH, "GPA.3301-1234-5678-90123");
        main.onPurchasesUpdated(OK, Collections.singletonList(bought));
        // The app reports a counted purchase to /purchaseFound, and the last recorded request
        // carries its token.
        await(() -> received("/purchaseFound") > found);
        assertTrue(ShareApp.purchased);
        assertTrue(ShareApp.config.isHelpDialogShown());
        assertTrue(top(main) instanceof HomeFragment);
        assertEquals(View.GONE, banner(main).getVisibility());
        assertTrue(ShareApp.copyCaption && ShareApp.removeAuthor && ShareApp.removeWatermark);
        synchronized (StandInServer.RECEIVED) {
            assertTrue(StandInServer.RECEIVED.get(StandInServer.RECEIVED.size() - 1).contains("token-GPA.3301-1234-5678-90123"));
        }
        // openBuy does nothing once the app is pro; Home stays on top.
        main.openBuy();
        assertTrue(top(main) instanceof HomeFragment);

        // Pro: no subscribe row; manage subscription opens Play's page.
        View menu = menu(main);
        assertEquals(View.GONE, menu.findViewById(R.id.topLevelBuy).getVisibility());
        menu.findViewById(R.id.manageSub).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(main).getNextStartedActivity().getDataString());

        // Night mode on: stored, applied, and the recreated screen holds one Home.
        assertNull(select(main, R.id.nightMode, R.id.on));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, ShareApp.config.getDayNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        idle();
        // The controller now holds the recreated activity, which must show one Home and one child
        // in the container, not a copy added on top.
        MainActivity night = controller.get();
        assertTrue(ShareApp.config.checkIsNight(night));
        assertEquals(1, homes(night).size());
        assertEquals(1, ((android.view.ViewGroup) night.findViewById(R.id.fragment)).getChildCount());

        select(night, R.id.nightMode, R.id.system);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, ShareApp.config.getDayNightMode());
        idle();
        select(controller.get(), R.id.nightMode, R.id.off);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, ShareApp.config.getDayNightMode());
        idle();
        assertFalse(ShareApp.config.checkIsNight(controller.get()));
        assertEquals(1, homes(controller.get()).size());
    }

    @Test
    public void aPurchasePlayNoLongerHoldsIsReportedAndUncached() throws Exception {
        ShareApp.config.setUserAgreed();
        MainActivity first = start().get();
        first.onPurchasesUpdated(OK, Collections.singletonList(purchase(ShareApp.SKU_SUBSCRIPTION_YEAR, "GPA.3301-0000-0000-00001")));
        idle();
        assertTrue(ShareApp.config.isHelpDialogShown());

        // Next process: the cached flag stands until Play answers that it holds no purchase.
        int notFound = received("/purchaseNotFound"), active = received("/activePrefs");
        // Clearing the in-memory flag acts as a new process, while the stored config still marks
        // the app as pro.
        ShareApp.purchased = false;
        InterstitialAd.nextAd = testAd();
        MainActivity second = start().get();
        await(() -> received("/purchaseNotFound") > notFound);
        // (activities other tests left running may report too, so at least once)
        assertTrue(received("/purchaseNotFound") > notFound);
        assertTrue(received("/activePrefs") > active);
        assertFalse(ShareApp.config.isHelpDialogShown());
        // Even after Play answered that it holds no purchase, this activity took no ad and kept
        // its banner hidden.
        assertNull(second.ad);
        assertEquals(View.GONE, banner(second).getVisibility());
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void inBrazilTheBlockedBillingDialogShowsOnceAndOnBuyAndNothingIsSold() {
        MainActivity main = start().get();
        await(() -> blockedDialog(main) != null);
        assertTrue(ShareApp.billingBlocked);
        assertEquals(main.getString(R.string.billing_not_available), shadowOf(blockedDialog(main)).getMessage().toString());
        blockedDialog(main).dismiss();

        View menu = menu(main);
        assertEquals(View.GONE, menu.findViewById(R.id.topLevelBuy).getVisibility());
        main.openBuy();
        assertTrue(top(main) instanceof HomeFragment);
        // Buying shows the blocked dialog again and sells nothing.
        main.buyProduct(ShareApp.SKU_SUBSCRIPTION_YEAR);
        assertNotNull(blockedDialog(main));
        assertFalse(ShareApp.purchased);

        // Shown by itself once only.
        blockedDialog(main).dismiss();
        MainActivity again = start().get();
        // The await runs to its 10 s deadline because the dialog never comes, and the assertion
        // then confirms it stayed away.
        await(() -> blockedDialog(again) != null);
        assertNull(blockedDialog(again));
    }

    @Test
    public void menuOpensPagesMailsFromTheTemplatesAndTheTutorial() {
        MainActivity main = start().get();
        // Waits until the launch's server config is stored, so the menu works with its fetched
        // values.
        await(() -> ShareApp.config.getLatestAppVersion() > 0);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        // Registers a mail app that answers mailto, so the support rows' SENDTO intents resolve
        // and start.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mail, mailto);

        assertEquals("market://details?id=com.elvaren", select(main, R.id.update).getDataString());
        assertEquals("https://app.example/policy.html", select(main, R.id.policy).getDataString());
        assertEquals("https://app.example/csae-policy.html", select(main, R.id.csaePolicy).getDataString());
        Intent report = select(main, R.id.reportCsae);
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        assertEquals("support@app.example", report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // support opens a choice of feature or trouble, and each fills a different mail template.
        Intent feature = select(main, R.id.support, R.id.feature);
        assertEquals("Feature request!", feature.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(feature.getStringExtra(Intent.EXTRA_TEXT).contains("I would like the app to:\n\n" + main.getString(R.string.mainmenu_support_write_here)));
        Intent trouble = select(main, R.id.support, R.id.trouble);
        String body = trouble.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("Hello Reshare team!\n\n" + main.getString(R.string.mainmenu_support_describe_problem)));
        assertTrue(body.contains("Billing available: true\nLaunches: " + ShareApp.config.getRunCount()));
        // No brace is left in the body, so every template placeholder was replaced.
        assertFalse(body.contains("{"));

        menu(main).findViewById(R.id.howToRepost).performClick();
        // The tutorial row shows the tutorial again as a StoryDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof StoryDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void afterAgreementConsentStartsAdsAndPrivacyOptionsSetUnityConsent() {
        // Consent is already obtained and privacy options are required, so the agreed launch goes
        // straight to ads and the menu offers the privacy options row.
        ConsentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
        ConsentInformation.privacyOptionsRequirementStatus = ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        ShareApp.config.setUserAgreed();
        InterstitialAd ad = testAd();
        InterstitialAd.nextAd = ad;
        MainActivity main = start().get();
        await(() -> main.ad != null);
        assertSame(ad, main.ad);
        assertNotNull(banner(main).getLastRequest());
        // The obtained consent is passed to Unity's metadata as gdpr.consent.
        assertTrue(main.getSharedPreferences(MetaData.PREF_NAME, 0).getBoolean("gdpr.consent", false));

        // The user opted out of sale (US privacy string): the privacy options form passes it on.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("IABUSPrivacy_String", "1YYN").commit();
        View menu = menu(main);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.privacyOptions).getVisibility());
        menu.findViewById(R.id.privacyOptions).performClick();
        idle();
        assertFalse(main.getSharedPreferences(MetaData.PREF_NAME, 0).getBoolean("privacy.consent", true));
    }
}
