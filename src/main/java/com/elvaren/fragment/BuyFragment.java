/*
 * A subscription paywall screen that lets the user pick a monthly or a yearly product and then
 * starts the purchase through the host activity. `onCreateView` reuses a cached view. It then
 * adapts the layout to short screens, wires the buttons, fills in the prices and starts the
 * animations. Prices come from the host's product details map, and the billing client is connected
 * first when either product is absent. Host navigation is hidden on resume and restored on detach,
 * and the detach step also runs an optional close callback.
 */
package com.elvaren.fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.ProductDetails;
import com.elvaren.R;
import com.elvaren.activity.BillingActivity;
import com.elvaren.app.ShareApp;
import com.elvaren.view.SimpleListener;

public class BuyFragment extends ShareFragment {
    /**
     * Analytics event names; of these, only `EVENT_SKU_NULL` is logged within this class.
     */
    public static final String EVENT_BUY_PRO_REPOST_OPEN = "BuyProRepostOpen";
    public static final String EVENT_BUY_PRO_HOME_HEADER = "BuyProHomeHeaderPress";
    public static final String EVENT_BUY_PRO_REPOST_HEADER_PRESS = "BuyProRepostHeaderPress";
    public static final String EVENT_BUY_PRO_VIDEO_DIALOG = "BuyProVideoDialogPress";
    public static final String EVENT_BUY_PRO_RESET_DIALOG = "BuyProResetDialogPress";
    public static final String EVENT_BUY_PRO_NO_AD_PHOTO = "BuyProNoAdPhoto";
    public static final String EVENT_SKU_NULL = "SkuNull";
    /**
     * Screens whose height in pixels is at or below this value get the compact layout in
     * `checkHeight`.
     */
    private static final int SMALL_DEVICES_HEIGHT = 800;
    /**
     * Starts as the yearly product, which is why `initControls` highlights `offerButton2` by
     * default. The purchase always uses whatever this holds when Buy is pressed.
     */
    private String selectedSku = "com.elvaren.year";

    private SimpleListener closeCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept between calls. On a repeat call it is first detached from its
        // old parent, because Android allows a view only one parent and adding it again would
        // throw.
        if (view == null) {
            view = inflater.inflate(R.layout.buy_fragment, container, false);

            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            // Applied only on first inflation; it sets the host window's dim amount to zero.
            layoutParams.dimAmount = 0f;
            getActivity().getWindow().setAttributes(layoutParams);
        } else {
            if (view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
        }

        // These steps run on every call, including with a reused view, so listeners are
        // re-attached, prices refreshed and animations restarted each time.
        checkHeight();
        initControls();
        initPrices();
        initAnimations();

        return view;
    }

    private View offerButton1;
    private View offerButton2;


    private void initAnimations() {
        // The running pattern loops by restarting each cycle. The pulse uses REVERSE so it
        // alternates direction instead of jumping back to its start.
        Animation runningAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.running_pattern_animation);
        runningAnimation.setRepeatCount(Animation.INFINITE);
        runningAnimation.setRepeatMode(Animation.RESTART);
        runningAnimation.setInterpolator(new LinearInterpolator());

