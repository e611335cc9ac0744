/*
 * Shows the links saved for later reposting as a two-column staggered grid, each link resolved to
 * a post. The links come from a JSON array stored under "saved_to_repost" in the "app_prefs"
 * preferences. getSavedPhotos compares them with savedPhotos and, from a background task, passes
 * only new links to searchLink. Each lookup adds a post, or an error post when it is canceled, to
 * feedEntities, which the adapter shares. Once that count reaches the size of savedPhotos, the
 * grid is refreshed on the UI thread and the spinner stops. Swipe-to-refresh and every resume
 * after a pause rerun the same load.
 */
package com.elvaren.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvaren.R;
import com.elvaren.adapter.LaterAdapter;
import com.elvaren.util.Post;
import com.elvaren.util.PostSearch;
import com.elvaren.view.TutorialView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The root view is kept in the inherited field, so a recreated view reuses it, and the lists below
 * survive along with it.
 */
public class SavedFragment extends ShareFragment {
    private LaterAdapter adapter;
    private RecyclerView recyclerView;
    private TutorialView tutorialView;
    private Handler mHandler;
    private SwipeRefreshLayout refresh;
    /**
     * Resolved posts in arrival order, one per looked-up link. The adapter receives this same list
     * object, so it is changed in place and never reassigned.
     */
    private List<Post> feedEntities = new ArrayList<>();
    /**
     * Every link already sent for lookup. This is the target count that checkFinished compares
     * feedEntities against.
     */
    private List<String> savedPhotos = new ArrayList<>();

    private int toLoad = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHandler = new Handler();

        // On the first call the layout is inflated and loaded once. Later calls detach the kept
        // view from its old parent, since a view can have only one parent, and return it without
        // reloading.
        if (view == null) {
            view = inflater.inflate(R.layout.saved_fragment, container, false);
            initControls();
            loadData();
        } else {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    private void initControls() {
        tutorialView = view.findViewById(R.id.tutorialView);
        setupRecyclerView();
        setupRefresh();
    }

    private void loadData() {
        // The spinner is turned on here unless a swipe already turned it on.
        if (!refresh.isRefreshing()) {
            refresh.setRefreshing(true);
        }

        try {
            getSavedPhotos();
        } catch (JSONException e) {
            Log.e("RepostLater", e.getMessage());
        }
    }

    /**
     * Adds exactly one entry to feedEntities whichever callback fires, so the finish count
     * includes both successful and failed lookups.
     */
    private void searchLink(final String url) {
        PostSearch.searchLink(getMain(), url, false, new PostSearch.LinkSearchCallback() {
            @Override
            public void onComplete(Post post) {
                post.url = url;
                feedEntities.add(post);

                checkFinished();
            }

            @Override
            public void onCanceled(String message) {
                // A failed lookup still gets a placeholder marked as an error, so it is counted
                // and the target can be reached.
                Post post = new Post();
                post.url = url;
                post.isError = true;

                feedEntities.add(post);

                checkFinished();
            }

            // Runs after each lookup and refreshes the view once feedEntities holds at least as
            // many entries as savedPhotos. For example, with three saved links, the third added
            // entry passes the check. The UI work is posted to the main thread and is skipped once
            // the fragment has no activity.
            void checkFinished() {
                if (feedEntities.size() >= savedPhotos.size() && getMain() != null) {
                    getMain().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            refresh.setRefreshing(false);
                            if (feedEntities.size() == 0) {
                                tutorialView.setVisibility(View.VISIBLE);
                            } else {
                                tutorialView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Called again on refresh and on resume. Because savedPhotos persists between calls, each call
     * queues only links it has not seen before.
     */
    private void getSavedPhotos() throws JSONException {
        String savedJson = getMain().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("saved_to_repost", "");
        // A missing key reads as an empty string. The load then ends, and the tutorial shows only
        // if no link is tracked.
        if (TextUtils.isEmpty(savedJson)) {
            refresh.setRefreshing(false);
            tutorialView.setVisibility(savedPhotos.isEmpty() ? View.VISIBLE : View.GONE);
            return;
        }

        // Example: tracked [a, b] and stored [b, c] give toAddPhotos [c], and savedPhotos becomes
        // [a, b, c], then [b, c] after retainAll.
        List<String> toAddPhotos = new ArrayList<>();
        List<String> storedPhotos = new ArrayList<>();
        // Throws JSONException when the stored text is not a JSON array, before either list is
        // changed.
        JSONArray photos = new JSONArray(savedJson);
        for (int i = 0; i < photos.length(); i++) {
            String jsonPhoto = photos.getString(i);
            storedPhotos.add(jsonPhoto);
            if (!savedPhotos.contains(jsonPhoto)) {
                toAddPhotos.add(jsonPhoto);
                savedPhotos.add(jsonPhoto);
            }
        }
        // Links removed since (through the adapter) leave the list too, so the finish count
        // matches the entries shown.
        savedPhotos.retainAll(storedPhotos);

        if (savedPhotos.size() == 0) {
            refresh.setRefreshing(false);
            tutorialView.setVisibility(savedPhotos.isEmpty() ? View.VISIBLE : View.GONE);
            return;
        }

        // Lookups start off the main thread, and each searchLink call reports back through its own
        // callback.
        if (toAddPhotos.size() > 0) {
            toLoad = toAddPhotos.size();
            AsyncTask<List<String>, Void, Void> asyncTask = new AsyncTask<List<String>, Void, Void>() {
                @Override
                protected Void doInBackground(List<String>... params) {
                    for (String photo : params[0]) {
                        searchLink(photo);
                    }
                    return null;
                }
            };
            asyncTask.execute(toAddPhotos);
        } else {
            // There is nothing new to look up, so only the spinner and the tutorial are updated.
            refresh.setRefreshing(false);
            tutorialView.setVisibility(savedPhotos.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pull-to-refresh reruns loadData, which fetches only links added since the last load.
     */
    private void setupRefresh() {
        refresh = view.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    private void setupRecyclerView() {
        recyclerView = view.findViewById(R.id.recyclerView);
        // Two vertical columns, with items allowed to move between columns to close gaps left by
        // uneven heights.
        StaggeredGridLayoutManager mgr = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mgr.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(mgr);

        // The adapter works directly on feedEntities and reports removals. When a removal empties
        // the list, the tutorial comes back.
        adapter = new LaterAdapter(feedEntities, getMain(), new LaterAdapter.OnRemoveItemListener() {
            @Override
            public void onRemoved() {
                if (feedEntities.size() == 0) {
                    tutorialView.setVisibility(View.VISIBLE);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Set on the first pause and never cleared, so every later resume re-reads the saved links.
     */
    boolean wasPaused = false;

    @Override
    public void onPause() {
        wasPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        if (wasPaused) {
            try {
                getSavedPhotos();
            }
            catch (JSONException jsonException) {}
        }

        resume();
        super.onResume();
    }

    public void resume() {
        // The tutorial view is null until the view is first built, so the resume is forwarded only
        // once it exists.
        if (tutorialView != null) tutorialView.onResume();
    }
}
