/*
 * Shows an explore feed whose first row is a horizontal strip of top posts and whose second row
 * holds world and local trend lists under tabs, with a loader for each. Data arrives through
 * setTopEntities, setWorldTrends and setLocalTrends, which copy it into this adapter's lists and
 * set a loaded flag. Each setter then updates the nested holder and adapter only if that row has
 * already been created. Otherwise onBindViewHolder hands the stored data and loader state over
 * when the row is bound. The adapter keeps one reference to the latest holder of each row type,
 * and every helper works through those fields.
 */
package com.elvaren.view.explorerecyclerview;

import android.animation.Animator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.adapter.TopAdapter;
import com.elvaren.adapter.TrendsAdapter;
import com.elvaren.dto.Trend;
import com.elvaren.holder.HomeViewHolder;
import com.elvaren.holder.TopViewHolder;
import com.elvaren.holder.TrendsViewHolder;
import com.elvaren.util.Post;

import java.util.ArrayList;
import java.util.List;

public class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The same list object is handed to each TopAdapter, and setTopEntities refills it in place
     * rather than replacing it, so the top strip sees the new posts after its notify.
     */
    private List<Post> topPosts = new ArrayList<>();
    private List<Trend> worldTrends = new ArrayList<>();
    private List<Trend> localTrends = new ArrayList<>();

    /**
     * The loaded flags are separate from list emptiness, so an empty result still counts as
     * arrived and hides the loader.
     */
    private boolean topLoaded = false;
    private boolean worldTrendsLoaded = false;
    private boolean localTrendsLoaded = false;

    /**
     * Picks the two-tab bar over the single tab, and on its own makes getItemCount include the
     * trends row.
     */
    private boolean localTrendsEnable = false;

    private MainActivity main;

    /**
     * Values returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; anything else falls through to the home layout.
     */
    public static final int TYPE_SPONSORED = 1;
    public static final int TYPE_LATER = 2;
    public static final int TYPE_TOP = 3;
    public static final int TYPE_TRENDING = 4;

    public ExploreAdapter(MainActivity main) {
        this.main = main;
    }

    /**
     * Applies the tab choice at once if the trends holder exists, then rebinds so the row count
     * and bound holders follow the new flag.
     */
    public void setLocalTrendsEnable(boolean localTrendsEnable) {
        this.localTrendsEnable = localTrendsEnable;

        setupTabs();
        notifyDataSetChanged();
    }

    /**
     * Only the nested TopAdapter is notified, not this adapter, because the top row is always
     * present at position 0.
     */
    public void setTopEntities(List<Post> posts){
        topPosts.clear();
        topPosts.addAll(posts);

        topLoaded = true;
        checkTopLoaded();
        if(topAdapter!=null) topAdapter.notifyDataSetChanged();
    }

    /**
     * notifyDataSetChanged runs first because setting the flag can raise getItemCount from 1 to 2;
     * if the trends row does not exist yet, the two calls after it do nothing and the later bind
     * delivers worldTrends.
     */
    public void setWorldTrends(List<Trend> trends){
        worldTrends.clear();
        worldTrends.addAll(trends);

        worldTrendsLoaded = true;
        notifyDataSetChanged();
        checkWorldTrendsLoaded();
        if(worldTrendsAdapter!=null) worldTrendsAdapter.setTrends(trends);
    }

    /**
     * No notifyDataSetChanged here, so local trends reach the screen through an existing holder
     * and adapter, or at the next bind of the trends row.
     */
    public void setLocalTrends(List<Trend> trends){
        localTrends.clear();
        localTrends.addAll(trends);

        localTrendsLoaded = true;

        checkLocalTrendsLoaded();
        if(localTrendsAdapter !=null) localTrendsAdapter.setTrends(trends);
    }

    /**
     * Sets the loader from the flag in both directions and does nothing before the trends holder
     * exists; the local and top checks below follow the same pattern.
     */
    private void checkWorldTrendsLoaded(){
        if(trendsViewHolder!=null&&worldTrendsLoaded){
            trendsViewHolder.worldLoader.setVisibility(View.GONE);
        }
        if(trendsViewHolder!=null&&!worldTrendsLoaded){
            trendsViewHolder.worldLoader.setVisibility(View.VISIBLE);
        }
    }

    private void checkLocalTrendsLoaded(){
        if(trendsViewHolder!=null&&localTrendsLoaded){
            trendsViewHolder.localLoader.setVisibility(View.GONE);
        }
        if(trendsViewHolder!=null&&!localTrendsLoaded){
            trendsViewHolder.localLoader.setVisibility(View.VISIBLE);
        }
    }

    private void checkTopLoaded(){
        if(topViewHolder!=null&&topLoaded){
            topViewHolder.loader.setVisibility(View.GONE);
        }
        if(topViewHolder!=null&&!topLoaded){
            topViewHolder.loader.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each creation overwrites the stored holder and its nested adapters, so the setters and
        // helpers only ever reach the most recently created row of each type.
        switch (viewType) {
            case TYPE_TOP:
                View topItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_item, parent, false);
                topAdapter = new TopAdapter(topPosts, main);
                topViewHolder = TopViewHolder.newInstance(topItem);
                setupTopHolder(topViewHolder);
                return topViewHolder;
            case TYPE_TRENDING:
                View trendingItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.trends_item_empty, parent, false);
                trendsViewHolder = TrendsViewHolder.newInstance(trendingItem);
                // Both trend adapters start empty; onBindViewHolder fills them from worldTrends
                // and localTrends.
                worldTrendsAdapter = new TrendsAdapter(main);
                localTrendsAdapter = new TrendsAdapter(main);
                setupTrendsHolder(trendsViewHolder);
                return trendsViewHolder;
        }
        // Any other view type, including 0 from super.getItemViewType, gets the plain home row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item, parent, false);
        return HomeViewHolder.newInstance(view);
    }

    /**
     * Needs both tab views; when either is null the tab bars keep whatever visibility they already
     * have.
     */
    private void setupTabs(){
        if(trendsViewHolder!=null&&trendsViewHolder.tabsSingle!=null&&trendsViewHolder.tabs2!=null){
            if(localTrendsEnable){
                trendsViewHolder.tabs2.setVisibility(View.VISIBLE);
                trendsViewHolder.tabsSingle.setVisibility(View.GONE);
            } else {
                trendsViewHolder.tabs2.setVisibility(View.GONE);
                trendsViewHolder.tabsSingle.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_TRENDING:
                // Trends that arrived before this holder existed are handed on now.
                setupTabs();
                checkWorldTrendsLoaded();
                checkLocalTrendsLoaded();
                // Relies on onCreateViewHolder having built both trend adapters for this view type
                // before the first bind.
                worldTrendsAdapter.setTrends(worldTrends);
                localTrendsAdapter.setTrends(localTrends);
                break;
            case TYPE_TOP:
                checkTopLoaded();
                break;
            default:
                HomeViewHolder homeViewHolder = (HomeViewHolder) holder;
                homeViewHolder.setItemText("text");
        }
    }

    /**
     * Null until onCreateViewHolder makes a TYPE_TOP row; the helpers check for null before use.
     */
    private TopViewHolder topViewHolder;

    private TopAdapter topAdapter;

    private void setupTopHolder(TopViewHolder viewHolder){
        // A horizontal manager makes the top posts scroll sideways inside this vertical list row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(main, RecyclerView.HORIZONTAL, false);
        viewHolder.recyclerView.setLayoutManager(linearLayoutManager);
        viewHolder.recyclerView.setAdapter(topAdapter);
    }

    private TrendsViewHolder trendsViewHolder;

    private TrendsAdapter worldTrendsAdapter;
    private TrendsAdapter localTrendsAdapter;

    /**
     * Must run after trendsViewHolder is assigned, because the tab listener below is attached
     * through that field and not through the parameter.
     */
    private void setupTrendsHolder(TrendsViewHolder viewHolder){

        LinearLayoutManager linearLayoutManagerWorld = new LinearLayoutManager(main, RecyclerView.HORIZONTAL, false);
        LinearLayoutManager linearLayoutManagerLocal = new LinearLayoutManager(main, RecyclerView.HORIZONTAL, false);

        viewHolder.worldTrendsList.setLayoutManager(linearLayoutManagerWorld);
        viewHolder.worldTrendsList.setAdapter(worldTrendsAdapter);

        viewHolder.localTrendsList.setLayoutManager(linearLayoutManagerLocal);
        viewHolder.localTrendsList.setAdapter(localTrendsAdapter);

        trendsViewHolder.tabs2.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Tab 0 selects world trends and tab 1 local trends; any other position is
                // ignored.
                if (tab.getPosition()==0) {
                    showWorld();
                }
                if (tab.getPosition()==1) {
                    showLocal();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Cross-fades world out and local in. World fades to 0 over 150 ms with no delay, then local
     * fades to 1 after a 150 ms delay, so the two run one after the other over 300 ms.
     * View.animate() reuses one animator per view, so its delay and listener carry over between
     * calls, and each is set again here.
     */
    private void showLocal(){
        trendsViewHolder.worldTrendsListContainer.animate()
                .setDuration(150)
                .alpha(0f)
                .setStartDelay(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE after the fade, so the hidden list takes no space and gets no
                        // touches.
                        trendsViewHolder.worldTrendsListContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();

        trendsViewHolder.localTrendsListContainer.animate()
                .setDuration(150)
                .alpha(1f)
                .setStartDelay(150)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Made VISIBLE when the delayed fade begins so the alpha change can be
                        // seen; until then the world list is still fading out.
                        trendsViewHolder.localTrendsListContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    /**
     * Mirror of showLocal: local fades out first, then world fades in after the same 150 ms delay.
     */
    private void showWorld(){
        trendsViewHolder.worldTrendsListContainer.animate()
                .setDuration(150)
                .alpha(1f)
                .setStartDelay(150)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        trendsViewHolder.worldTrendsListContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();

        trendsViewHolder.localTrendsListContainer.animate()
                .setDuration(150)
                .alpha(0f)
                .setStartDelay(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        trendsViewHolder.localTrendsListContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gives TYPE_TOP (3) and position 1 gives TYPE_TRENDING (4). Because
        // getItemCount returns at most 2, no other position is requested.
        return position==0?TYPE_TOP:position==1?TYPE_TRENDING:(position>1&&position<7)?TYPE_TRENDING:super.getItemViewType(position);
    }

    /**
     * Either flag is enough: with localTrendsEnable set and no world trends yet, the trends row
     * shows with its loaders visible.
     */
    @Override
    public int getItemCount() {
        // With a count of 1, only position 0, the top row, is created; the trends row follows once
        // trends are handed in (ExploreFragment; Home hands in none).
        return worldTrendsLoaded || localTrendsEnable ? 2 : 1;
    }

}
