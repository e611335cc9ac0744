/*
 * Shows a feed of posts in a swipe-to-refresh list, with an optional ad card and an empty-state
 * placeholder. Loading is a chain: saved users are loaded first, then a FeedLoader fetches posts
 * for all of them, and the result is posted to the main thread, where the placeholder, the adapter
 * and the refresh spinner are updated together. The view is cached in the inherited field, so
 * setup, ad loading and the first feed load happen once; each later pull to refresh reruns only
 * the feed load. An ad is requested only while ShareApp.purchased is false, and that flag is
 * checked again when the ad arrives.
 */
package com.elvaren.fragment;

import android.os.Bundle;
import android.os.Handler;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.elvaren.R;
import com.elvaren.adapter.FeedAdapter;
import com.elvaren.app.ShareApp;
import com.elvaren.util.FeedLoader;
import com.elvaren.util.Post;
import com.elvaren.util.UserSaver;

import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends ShareFragment {

    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    private List<Post> posts = new ArrayList<>();
    private SwipeRefreshLayout refresh;
    private NativeAd nativeAd;
    private Handler mHandler;
    private View empty;
    private NativeExpressAdView admob;

    boolean wasPaused = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new Handler is made on every onCreateView; it binds to the calling thread's looper,
        // the main thread here, and loadFeed posts its UI work through it.
        mHandler = new Handler();

        if (view == null) {
            view = inflater.inflate(R.layout.feed_fragment, container, false);

            initControls();

            loadData();
        } else {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    private void initControls() {
        empty = view.findViewById(R.id.empty);

        setupRecyclerView();

        setupRefresh();
    }

    private void setupRefresh() {
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeed();
            }
        });
    }

    private void loadData() {
        loadAds();
        loadFeed();
    }

    private void loadFeed() {
        // Turning the spinner on goes through the main-thread queue, so it runs after whatever
        // that thread is doing now; on a pull to refresh the spinner is already showing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });
        // Each load uses a fresh UserSaver, and its callback has to be set before load() is called
        // below, or the loaded users would never start the feed request.
        final UserSaver userSaver = new UserSaver(getMain());
        userSaver.setUsersCallback(new UserSaver.UsersCallback() {
            @Override
            public void onUsersLoaded() {
                new FeedLoader(getMain(), userSaver.getAllUsers()).setCallback(new FeedLoader.LoadCallback() {
                    @Override
                    public void onLoaded(final List<Post> posts) {
                        // If getMain() returns null when the posts arrive, the result is dropped
                        // without touching any views.
                        if (getMain() == null) return;
                        getMain().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Even on the UI thread the update is posted again through
                                // mHandler, so it runs as a later message rather than inline.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty result shows the placeholder; any posts hide it
                                        // again, so a refresh that finds posts clears an earlier
                                        // empty state.
                                        if (posts.size() == 0) empty.setVisibility(View.VISIBLE);
                                        else empty.setVisibility(View.GONE);
                                        adapter.setFeedEntities(posts);
                                        // The spinner is switched off only if it is showing, and
                                        // it stays on if the chain never reaches this point.
                                        if (refresh.isRefreshing()) refresh.setRefreshing(false);
                                    }
                                });
                            }
                        });
                    }
                }).load();
            }
        });
        userSaver.load();
    }

    protected void loadAds() {
        // Purchase state is read again in onAdLoaded, so a purchase made while the request is
        // pending keeps the ad out of the feed.
        if (!ShareApp.purchased) {
            loadAdmob();
        }
    }

    private void loadAdmob() {
        final View adView = LayoutInflater
                .from(getContext())
                .inflate(R.layout.admob_layout, null, false);

        // The ad width is the screen width in pixels minus ShareApp.dp2px of 16, converted back
        // with ShareApp.px2dp, because AdSize takes its width in dp; the height is fixed at 300.
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        screenWidth -= ShareApp.dp2px(getContext(), 16);
        int sizeWidth = ShareApp.px2dp(getContext(), screenWidth);
        admob = new NativeExpressAdView(getContext());
        admob.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        admob.setAdSize(new AdSize(sizeWidth, 300));
        admob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (!ShareApp.purchased) {
                    // The whole inflated card, not the bare ad view, goes to the adapter, and only
                    // after a successful load; a failed load leaves the feed without an ad.
                    adapter.setAd(adView);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });
        ((CardView) adView.findViewById(R.id.card)).addView(admob);
        AdRequest request = new AdRequest.Builder().build();
        admob.loadAd(request);
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with the fragment's empty posts list; later feeds reach it through
        // setFeedEntities, not by filling this list.
        adapter = new FeedAdapter(null, posts, getMain(), false);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        wasPaused = true;
        super.onPause();
    }
}
