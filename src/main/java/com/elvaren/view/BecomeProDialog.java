/*
 * Shows a translucent full-screen subscription offer with monthly and annual buy buttons, prices
 * read from the owning activity's product details, and a four-page info pager. The constructor
 * wires everything. getInfoPages must fill the icon, title and text lists before the pager's page
 * listener and transformer read them by page index. The underlined info link toggles between the
 * buy panel and the pager, and the pager's visibility is the only state that decides which way.
 * dismiss is overridden so that with the pager open it first slides back to the buy panel, and
 * otherwise shrinks the panel before really closing.
 */
package com.elvaren.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elvaren.R;
import com.elvaren.activity.BillingActivity;
import com.elvaren.activity.MainActivity;
import com.elvaren.adapter.SimplePagerAdapter;
import com.elvaren.app.ShareApp;

import java.util.ArrayList;
import java.util.List;

public class BecomeProDialog extends Dialog {

    /**
     * Owning activity: supplies the product details map, the billing connection, the purchase call
     * and the context used to inflate pages.
     */
    private MainActivity main;
    private View layout;
    private TextView info;
    private ViewPager infoLayout;
    private View buyProLayout;

    /**
     * Parallel lists indexed by page tag 0 to 3, one entry per info page, filled only by
     * getInfoPages.
     */
    private List<View> icons;
    private List<View> titles;
    private List<View> texts;

