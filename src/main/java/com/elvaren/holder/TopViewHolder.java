/*
 * RecyclerView holder for a header that hosts a top list and fades its lights, stars and icon as
 * that list scrolls sideways. A scroll listener sums the horizontal offsets and maps them to a
 * factor from 1 down to 0, which it passes to setIconVisibility.
 */
package com.elvaren.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;

public class TopViewHolder extends RecyclerView.ViewHolder {
    public RecyclerView recyclerView;
    public View lights, stars, icon;
    public View loader;

    public TopViewHolder(final View parent) {
        super(parent);
        recyclerView = parent.findViewById(R.id.topList);
        lights = parent.findViewById(R.id.lights);
        stars = parent.findViewById(R.id.stars);
        icon = parent.findViewById(R.id.icon);
        loader = parent.findViewById(R.id.loader);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Half the screen width in pixels, the distance over which the factor falls from 1 to
            // 0.
            private int width = parent.getResources().getDisplayMetrics().widthPixels / 2;
            private int scroll = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scroll += dx;
                if (dx <= width)
                    setIconVisibility(Math.max(0, 1 - 1f * scroll / width));
            }
        });
    }

    /**
     * With p at 0.5, all three alphas are 0.5, the stars scale to 0.55 and the icon to 0.75; at p
     * 0 they shrink to 0.1 and 0.5.
     */
    public void setIconVisibility(float p) {
        lights.setAlpha(p);

        float starsScale = 0.1f + 0.9f * p;
        float iconScale = 0.50f + 0.50f * p;

        stars.setAlpha(p);
        stars.setScaleX(starsScale);
        stars.setScaleY(starsScale);

        icon.setAlpha(p);
        icon.setScaleX(iconScale);
        icon.setScaleY(iconScale);
    }

    public static TopViewHolder newInstance(View parent) {
        return new TopViewHolder(parent);
    }
}
