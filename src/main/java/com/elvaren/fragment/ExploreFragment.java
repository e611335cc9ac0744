/*
 * Builds the explore screen: one list whose single adapter receives the top posts and two sets of
 * trends, plus a search box that hands queries to the hosting activity. The inflated view is kept
 * in the inherited view field and reused, so setup and the network loads run only on the first
 * creation. Trends arrive in two stages: a loader fetches trend names, then a tag loader turns
 * those names into Trend objects for the adapter. The list must be set up before loading starts,
 * because every load callback writes to the adapter.
 */
package com.elvaren.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvaren.R;
import com.elvaren.view.explorerecyclerview.ExploreAdapter;
import com.elvaren.dto.Trend;
import com.elvaren.request.TagLoader;
import com.elvaren.request.TopRequest;
import com.elvaren.request.TrendsLoader;
import com.elvaren.util.Post;

import java.util.List;

public class ExploreFragment extends ShareFragment {

    private RecyclerView recyclerView;
    private ExploreAdapter adapter;
    private EditText searchField;

    boolean wasPaused = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a later call the cached view may still be attached to its old parent; detaching it
        // lets the new container add it, since a view can have only one parent.
        if (view == null) {
            view = inflater.inflate(R.layout.explore_fragment, container, false);

            initControls();

            loadData();
        } else {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    private void initControls() {
        setupRecyclerView();
        setupSearch();
    }

    /**
     * The top posts and the trends are requested independently, and each result goes to the
     * adapter through its own setter, so they can arrive in either order.
     */
    private void loadData() {
        loadTop();
        loadTrends();
    }

    private void loadTrends() {
        final TrendsLoader loader = new TrendsLoader();
        // World trends: on success the names go to a TagLoader built without an argument; a
        // failure at either stage leaves the adapter unchanged.
        loader.loadWorldTrends(getMain(), new TrendsLoader.Callback() {
            @Override
            public void onSuccess(List<String> trends) {
                new TagLoader().setTags(trends).loadTags(getMain(), new TagLoader.Callback() {
                    @Override
                    public void onSuccess(List<Trend> trends) {
                        adapter.setWorldTrends(trends);
                    }

                    @Override
                    public void onError() {

                    }
                });

            }

            @Override
            public void onError() {

            }
        });
        // Local trends: the adapter's local section is enabled as soon as the names arrive, before
        // tag loading finishes, and disabled if the name request fails; a TagLoader failure here
        // is only logged.
        loader.loadLocalTrends(getMain(), new TrendsLoader.Callback() {
            @Override
            public void onSuccess(List<String> trends) {
                adapter.setLocalTrendsEnable(true);
                new TagLoader("LOCAL").setTags(trends).loadTags(getMain(), new TagLoader.Callback() {
                    @Override
                    public void onSuccess(List<Trend> trends) {
                        adapter.setLocalTrends(trends);
                    }

                    @Override
                    public void onError() {
                        Log.e("OH SHIT!", "SOME SHIT HAPPENED!");
                    }
                });

            }

            @Override
            public void onError() {
                adapter.setLocalTrendsEnable(false);
            }
        });

    }

    private void loadTop() {
        new TopRequest().loadTop(getMain(), new TopRequest.Callback() {
            @Override
            public void onSuccess(List<Post> posts) {
                adapter.setTopEntities(posts);
            }

            @Override
            public void onError() {

            }
        });
    }

    private void setupSearch() {
        searchField = (EditText) view.findViewById(R.id.searchField);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; it returns true even for empty text so the
                // action counts as handled, while any other action returns false and gets default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String token = v.getText().toString();
                    if (!TextUtils.isEmpty(token)) {
                        InputMethodManager imm = (InputMethodManager) getMain().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        // Normalises the query, so "  Foo Bar " is trimmed, lowercased and
                        // stripped of all whitespace to become "foobar".
                        token = token.trim().toLowerCase().replaceAll("\\s+","");
                        performSearch(token);
                    }
                    return true;
                }

                return false;
            }
        });
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // A LinearLayoutManager with default settings lays the items out as a vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ExploreAdapter(getMain());

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        wasPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void performSearch(String token) {
        // Input without a tag or mention prefix is searched as a user name
        if (!token.contains("#") && !token.contains("@")) {
            getMain().searchUser("@" + token);
        } else {
            getMain().searchUser(token);
        }
    }
}
