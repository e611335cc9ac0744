/*
 * A custom layout for the explore screen that inflates its children, sets up a search field and a
 * post list, and starts loading top posts as soon as it is constructed. Loaded posts reach the
 * adapter through the view's UI-thread handler. A submitted search either opens the repost screen
 * for a supported link or normalizes the text into an "@" username search. Both paths run through
 * the host `MainActivity`, and the view's context must be that activity.
 */
package com.elvaren.fragment;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.request.TopRequest;
import com.elvaren.util.Post;
import com.elvaren.util.PostSearch;
import com.elvaren.view.explorerecyclerview.ExploreAdapter;
import com.elvaren.view.explorerecyclerview.ExploreRecyclerView;

import java.util.List;

public class ExploreView extends FrameLayout {

    private ExploreRecyclerView recyclerView;
    private EditText searchField;
    private ExploreAdapter adapter;

    /**
     * Every constructor calls `init`, so inflation and the top-posts request start at construction
     * time.
     */
    public ExploreView(Context context) {
        super(context);
        init();
    }

    public ExploreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExploreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(AttributeSet... attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the inflated layout is added as children of this
        // FrameLayout.
        inflater.inflate(R.layout.explore_view, this, true);

        // Controls must be set up first, because the load callback writes into `adapter`, which
        // `setupRecyclerView` creates.
        initControls();
        loadData();
    }

    private void initControls() {
        searchField = (EditText) findViewById(R.id.searchField);
        setupSearch();
        setupRecyclerView();
    }

    private void loadData() {
        loadTop();
    }

    private void loadTop() {
        new TopRequest().loadTop(getMain(), new TopRequest.Callback() {
            @Override
            public void onSuccess(List<Post> posts) {

                // `getHandler` is null while the view is not attached to a window, and in that
                // case the loaded posts are dropped. Otherwise the adapter update is posted to the
                // UI thread.
                Handler handler = getHandler();
                Log.d("Adapter check", "Checking handler");
                if (handler == null) {
                    Log.d("Adapter check", "Handler null");
                }

                if (handler != null) {
                    Log.d("Adapter check", "Handler ok");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setTopEntities(posts);
                        }
                    });
                }
            }

            @Override
            public void onError() {

            }
        });
    }

    private void setupSearch() {
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
                // Only the search action is consumed. Empty text is consumed as well but starts no
                // search and leaves the keyboard open.
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    String query = textView.getText().toString();
                    if (!TextUtils.isEmpty(query)) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);

                        performSearch(query);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void setupRecyclerView() {
        recyclerView = (ExploreRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getMain()));

        adapter = new ExploreAdapter(getMain());
        recyclerView.setAdapter(adapter);
    }

    private void performSearch(String query) {
        String rawQuery = query;
        // The link check uses the raw text, while the user search uses a normalized copy: trimmed,
        // lowercased, with all whitespace removed. For example, " John Doe " becomes "johndoe".
        query = query.trim().toLowerCase().replaceAll("\\s+", "");
        if (PostSearch.checkSupportedLink(rawQuery)) {
            getMain().openRepostScreenByLink(rawQuery);
            return;
        }

        // The "@" is added only if none appears anywhere in the text, so "johndoe" becomes
        // "@johndoe".
        if (!query.contains("@")) {
            query = "@" + query;
        }
        getMain().searchUser(query);
    }

    private MainActivity getMain() {
        // Throws ClassCastException if the view is inflated with a context that is not a
        // `MainActivity`.
        return (MainActivity) getContext();
    }

    private void loadTrends() {}
}
