/*
 * RecyclerView holder for a trends block with two parallel lists, world and local, each with its
 * own container, list and loader view, plus two tab layouts. It only resolves the views by id;
 * this class does not switch tabs, fill the lists or toggle the loaders.
 */
package com.elvaren.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.elvaren.R;

public class TrendsViewHolder extends RecyclerView.ViewHolder {
    public TabLayout tabs2, tabsSingle;
    public View worldTrendsListContainer, localTrendsListContainer;
    public RecyclerView worldTrendsList, localTrendsList;
    public View worldLoader, localLoader;

    public TrendsViewHolder(final View parent) {
        super(parent);
        // tabs2 holds the view with id tabs.
        tabs2 = parent.findViewById(R.id.tabs);
        tabsSingle = parent.findViewById(R.id.tabsSingle);
        worldTrendsListContainer = parent.findViewById(R.id.worldTrendsListContainer);
        localTrendsListContainer = parent.findViewById(R.id.localTrendsListContainer);
        worldTrendsList = parent.findViewById(R.id.worldTrendsList);
        localTrendsList = parent.findViewById(R.id.localTrendsList);
        worldLoader = parent.findViewById(R.id.worldLoader);
        localLoader = parent.findViewById(R.id.localLoader);
    }

    public static TrendsViewHolder newInstance(View parent) {
        return new TrendsViewHolder(parent);
    }
}
