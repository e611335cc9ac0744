/*
 * RecyclerView holder whose whole item view is the ad, kept as adView with no child lookups.
 */
package com.elvaren.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AdmobViewHolder extends RecyclerView.ViewHolder {

    public View adView;

    public AdmobViewHolder(final View parent) {
        super(parent);
        adView = parent;
    }

    public static AdmobViewHolder newInstance(View parent) {
        return new AdmobViewHolder(parent);
    }
}