        Animation pulseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse_offer);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setInterpolator(new LinearInterpolator());

        view.findViewById(R.id.runningPattern).startAnimation(runningAnimation);
        view.findViewById(R.id.benefit).startAnimation(pulseAnimation);
    }

    private void checkHeight() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // On a compact screen the subtitle loses its vertical offset and gets a fixed 60-pixel top
        // margin. The banner is removed from layout, and a second close button is shown in its
        // place.
        if (displayMetrics.heightPixels <= SMALL_DEVICES_HEIGHT) {
            View subtitle = view.findViewById(R.id.subtitle);
            subtitle.setTranslationY(0);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) subtitle.getLayoutParams();
            layoutParams.topMargin = 60;
            subtitle.setLayoutParams(layoutParams);

            view.findViewById(R.id.buyBanner).setVisibility(View.GONE);

            View closeButton = view.findViewById(R.id.close2);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getMain().onBackPressed();
                }
            });
        }
    }

    private void initControls() {
        offerButton1 = view.findViewById(R.id.offerButton1);
        offerButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons' selected state is set on every tap, so exactly one offer stays
                // highlighted.
                offerButton1.setSelected(true);
                offerButton2.setSelected(false);
                selectProduct("com.elvaren.month");
            }
        });

        offerButton2 = view.findViewById(R.id.offerButton2);
        offerButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offerButton1.setSelected(false);
                offerButton2.setSelected(true);
                selectProduct("com.elvaren.year");
            }
        });

        // Keeps the highlighted button in step with the initial value of selectedSku
        // ("com.elvaren.year").
        offerButton2.setSelected(true);

        view.findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buy();
            }
        });

        view.findViewById(R.id.close1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMain().onBackPressed();
            }
        });

        // The blocked-billing dialog is shown on top, but the controls stay wired.
        if (ShareApp.billingBlocked) {
            getMain().showBillingBlockedDialog();
        }
    }

    private void initPrices() {
        // If both products are already loaded the texts are filled at once; otherwise they wait
        // for the billing connection. If the connection fails the price views keep their layout
        // defaults.
        if (getMain().productDetailsMap.get("com.elvaren.month") != null &&
                getMain().productDetailsMap.get("com.elvaren.year") != null) {
            setPriceTexts();
        } else {
            getMain().initBillingClient(new BillingActivity.ConnectionCallback() {
                @Override
                public void onSuccess() {
                    setPriceTexts();
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    private void setPriceTexts() {
        // The billing callback can arrive after the fragment has left its activity. `getMain` and
        // `getString` need the activity, so the method stops here.
        if (getActivity() == null) {
            return;
        }

        // Only the first pricing phase of the first subscription offer of each product is shown.
        ProductDetails.PricingPhase monthPricingPhase = getMain().productDetailsMap.get("com.elvaren.month")
                .getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
        ProductDetails.PricingPhase yearPricingPhase = getMain().productDetailsMap.get("com.elvaren.year")
                .getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);

        // When a phase is missing, a SkuNull event is logged and the price views are left
        // unchanged.
        if (monthPricingPhase == null || yearPricingPhase == null) {
            Bundle params = new Bundle();
            params.putString("country", ShareApp.getUserCountry(getActivity()));
            ShareApp.logEvent(getMain(), EVENT_SKU_NULL);
            return;
        }
        String monthPriceText = monthPricingPhase.getFormattedPrice() + " / " + getString(R.string.month);
        String yearPriceText = yearPricingPhase.getFormattedPrice() + " / " + getString(R.string.year);

        ((TextView) view.findViewById(R.id.offerPrice1)).setText(monthPriceText);
        ((TextView) view.findViewById(R.id.offerPrice2)).setText(yearPriceText);

        // month price text
        String priceText = monthPricingPhase.getFormattedPrice();
        // The currency symbol is whatever remains of the monthly price after removing dots, commas
        // and digits. For example, "$4.99" gives "$" and "4,99 €" gives "€".
        String priceSymbol = priceText.replace(".", "").replace(",", "").replaceAll("\\d", "").trim();
        // The symbol goes before the number only if it starts the formatted price: true for
        // "$4.99", false for "4,99 €".
        boolean placeSymbolFirst = (priceText.indexOf(priceSymbol) == 0);

        long monthPrice = monthPricingPhase.getPriceAmountMicros();
        long yearPrice = yearPricingPhase.getPriceAmountMicros();
        // Prices are in micros, one million per currency unit. Dividing by 12 million gives a
        // monthly figure; for example, 39,990,000 micros gives 3.3325.
        float yearPricePerMonth = (float) yearPrice / (float) (1000 * 1000 * 12);

        // `String.format` follows the default locale and may write "3,33". The separator is then
        // forced to match the monthly price's own text: a dot if that text contains one, otherwise
        // a comma.
        String yearPricePerMonthString = String.format("%.2f", yearPricePerMonth);
        if (monthPricingPhase.getFormattedPrice().contains(".")) {
            yearPricePerMonthString = yearPricePerMonthString.replace(",", ".");
        } else {
            yearPricePerMonthString = yearPricePerMonthString.replace(".", ",");
        }

        String perMonth = getString(R.string.per_month);
        // The result reads, for example, "$3.33" or "3,33€", followed by a space and the localized
        // per-month label.
        if (placeSymbolFirst) {
            priceText = priceSymbol + yearPricePerMonthString + " " + perMonth;
        } else {
            priceText = yearPricePerMonthString + priceSymbol + " " + perMonth;
        }

        // discount
        float yearPriceInMonthEquivalent = monthPrice * 12f;
        float yearPriceValue = yearPrice;
        float discountPercent = 100;

        // Discount = 100 − year / (month × 12) × 100. With a month of 4,990,000 and a year of
        // 39,990,000 micros, that is 100 − 66.78 = 33.22, which rounds to "-33% " followed by the
        // uppercased label.
        discountPercent -= (yearPriceValue / yearPriceInMonthEquivalent) * 100;

        String discount = "-" + Math.round(discountPercent) + "% " +
                getString(R.string.buy_fragment_annual_discount).toUpperCase();

        ((TextView) view.findViewById(R.id.offerPrice2Month)).setText(priceText);

        ((TextView) view.findViewById(R.id.benefit)).setText(discount);
    }

    private void selectProduct(String sku) {
        // Only records the choice; nothing is bought until the Buy button calls `buy()`.
        selectedSku = sku;
    }

    private void buy() {
        // The click is logged before the purchase flow is handed to the host activity.
        logBuyProEvent(selectedSku);
        getMain().buyProduct(selectedSku);
    }

    private void logBuyProEvent(String sku) {
        Bundle params = new Bundle();
        // A fixed tag that marks clicks from this paywall layout in analytics.
        params.putInt("DialogVersion", 2);
        params.putString("sku", sku);
        ShareApp.logEvent(getMain(), "BuyProClick", params);
    }

    @Override
    public void onResume() {
        // Navigation is hidden on each resume; `onDetach` shows it again.
        getMain().hideNavigation();

        super.onResume();
    }

    @Override
    public void onPurchase() {
        super.onPurchase();

        try {
            // Once the app-wide purchased flag is set, the fragment removes itself and pops the
            // back stack. Any exception from these calls, such as when the activity is already
            // gone, is swallowed.
            if (ShareApp.purchased) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } catch (Exception e) {
            //NOP
        }
    }

    /**
     * The callback is optional and runs once, when the fragment detaches.
     */
    public void setCallback(SimpleListener callback) {
        closeCallback = callback;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the navigation that `onResume` hid. An error thrown by the close callback is
        // ignored, so detaching still completes.
        getMain().showNavigation();
        if (closeCallback != null) {
            try {
                closeCallback.perform();
            } catch (Exception e) {
                //NOP
            }
        }
    }
}