    public BecomeProDialog(final MainActivity main) {
        // The translucent no-title theme lets the root layout cover the screen, so taps outside
        // the panel reach the root layout's click listener.
        super(main, android.R.style.Theme_Translucent_NoTitleBar);
        this.main = main;
        setContentView(R.layout.subscription_dialog);
        ShareApp application = (ShareApp) main.getApplicationContext();

        initControls();

        // Prices may be filled in later, from the billing connection callback.
        initPrices();

        findViewById(R.id.buyMonth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy("com.elvaren.month");
            }
        });

        findViewById(R.id.buyAnnual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy("com.elvaren.year");
            }
        });

        info = (TextView) findViewById(R.id.info);
        info.setPaintFlags(info.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleInfo();
            }
        });

        initBenefit();

        buyProLayout = findViewById(R.id.buyProLayout);
        infoLayout = (ViewPager) findViewById(R.id.infoLayout);

        // getInfoPages also fills icons, titles and texts, so it has to run before any page event
        // or transform can index them.
        SimplePagerAdapter adapter = new SimplePagerAdapter(getInfoPages());
        adapter.setPageWidth(0.9f);
        infoLayout.setAdapter(adapter);

        infoLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Pages were added in tag order, so the selected position indexes icons directly.
                // An icon still at scale 0 pops in with an overshoot 200 ms after selection. Once
                // it reaches 1, selecting that page again skips the animation.
                final View icon = icons.get(position);
                if(icon.getScaleX() == 0) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            icon.animate().scaleX(1).scaleY(1).setDuration(300).setInterpolator(new OvershootInterpolator()).start();
                        }
                    }, 200);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Distance of 48 dp that a title or text travels when its page is a full page away from
        // the centre.
        final int offset = ShareApp.dp2px(main, 48);

        infoLayout.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // The page tag gives the list index. position is 0 when the page is centred and ±1
                // a page away, and abs makes both directions move the same. Example: halfway
                // through a swipe, position 0.5 moves the title 24 dp down and the text 24 dp up;
                // at rest both are back at 0.
                int index = (Integer) page.getTag();
                position = Math.abs(position);

                View title = titles.get(index);
                title.setTranslationY(offset * position);
                View text = texts.get(index);
                text.setTranslationY(offset * position * -1);
            }
        });

        // Tapping the root background or the close button goes through the overridden dismiss.
        // With the info pager open, that returns to the buy panel instead of closing.
        layout = findViewById(R.id.layout);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BecomeProDialog.this.dismiss();
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BecomeProDialog.this.dismiss();
            }
        });
    }

    /**
     * Logs the click before handing the SKU to the activity's purchase flow.
     */
    private void buy(String sku) {
        logBuyProEvent(sku);
        main.buyProduct(sku);
    }

    private void initPrices() {
        // If either SKU has no details yet, the billing client is initialised and the prices are
        // set on success. On error the price views keep whatever the layout gave them.
        if(main.productDetailsMap.get("com.elvaren.month") == null || main.productDetailsMap.get("com.elvaren.year") == null) {
            main.initBillingClient(new BillingActivity.ConnectionCallback() {
                @Override
                public void onSuccess() {
                    setPriceTexts();
                }

                @Override
                public void onError() {

                }
            });
        } else {
            setPriceTexts();
        }
    }

    /**
     * Takes the formatted price of the first pricing phase of the first offer for each SKU. This
     * needs both SKUs in the map, each with at least one offer and one phase.
     */
    private void setPriceTexts() {
        ((TextView) findViewById(R.id.monthPrice)).setText(main.productDetailsMap.get("com.elvaren.month")
                .getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
        ((TextView) findViewById(R.id.yearPrice)).setText(main.productDetailsMap.get("com.elvaren.year")
                .getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
    }

    /**
     * Inflates the four page layouts without a parent, since the pager attaches them. Each page's
     * tag holds its index, which the page transformer reads back to find its title and text.
     */
    private ArrayList<View> getInfoPages() {
        ArrayList<View> pages = new ArrayList<>();

        icons = new ArrayList<>();
        titles = new ArrayList<>();
        texts = new ArrayList<>();

        View infoPage1 = LayoutInflater.from(main).inflate(R.layout.sub_info_1, null);
        this.icons.add(infoPage1.findViewById(R.id.icon));
        this.titles.add(infoPage1.findViewById(R.id.title));
        this.texts.add(infoPage1.findViewById(R.id.text));
        infoPage1.setTag(0);

        View infoPage2 = LayoutInflater.from(main).inflate(R.layout.sub_info_2, null);
        this.icons.add(infoPage2.findViewById(R.id.icon));
        this.titles.add(infoPage2.findViewById(R.id.title));
        this.texts.add(infoPage2.findViewById(R.id.text));
        infoPage2.setTag(1);

        View infoPage3 = LayoutInflater.from(main).inflate(R.layout.sub_info_3, null);
        this.icons.add(infoPage3.findViewById(R.id.icon));
        this.titles.add(infoPage3.findViewById(R.id.title));
        this.texts.add(infoPage3.findViewById(R.id.text));
        infoPage3.setTag(2);

        View infoPage4 = LayoutInflater.from(main).inflate(R.layout.sub_info_4, null);
        this.icons.add(infoPage4.findViewById(R.id.icon));
        this.titles.add(infoPage4.findViewById(R.id.title));
        this.texts.add(infoPage4.findViewById(R.id.text));
        infoPage4.setTag(3);

        pages.add(infoPage1);
        pages.add(infoPage2);
        pages.add(infoPage3);
        pages.add(infoPage4);

        return pages;
    }

    /**
     * Pulses the benefit view: up to 1.1 scale over 200 ms, then, after the down animators' 200 ms
     * start delay, back to 1.0 over 200 ms. That makes one cycle about 600 ms.
     */
    private void initBenefit() {
        final View benefit = findViewById(R.id.benefit);

        final ObjectAnimator upX = ObjectAnimator.ofFloat(benefit, "scaleX", 1.1f).setDuration(200);
        final ObjectAnimator upY = ObjectAnimator.ofFloat(benefit, "scaleY", 1.1f).setDuration(200);
        final ObjectAnimator downX = ObjectAnimator.ofFloat(benefit, "scaleX", 1f).setDuration(200);
        downX.setStartDelay(200);
        final ObjectAnimator downY = ObjectAnimator.ofFloat(benefit, "scaleY", 1f).setDuration(200);
        downY.setStartDelay(200);

        final AnimatorSet scaleUp = new AnimatorSet();
        scaleUp.play(upX).with(upY);

        final AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.play(downX).with(downY);

        // Pulse while shown: each set starts the other when it ends
        scaleUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // The loop stops once the dialog is no longer showing, so each set starts the
                // other only while isShowing() is true.
                if (isShowing()) scaleDown.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        scaleDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isShowing()) scaleUp.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        // Started from the constructor, before show().
        scaleUp.start();
    }

    private void toggleInfo() {
        if(infoLayout.getVisibility() == View.VISIBLE) {
            hideInfo();
        } else {
            showInfo();
        }
    }

    private void showInfo() {
        // Moves the panel up until its bottom edge sits 60 dp below its parent's top. Example: top
        // 400 px and height 600 px give a bottom of 1000. At 3x density, 60 dp is 180 px, so dy is
        // 820 and the bottom ends at 180.
        int dy = buyProLayout.getHeight() + buyProLayout.getTop() - ShareApp.dp2px(main, 60);
        buyProLayout.animate().translationY(-dy).setDuration(500).setInterpolator(new AnticipateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // The pager appears only after the panel has finished moving away. It starts one
                // screen width to the right and slides in, and the link text switches to the back
                // label.
                infoLayout.setVisibility(View.VISIBLE);
                info.setText(R.string.subscription_dialog_back);

                int width = main.getResources().getDisplayMetrics().widthPixels;

                infoLayout.setTranslationX(width);
                // A view's property animator keeps its listener between animate() calls. Clearing
                // it stops earlier listeners from firing again at the end of this slide.
                infoLayout.animate().translationX(0).setDuration(300).setInterpolator(new DecelerateInterpolator()).setListener(null).start();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Page 0 is revealed here because the page listener does not fire for the
                        // page already shown. The 500 ms delay lets the 300 ms slide-in finish
                        // first.
                        icons.get(0).animate().scaleX(1).scaleY(1).setDuration(300).setInterpolator(new OvershootInterpolator()).start();
                    }
                }, 500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        }).start();
    }

    private void hideInfo() {
        int width = main.getResources().getDisplayMetrics().widthPixels;

        // The start delay is reset to 0 and a new listener replaces any kept by the pager's shared
        // animator.
        infoLayout.animate().translationX(width).setDuration(300).setStartDelay(0).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                infoLayout.setVisibility(View.GONE);
                info.setText(R.string.subscription_dialog_details);

                // Cancels any panel animation still running, then returns the panel to its resting
                // place. setListener(null) is required: without it, showInfo's listener would fire
                // again at the end and reopen the pager.
                buyProLayout.animate().cancel();
                buyProLayout.animate().translationY(0).setDuration(500).setInterpolator(new OvershootInterpolator()).setListener(null).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        }).start();
    }

    @Override
    public void show() {
        // The entrance animation runs only after the dialog window is shown.
        super.show();
        animateShow();
    }

    private void animateShow() {
        final View layout = findViewById(R.id.buyProLayout);
        long duration = 300;
        // Posting delays the animation until the view is attached and laid out. It then grows to
        // full scale and opacity, becoming visible as it starts.
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate().setDuration(duration).scaleY(1).scaleX(1).alpha(1).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        layout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {}

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                }).start();
            }
        });
    }

    private void animateDismiss() {
        final View layout = findViewById(R.id.buyProLayout);
        long duration = 300;
        layout.post(new Runnable() {
            @Override
            public void run() {
                // Shrinks the panel to half size while fading it out, and closes the dialog only
                // when that animation ends.
                layout.animate().setDuration(duration).scaleX(0.5f).scaleY(0.5f).alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        superDismiss();
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                }).start();
            }
        });
    }

    /**
     * Calls Dialog's own dismiss, bypassing the override so the exit animation does not loop. Any
     * exception it throws is dropped.
     */
    private void superDismiss() {
        try {
            super.dismiss();
        } catch (Exception ex) {
        }
    }

    @Override
    public void dismiss() {
        // Every close path comes here. With the pager open, the first dismiss only hides the info,
        // and a second one animates out and closes.
        if(infoLayout.getVisibility() == View.VISIBLE) {
            hideInfo();
        } else {
            animateDismiss();
        }
    }

    public void show(String message) {
        super.show();
        animateShow();
    }

    private void initControls() {

    }

    /**
     * Records a BuyProClick event tagged with dialog version 1 and the chosen SKU.
     */
    private void logBuyProEvent(String sku) {
        Bundle params = new Bundle();
        params.putInt("DialogVersion", 1);
        params.putString("sku", sku);
        ShareApp.logEvent(main, "BuyProClick", params);
    }
}
