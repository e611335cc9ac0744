/*
 * Shows a translucent full-screen dialog where the user picks a sticker image from three tabbed
 * grids and a corner to place it in, then reports both through SelectedListener. The constructor
 * loads the layout, wires the five position buttons and builds the pager pages, whose adapters
 * receive the current path. Each way of closing goes through the overridden dismiss(): a position
 * click with a sticker set, a sticker pick, or a tap on the root layout. It notifies the listener
 * at once and closes the window after a 300 ms shrink-and-fade. stickerPosition and path are the
 * shared state every handler updates.
 */
package com.elvaren.view.stickers;

import android.animation.Animator;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.adapter.DynoStickersAdapter;
import com.elvaren.adapter.GhostStickersAdapter;
import com.elvaren.adapter.MemesStickersAdapter;
import com.elvaren.adapter.SimplePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class StickersDialog extends Dialog {

    /**
     * Activity that hosts the dialog; used for its resources and as the inflater context.
     */
    private MainActivity main;
    private View layout;
    private Button noSticker, leftTopSticker, rightTopSticker, rightBottomSticker, leftBottomSticker;
    private SelectedListener listener;
    /**
     * Position reported to the listener; the constructor always overwrites this default.
     */
    private StickerPosition stickerPosition = StickerPosition.NO;
    /**
     * Chosen sticker path; an empty string means no sticker yet, which keeps the dialog open when
     * a position button is clicked.
     */
    private String path = "";

    public StickersDialog(MainActivity main, StickerPosition stickerPosition, String stickerPath) {
        super(main, android.R.style.Theme_Translucent_NoTitleBar);
        this.main = main;
        // The content view must be set before initControls, since every findViewById there looks
        // up views in this layout.
        setContentView(R.layout.stickers_dialog);
        // Without a chosen position, the sticker defaults to the bottom right corner
        this.stickerPosition = stickerPosition == StickerPosition.NO ? StickerPosition.RIGHT_BOTTOM : stickerPosition;
        // path must be set before initControls, because each sticker adapter is built with its
        // value at that moment.
        path = stickerPath;
        initControls();
    }

    /**
     * Returns this so the call can be chained onto the constructor; without a listener, closing
     * the dialog reports nothing.
     */
    public StickersDialog setSelectedListener(SelectedListener listener) {
        this.listener = listener;
        return this;
    }

    private void initControls() {
        // Tapping the root view closes the dialog through the animated dismiss, which still
        // reports the current position and path.
        layout = findViewById(R.id.layout);
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
        initButtons();
        initViewPagerAndTabs();
    }

    private void initButtons() {
        // Each position button clears the others, marks itself and stores its position, then
        // closes only if a path is already set; with an empty path the user stays to pick a
        // sticker, and that pick closes the dialog with the stored position.
        noSticker = (Button) findViewById(R.id.no_sticker);
        noSticker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearSelection();
                noSticker.setSelected(true);
                stickerPosition = StickerPosition.NO;
                if(!TextUtils.isEmpty(path)) {
                    dismiss();
                }
            }
        });
        leftTopSticker = (Button) findViewById(R.id.left_top_sticker);
        leftTopSticker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearSelection();
                leftTopSticker.setSelected(true);
                stickerPosition = StickerPosition.LEFT_TOP;
                if(!TextUtils.isEmpty(path)) {
                    dismiss();
                }
            }
        });
        rightTopSticker = (Button) findViewById(R.id.right_top_sticker);
        rightTopSticker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearSelection();
                rightTopSticker.setSelected(true);
                stickerPosition = StickerPosition.RIGHT_TOP;
                if(!TextUtils.isEmpty(path)) {
                    dismiss();
                }
            }
        });
        rightBottomSticker = (Button) findViewById(R.id.right_bottom_sticker);
        rightBottomSticker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearSelection();
                rightBottomSticker.setSelected(true);
                stickerPosition = StickerPosition.RIGHT_BOTTOM;
                if(!TextUtils.isEmpty(path)) {
                    dismiss();
                }
            }
        });
        leftBottomSticker = (Button) findViewById(R.id.left_bottom_sticker);
        leftBottomSticker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearSelection();
                leftBottomSticker.setSelected(true);
                stickerPosition = StickerPosition.LEFT_BOTTOM;
                if(!TextUtils.isEmpty(path)) {
                    dismiss();
                }
            }
        });
        // Highlights the button for the starting position; since the constructor maps NO to
        // RIGHT_BOTTOM, a dialog opened with NO shows the bottom right button selected.
        clearSelection();
        if (stickerPosition == StickerPosition.NO)
            noSticker.setSelected(true);
        if (stickerPosition == StickerPosition.LEFT_TOP)
            leftTopSticker.setSelected(true);
        if (stickerPosition == StickerPosition.RIGHT_TOP)
            rightTopSticker.setSelected(true);
        if (stickerPosition == StickerPosition.RIGHT_BOTTOM)
            rightBottomSticker.setSelected(true);
        if (stickerPosition == StickerPosition.LEFT_BOTTOM)
            leftBottomSticker.setSelected(true);
    }

    /**
     * Unmarks all five buttons so that only one is marked after each click.
     */
    private void clearSelection() {
        noSticker.setSelected(false);
        leftTopSticker.setSelected(false);
        rightTopSticker.setSelected(false);
        rightBottomSticker.setSelected(false);
        leftBottomSticker.setSelected(false);
    }

    /**
     * Pages 0, 1 and 2 follow the order in which generateViews adds the dyno, ghost and memes
     * grids, so pager colour, tab icon and grid colour line up; for example, swiping to page 1
     * turns the pager blue like the ghost grid.
     */
    private void initViewPagerAndTabs() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setBackgroundColor(main.getResources().getColor(R.color.ShareWhiteGreen));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageSelected(int position) {
                if (position == 0)
                    viewPager.setBackgroundColor(main.getResources().getColor(R.color.ShareWhiteGreen));
                else if (position == 1)
                    viewPager.setBackgroundColor(main.getResources().getColor(R.color.ShareWhiteBlue));
                else if (position == 2)
                    viewPager.setBackgroundColor(main.getResources().getColor(R.color.ShareSuperLightGray));
            }

            public void onPageScrollStateChanged(int state) {

            }
        });
        SimplePagerAdapter pagerAdapter = new SimplePagerAdapter(generateViews());
        pagerAdapter.setPageWidth(1f);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per pager page, so getTabAt(0) to getTabAt(2) rely on
        // generateViews returning three views.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.dyno);
        tabLayout.getTabAt(1).setIcon(R.drawable.ghost);
        tabLayout.getTabAt(2).setIcon(R.drawable.memes);
    }

    /**
     * Builds three two-column sticker grids; each adapter gets the current path and, on a pick,
     * stores the new path and closes the dialog, which reports it with the stickerPosition already
     * stored.
     */
    private List<View> generateViews() {
        List<View> views = new ArrayList<>();
        // The page layout is inflated anew for each grid, so every tab gets its own RecyclerView.
        RecyclerView dyno = (RecyclerView) LayoutInflater.from(main).inflate(R.layout.stickers_page, null).findViewById(R.id.recyclerView);
        dyno.setBackgroundColor(main.getResources().getColor(R.color.ShareWhiteGreen));
        dyno.setLayoutManager(new GridLayoutManager(getContext(), 2));
        dyno.setAdapter(new DynoStickersAdapter(getContext(), path).setSelectedListener(new DynoStickersAdapter.SelectedListener() {
            public void onSelected(String pathString) {
                path = pathString;
                dismiss();
            }
        }));
        RecyclerView ghost = (RecyclerView) LayoutInflater.from(main).inflate(R.layout.stickers_page, null).findViewById(R.id.recyclerView);
        ghost.setBackgroundColor(main.getResources().getColor(R.color.ShareWhiteBlue));
        ghost.setLayoutManager(new GridLayoutManager(getContext(), 2));
        ghost.setAdapter(new GhostStickersAdapter(getContext(), path).setSelectedListener(new GhostStickersAdapter.SelectedListener() {
            public void onSelected(String pathString) {
                path = pathString;
                dismiss();
            }
        }));
        RecyclerView memes = (RecyclerView) LayoutInflater.from(main).inflate(R.layout.stickers_page, null).findViewById(R.id.recyclerView);
        memes.setBackgroundColor(main.getResources().getColor(R.color.ShareSuperLightGray));
        memes.setLayoutManager(new GridLayoutManager(getContext(), 2));
        memes.setAdapter(new MemesStickersAdapter(getContext(), path).setSelectedListener(new MemesStickersAdapter.SelectedListener() {
            public void onSelected(String pathString) {
                path = pathString;
                dismiss();
            }
        }));
        views.add(dyno);
        views.add(ghost);
        views.add(memes);
        return views;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The panel animation is started only after the dialog window has been shown.
     */
    @Override
    public void show() {
        super.show();
        animateShow();
    }

    /**
     * post defers the animation until the panel's message queue runs after show(); the panel grows
     * to full scale and opacity over 300 ms and is made visible when the animation starts.
     */
    private void animateShow() {
        final View panel = findViewById(R.id.buyProLayout);
        panel.post(new Runnable() {
            public void run() {
                panel.animate().setDuration(300).scaleY(1).scaleX(1).alpha(1).setListener(new Animator.AnimatorListener() {
                    public void onAnimationStart(Animator animator) {
                        panel.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationEnd(Animator animator) {

                    }

                    public void onAnimationCancel(Animator animator) {

                    }

                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        });
    }

    /**
     * Shrinks the panel to half size while fading it out over 300 ms; the window itself closes
     * only in onAnimationEnd.
     */
    private void animateDismiss() {
        final View panel = findViewById(R.id.buyProLayout);
        panel.post(new Runnable() {
            public void run() {
                panel.animate().setDuration(300).scaleX(.5f).scaleY(.5f).alpha(0).setListener(new Animator.AnimatorListener() {
                    public void onAnimationStart(Animator animator) {

                    }

                    public void onAnimationEnd(Animator animator) {
                        superDismiss();
                    }

                    public void onAnimationCancel(Animator animator) {

                    }

                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        });
        // The listener runs right away, before the animation ends, with the position and path
        // stored when dismiss was called.
        if (listener != null)
            listener.onSelected(stickerPosition, path);
    }

    // Closes the dialog for real once the dismiss animation has finished
    private void superDismiss() {
        super.dismiss();
    }

    /**
     * Routes each close through the animation and the listener instead of closing the window
     * immediately.
     */
    @Override
    public void dismiss() {
        animateDismiss();
    }

    /**
     * Receives the final corner and sticker path; path is empty when no sticker was chosen.
     */
    public interface SelectedListener {
        void onSelected(StickerPosition stickerPosition, String path);
    }

}
