/*
 * A LinearLayout that fills itself from the campaign_product_view layout, with the three standard
 * view constructors so it can be built in code or from XML.
 */
package com.elvaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.elvaren.R;

public class CampaignProductView extends LinearLayout {

    public CampaignProductView(Context context) {
        super(context);
        init();
    }

    public CampaignProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attrs fills init's varargs array, but init never reads it, so all three constructors
        // inflate the same layout.
        init(attrs);
    }

    public CampaignProductView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Varargs lets the one-argument constructor call init() with an empty array.
     */
    private void init(AttributeSet... attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the inflated views are added as children of this LinearLayout.
        inflater.inflate(R.layout.campaign_product_view, this, true);

    }
}
