/*
 * Shows the offers screen with a toolbar and a button that opens BecomeProDialog for users who
 * have not purchased. The view is cached and reused, while the offer section is set up again on
 * every onCreateView and the toolbar on every onResume.
 */
package com.elvaren.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.elvaren.R;
import com.elvaren.app.ShareApp;
import com.elvaren.view.BecomeProDialog;

public class MarketFragment extends ShareFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.market_fragment, container, false);

            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            // Sets the dim amount on the host activity's window, so it applies beyond this
            // fragment, and nothing here restores the old value.
            layoutParams.dimAmount = 0.0f;
            getActivity().getWindow().setAttributes(layoutParams);
        } else {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        }
        // Runs on reuse as well, so the offer section follows the current purchase state each
        // time; running it again only reapplies the same text and listener.
        init();
        return view;
    }

    private void init() {
        // When purchased, the whole offer layout is hidden and the button is left unconfigured.
        if (ShareApp.purchased) {
            view.findViewById(R.id.becomeProLayout).setVisibility(View.GONE);
        } else {
            ((Button) view.findViewById(R.id.offer1button))
                    .setText(R.string.offer1_button_sub);
            view.findViewById(R.id.offer1button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new BecomeProDialog(getMain()).show();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume, so the title, colour, back icon and listener are applied again each
        // time the fragment comes back to the foreground.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.our_best_deals);
        toolbar.setTitleTextColor(Color.WHITE);
        Drawable backIcon = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        // SRC_ATOP paints only the icon's opaque pixels white, so it keeps its shape.
        backIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow uses the activity's normal back handling instead of managing
                // fragments itself.
                getMain().onBackPressed();
            }
        });
    }
}
