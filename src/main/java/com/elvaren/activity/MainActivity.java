/*
 * Hosts the app's screen flow. onCreate sets up an edge-to-edge layout with two spacer views sized
 * from the system bar insets, loads stored preferences and, on a fresh start, shows the home
 * fragment and reads any shared text link. Screens are fragments added to the R.id.fragment
 * container through openScreen, optionally placed on the back stack. Ads start from initAds only
 * after the user has agreed and has not purchased: a consent update runs, then a once-only SDK
 * initialisation loads an interstitial into the public ad field. Links copied to the clipboard are
 * picked up whenever the window regains focus.
 */
package com.elvaren.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvaren.R;
import com.elvaren.app.ShareApp;
import com.elvaren.fragment.BuyFragment;
import com.elvaren.fragment.HomeFragment;
import com.elvaren.fragment.PrivacyUtils;
import com.elvaren.fragment.RepostFragment;
import com.elvaren.fragment.SearchFragment;
import com.elvaren.fragment.ShareFragment;
import com.elvaren.fragment.UserFragment;
import com.elvaren.fragment.VideoRepostFragment;
import com.elvaren.request.DefaultsRequest;
import com.elvaren.request.StatRequest;
import com.elvaren.util.FullScreener;
import com.elvaren.util.Post;
import com.elvaren.util.PostSearch;
import com.elvaren.view.SimpleListener;
import com.elvaren.view.UpdateDialog;
import com.unity3d.ads.metadata.MetaData;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class MainActivity extends ShareActivity {
    /**
     * Picks the bar styling in setThemeMode: MAIN follows day/night, and REPOST always uses
     * non-light bars with the repost colours.
     */
    public enum ThemeMode {
        MAIN,
        REPOST
    }

    /**
     * Bundle key under which openUser passes the username to UserFragment.
     */
    public static final String SEARCH_KEY = "search_user";
    /**
     * Holds the last loaded interstitial. loadSimpleAd's callback sets it on success and resets it
     * to null on failure, and it stays null until a load succeeds.
     */
    public InterstitialAd ad;
    /**
     * Captured once when the activity is constructed and used by every fragment transaction and by
     * changeUIAfterPurchase.
     */
    private FragmentManager fm = getSupportFragmentManager();

    /**
     * Guards initAdsSdk so that only the first call proceeds, even though both consent callbacks
     * can call it.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Lets changeUIAfterPurchase do its work at most once per activity instance.
     */
    private boolean uiWasInitialisedAccordingToProStatus = false;

    /**
     * root receives the inset callbacks. ssBar and snBar are spacers whose heights track the
     * status and navigation bar insets, and on API 35+ they carry the bar colours.
     */
    private View root, ssBar, snBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareApp.config.setLifecycle(getLifecycle());
        Log.d("Run count", String.valueOf(ShareApp.config.getRunCount()));
        setContentView(R.layout.main);
        // Must follow setContentView because it looks up the frame and the spacers, and
        // setThemeMode needs those spacers on API 35+, so the order of these calls matters.
        initInsets();
        setThemeMode(ThemeMode.MAIN);
        initWidth();
        getApp().firebase = FirebaseAnalytics.getInstance(this);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // screens, and adding home again would stack a duplicate.
        if (savedInstanceState == null) {
            openHome();
        }
        // initPrefs can call changeUIAfterPurchase, which walks the current fragments, so it runs
        // after the home screen is added.
        initPrefs();
        // The launching intent is read once; on recreation the same intent would otherwise reopen
        // the repost screen.
        if (savedInstanceState == null) {
            readRepostIntent();
        }
        new DefaultsRequest().perform(this);
    }

    private void initInsets() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The cutout mode is written into the window's attributes and applied back with
        // setAttributes; without that call the change would not reach the window.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            DisplayCutoutModeSetter.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
            getWindow().setAttributes(lp);
        }
        root = findViewById(R.id.frame);
        ssBar = findViewById(R.id.ssBar);
        snBar = findViewById(R.id.snBar);
        // Each inset dispatch resizes the spacers, e.g. a 24px status inset and a 48px navigation
        // inset give ssBar a height of 24 and snBar a height of 48. Returning the insets unchanged
        // lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Log.d("INSETS", "Insets are: " + statusBars + " | " + navigationBars);
            ViewGroup.LayoutParams statusLp = ssBar.getLayoutParams();
            statusLp.height = statusBars.top;
            ssBar.setLayoutParams(statusLp);
            ViewGroup.LayoutParams navigationLp = snBar.getLayoutParams();
            navigationLp.height = navigationBars.bottom;
            snBar.setLayoutParams(navigationLp);
            return insets;
        });
    }

    private void testLink() {
        String link = "";
        ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", link);
        cm.setPrimaryClip(clip);
    }

    /**
     * Persists the mode first, then applies it app-wide through AppCompat, which can recreate
     * running activities.
     */
    public void changeDayNightMode(int mode) {
        ShareApp.config.setDayNightMode(mode);
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Clears the translucent status flag and asks the window to draw bar backgrounds, which the
     * window bar colour setters used below API 35 depend on.
     */
    public void initStyles() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    public void setThemeMode(ThemeMode mode) {
        Window win = getWindow();
        WindowCompat.setDecorFitsSystemWindows(win, false);
        WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(win, win.getDecorView());
        boolean isNight = ShareApp.config.checkIsNight(this);
        // Light navigation bar styling is requested only on API 27+; on older versions MAIN passes
        // false.
        boolean nbSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
        switch (mode) {
            case MAIN:
                // A light appearance means dark icons, which are chosen only in day mode.
                wic.setAppearanceLightStatusBars(!isNight);
                wic.setAppearanceLightNavigationBars(!isNight && nbSupport);
                setSystemBarsColor(getResources().getColor(R.color.StatusBar), getResources().getColor(R.color.NavBar));
                break;
            case REPOST:
                wic.setAppearanceLightStatusBars(false);
                wic.setAppearanceLightNavigationBars(false);
                setSystemBarsColor(getResources().getColor(R.color.RepostScreenStatusBar), getResources().getColor(R.color.RepostScreenNavbar));
                break;
        }
    }

    @SuppressLint("NewApi")
    public void setSystemBarsColor(int statusBar, int navBar) {
        // From API 29, the system contrast scrim over the navigation bar is turned off so the
        // chosen colour shows as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // On API 35 and up, the colours are painted on the spacer views that sit under the bars;
        // below that, the window's own bar colours are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ssBar.setBackgroundColor(statusBar);
            snBar.setBackgroundColor(navBar);
        } else {
            getWindow().setStatusBarColor(statusBar);
            getWindow().setNavigationBarColor(navBar);
        }
    }

    /**
     * Enters full screen through FullScreener and hides both bars, which then return only briefly
     * on a swipe. The spacers collapse so content uses the freed space. If no controller comes
     * back, the method stops after the full-screen call.
     */
    public void hideNavigation() {
        FullScreener.setFullscreen(getWindow(), true);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), findViewById(R.id.frame));
        if (controller == null) return;
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        ssBar.setVisibility(View.GONE);
        snBar.setVisibility(View.GONE);
    }

    /**
     * Reverses hideNavigation: leaves full screen, shows both bars and restores the spacers so
     * content again sits below the bars.
     */
    public void showNavigation() {
        FullScreener.exitFullscreen(getWindow());
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), findViewById(R.id.frame));
        if (controller == null) return;
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.show(WindowInsetsCompat.Type.systemBars());
        ssBar.setVisibility(View.VISIBLE);
        snBar.setVisibility(View.VISIBLE);
    }

    /**
     * Copies stored flags into the ShareApp statics. A true isHelpDialogShown marks the user as
     * purchased, updates the UI and sends the active-prefs stat. The install event is always sent.
     */
    private void initPrefs() {
        ShareApp.clientMediaParseEnabled = ShareApp.config.isClientMediaParseEnabled();
        if (ShareApp.config.isHelpDialogShown()) {
            ShareApp.purchased = true;
            changeUIAfterPurchase();
            StatRequest.activePrefs(this);
        }
        StatRequest.installEvent(this);
        // The country comes from the configuration locale, e.g. en_GB gives "GB", and billing is
        // marked blocked when that code is in countriesWithBlockedBilling.
        String countryCode = getResources().getConfiguration().locale.getCountry();
        if (countriesWithBlockedBilling.contains(countryCode)){
            ShareApp.billingBlocked = true;
        }
    }

    /**
     * Returns early when the user hasn't agreed or has purchased. Otherwise it requests a consent
     * update; on success, a form is shown if required, and initAdsSdk is tried both right away and
     * after the form closes, since canRequestAds can be true from stored consent or become true
     * only after the form.
     */
    @Override
    public void initAds() {
        if (!ShareApp.config.isUserAgreed()) {
            return;
        }
        if (ShareApp.purchased){
            return;
        }
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                MainActivity.this,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(@Nullable FormError loadAndShowError) {
                                        if (loadAndShowError != null) {
                                            // Consent gathering failed.
                                            Log.w(BillingActivity.TAG, String.format("%s: %s",
                                                    loadAndShowError.getErrorCode(),
                                                    loadAndShowError.getMessage()));
                                        }

                                        // user can show ads
                                        if (consentInformation.canRequestAds()) {
                                            initAdsSdk();
                                        }

                                        // privacy options form has to be offered
                                        if (consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                                            ShareApp.isPrivacyOptionsRequired = true;
                                        }
                                    }
                                }
                        );
                        // user can show ads
                        if (consentInformation.canRequestAds()) {
                            initAdsSdk();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    // A failed update is only logged, and initAdsSdk is not reached on this path.
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                        Log.w(BillingActivity.TAG, String.format("%s: %s",
                                formError.getErrorCode(),
                                formError.getMessage()));
                    }
                });
    }

    /**
     * Shows the consent SDK's privacy options form; when it closes, with or without an error, the
     * do-not-sell choice is pushed to Unity Ads metadata.
     */
    public void showPrivacyOptionsForm() {
        UserMessagingPlatform.showPrivacyOptionsForm(
                this,
                formError -> {
                    setGDPRAndDoNotSellParams();
                });
    }

    private void setGDPRAndDoNotSellParams() {
        boolean isDoNotSellSelected = PrivacyUtils.isDoNotSellSelected(this);
        MetaData metaData = new MetaData(this);
        // The flag is the inverse of the do-not-sell choice: a selected do-not-sell gives false.
        metaData.set("privacy.consent", !isDoNotSellSelected);
        metaData.commit();
    }

    private void initAdsSdk() {
        // getAndSet returns the previous value, so a second call sees true and leaves, and the SDK
        // is initialised once per activity instance.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        int consentStatus = consentInformation.getConsentStatus();

        // Unity Ads receives gdpr.consent only when consent applies: OBTAINED gives true, REQUIRED
        // or UNKNOWN give false, and NOT_REQUIRED sends nothing.
        if (consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            boolean gdprConsent = consentStatus == ConsentInformation.ConsentStatus.OBTAINED;
            MetaData metaData = new MetaData(this);
            metaData.set("gdpr.consent", gdprConsent);
            metaData.commit();
        }
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                isMobileAdsInitializeCalled.set(true);
                MainActivity.this.loadSimpleAd();
            }
        });
    }

    /**
     * Loads one interstitial asynchronously. Success replaces ad; failure clears it, so an earlier
     * ad is dropped when a reload fails.
     */
    public void loadSimpleAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd loadedAd) {
                        MainActivity.this.ad = loadedAd;
                        Log.i(BillingActivity.TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(BillingActivity.TAG, loadAdError.getMessage());
                        MainActivity.this.ad = null;
                    }
                });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On each focus gain, the first clipboard item is checked. A supported link is cleared
        // from the clipboard before it is opened, so the same link won't reopen on the next focus
        // change. Any exception is swallowed, e.g. the one raised when a clip item has no text and
        // getText returns null.
        if(hasFocus) {
            try {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData data = clipboard.getPrimaryClip();
                if (data != null) {
                    String clip = data.getItemAt(0).getText().toString();
                    if (PostSearch.checkSupportedLink(clip)) {
                        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                        openRepostScreenByLink(clip);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Shows progress while PostSearch resolves the link and hides it on either outcome. Success
     * opens the repost screen with a post rebuilt from the result's bundle; cancel shows the given
     * reason as a toast.
     */
    public void openRepostScreenByLink(String clip) {
        showProgressDialog();
        PostSearch.searchLink(this, clip, new PostSearch.LinkSearchCallback() {
            @Override
            public void onComplete(Post link) {
                MainActivity.this.hideProgressDialog();
                MainActivity.this.openShare(new Post().withBundle(link.toBundle()));
            }

            @Override
            public void onCanceled(String why) {
                MainActivity.this.hideProgressDialog();
                MainActivity.this.showToast(why);
            }
        });
    }

    /**
     * The dialog's flag is the inverse of importantUpdate, so an important update passes false.
     */
    public void showUpdateDialog(boolean importantUpdate) {
        new UpdateDialog(this, !importantUpdate).show();
    }

    /**
     * Handles text shared into the app; only text/plain with a non-null EXTRA_TEXT is considered.
     * Supported links are logged and opened, links matching checkInstagramLink are ignored
     * silently, and any other text shows a not-supported toast.
     */
    private void readRepostIntent() {
        String type = getIntent().getType();
        if (type != null) {
            if (type.equals("text/plain")) {
                String data = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                if (data == null) return;
                if (PostSearch.checkSupportedLink(data)) {
                    ShareApp.logEvent(this, "LinkFromIntent", new Bundle());
                    openRepostScreenByLink(data);
                } else {
                    if (PostSearch.checkInstagramLink(data)) {
                        return;
                    }
                    Toast.makeText(this, R.string.this_is_not_supported_link, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The once flag is set before ShareApp.purchased is checked, so any second call in this
     * instance does nothing. On the UI thread, the pro flags are set when purchased and each
     * ShareFragment is notified, with exceptions logged per fragment so the rest still run.
     */
    @Override
    public void changeUIAfterPurchase() {
        if (!uiWasInitialisedAccordingToProStatus) {
            uiWasInitialisedAccordingToProStatus = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ShareApp.purchased) {
                        ShareApp.copyCaption = true;
                        ShareApp.removeAuthor = true;
                        ShareApp.removeWatermark = true;
                    }
                    for (Fragment fragment : fm.getFragments()) {
                        if (fragment instanceof ShareFragment) {
                            try {
                                ((ShareFragment) fragment).onPurchase();
                            } catch (Exception e) {
                                Log.e(BillingActivity.TAG, e.getMessage());
                            }
                        }
                    }
                }
            });
        }
    }

    private void openHome() {
        // Not put on the back stack, so Back from the home screen leaves the activity.
        openScreen(new HomeFragment(), false);
    }

    /**
     * Unlike openScreen, this replaces the container's content, uses a shared-element transition
     * named search_search_view from the given view, and always goes on the back stack.
     */
    public void openSearch(View sharedSearch, boolean isBulkMode) {
        SearchFragment search = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isBulkMode", isBulkMode);
        search.setArguments(bundle);
        fm.beginTransaction()
                .addSharedElement(sharedSearch, "search_search_view")
                .replace(R.id.fragment, search)
                .addToBackStack(null)
                .commitAllowingStateLoss();
        // Applies the commit at once so the screen exists when this returns; an exception here
        // just ends the method.
        try {
            fm.executePendingTransactions();
        } catch (Exception e) {
            return;
        }
    }

    public void openShare(Post link) {
        RepostFragment repostFragment = new RepostFragment();
        repostFragment.setArguments(link.toBundle());
        openScreen(repostFragment, true);
    }

    /**
     * One or more letters, digits, underscores or dots.
     */
    private static final String USERNAME_PATTERN =
            "[A-Za-z0-9_.]+";
    private static final Pattern usernamePattern = Pattern.compile(USERNAME_PATTERN);

    public static boolean isValidUsername(String username) {
        username = username.replace("@", "").replace("#", "");
        return usernamePattern.matcher(username).matches();
    }

    public void searchUser(String username) {
        searchUser(username, false, false);
    }

    /**
     * saveInHistory becomes openScreen's back-stack flag, so a user opened from the search screen
     * is not put on the back stack, while a direct search is.
     */
    public void searchUser(String username, boolean fromSearch, boolean isBulkMode) {
        if (isValidUsername(username)){
            openUser(username, isBulkMode, !fromSearch);
        } else {
            showToast(getString(R.string.enter_valid_username));
        }
    }

    public void openUser(String username, boolean isBulkMode, boolean saveInHistory) {
        UserFragment userFragment = new UserFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SEARCH_KEY, username);
        bundle.putBoolean("isBulkMode", isBulkMode);
        userFragment.setArguments(bundle);
        openScreen(userFragment, saveInHistory);
    }

    public void openBuy() {
        openBuy(null);
    }

    /**
     * Does nothing for purchased users or where billing is blocked. Otherwise it logs the open
     * event with DialogVersion 2, hands the purchase callback (which may be null) to BuyFragment,
     * and adds it on the back stack with the open_dialog animation.
     */
    public void openBuy(SimpleListener onPurchase) {
        if (ShareApp.purchased) {
            return;
        }
        if (ShareApp.billingBlocked) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("DialogVersion", 2);
        ShareApp.logEvent(this, "BuyProOpen", bundle);
        BuyFragment buyFragment = new BuyFragment();
        buyFragment.setCallback(onPurchase);
        openScreen(buyFragment, true, R.anim.open_dialog);
    }

    /**
     * Packs the post and the options into the argument bundle; drawText is stored under the key
     * drawWatermark.
     */
    public void openVideoRepost(Post post, RepostFragment.Action action, String videoUrl, String watermark, boolean withAd, boolean drawText, boolean rewardReceived) {
        VideoRepostFragment fragment = new VideoRepostFragment();
        Bundle args = new Bundle();
        args.putBundle("post", post.toBundle());
        args.putSerializable("action", action);
        args.putString("videoUrl", videoUrl);
        args.putString("watermark", watermark);
        args.putBoolean("withAd", withAd);
        args.putBoolean("drawWatermark", drawText);
        args.putBoolean("rewardReceived", rewardReceived);
        fragment.setArguments(args);
        openScreen(fragment, true);
    }

    public void openScreen(Fragment screen, boolean saveToBackstack) {
        openScreen(screen, saveToBackstack, null);
    }

    /**
     * Adds the fragment rather than replacing, so earlier screens stay underneath in the
     * container. A given animation is used for entering and fade_out for exiting.
     * commitAllowingStateLoss permits the commit after state is saved, with the transaction then
     * possibly lost on restore, and executePendingTransactions applies it right away, with any
     * exception ignored.
     */
    public void openScreen(Fragment screen, boolean saveToBackstack, Integer openingAnimation) {
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (openingAnimation != null) {
            fragmentTransaction.setCustomAnimations(openingAnimation, R.anim.fade_out);
        }
        fragmentTransaction.add(R.id.fragment, screen);
        if (saveToBackstack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commitAllowingStateLoss();
        try {
            fm.executePendingTransactions();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Opens the Google Play subscriptions page in whichever app handles the view intent.
     */
    public void openManageSubscription() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
    }

    /**
     * Stores the default display's width in pixels on the app object.
     */
    private void initWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        getApp().displayWidth = metrics.widthPixels;
    }

    /**
     * Posts to the UI thread so callers on any thread can show a long toast; exceptions are
     * ignored.
     */
    public void showToast(final CharSequence text) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {

        }
    }

}
