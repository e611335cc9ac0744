/*
 * Gives a ViewPager a fixed list of ready-made views, one page per list entry. The pager asks for
 * a page with instantiateItem, which attaches that view to the container, and drops it with
 * destroyItem, which detaches it again.
 */
package com.elvaren.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages the given views as they are; every page has the width set by setPageWidth (1 by default).
 */
public class SimplePagerAdapter extends PagerAdapter {
    private List<View> views;
    /**
     * This is the fraction of the pager's width that each page takes, so a value below 1 lets the
     * next page show at the edge.
     */
    private float pageWidth = 1f;

    public SimplePagerAdapter(List<View> views) {
        this.views = views;
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    @Override
    public float getPageWidth(int position) {
        return pageWidth;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The check is by identity because instantiateItem returns the view itself as the page's
        // key.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // A view can have only one parent, so destroyItem must have removed it before the pager
        // asks for the same page again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
