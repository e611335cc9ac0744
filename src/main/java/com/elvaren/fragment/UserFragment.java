/*
 * Shows the posts of a searched user, or of a tag when the searched name contains "#"; user posts
 * load page by page as the list reaches its bottom. loadData allows one request at a time and
 * routes to loadTag or loadUser. Their callbacks append to posts, sort by time and call
 * onDataLoaded, which builds FeedAdapter once and shows the private, empty or not-found states.
 * Each successful user load records the first post's author in the shared search history. Opening,
 * loading, success, error, private and empty outcomes are each logged as named events through
 * ShareApp.
 */
package com.elvaren.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;
import com.elvaren.adapter.FeedAdapter;
import com.elvaren.app.ShareApp;
import com.elvaren.database.SearchHistory;
import com.elvaren.dto.Trend;
import com.elvaren.dto.User;
import com.elvaren.request.ProfileLoader;
import com.elvaren.request.TagLoader;
import com.elvaren.util.Post;
import com.elvaren.util.PostsTimeComparator;
import com.elvaren.viewmodel.HomeViewModel;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All state lives across view recreation, since onCreateView returns the kept view without
 * reloading.
 */
public class UserFragment extends ShareFragment {

    /**
     * Argument key, also read by SearchFragment, for whether posts are shown in bulk mode.
     */
    public static final String IS_BULK_MODE = "isBulkMode";

    /**
     * Event names passed to ShareApp.logEvent at each stage of the screen.
     */
    private static final String USER_FRAGMENT_OPEN = "UserFragmentOpen";
    private static final String USER_FRAGMENT_LAZY_LOADING = "UserFragmentLazyLoading";
    private static final String USER_FRAGMENT_DATA_SUCCESS = "UserFragmentDataSuccess";
    private static final String USER_FRAGMENT_LAZY_SUCCESS = "UserFragmentLazySuccess";
    private static final String USER_FRAGMENT_LAZY_ERROR = "UserFragmentLazyError";
    private static final String USER_FRAGMENT_DATA_ERROR = "UserFragmentDataError";
    private static final String USER_FRAGMENT_PRIVATE = "UserFragmentPrivate";
    private static final String USER_FRAGMENT_EMPTY = "UserFragmentEmpty";

    private RecyclerView recyclerView;
    private View notFoundLayout, loaderLayout;
    private Toolbar toolbar;
    private TextView notFoundTitle;
    private FeedAdapter userAdapter;
    private String username;
    private User user;
    /**
     * Shared with the adapter, so pages are appended and sorted in place rather than replaced.
     */
    private ArrayList<Post> posts = new ArrayList<>();
    private ImageView userEmptyIcon;
    /**
     * isMoreAvailable comes from the latest user page and stays false for tags. isLoading blocks a
     * second request while one is running.
     */
    private boolean isMoreAvailable, isLoading;
    /**
     * Cursor for the next user page, empty for the first request.
     */
    private String nextCursor = "";
    private Handler mHandler;
    private boolean isBulkMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.user_fragment, container, false);
            // Read only on first creation. It must be set, since later code calls methods on it,
            // and a "#" anywhere in it makes this a tag search.
            username = getArguments().getString("search_user");

            initControls();
            loadData();
        } else {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        }

        return view;
    }

    private void initControls() {
        mHandler = new Handler();
        if (getArguments() != null) {
            isBulkMode = getArguments().getBoolean(IS_BULK_MODE, false);
        }
        recyclerView = view.findViewById(R.id.recyclerView);
        initLazyLoading();

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.MainText));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.MainText));
        // The title drops every @, so "@john" shows as "john". The subtitle says "searching" until
        // a load ends.
        toolbar.setTitle(username.replace("@", ""));
        toolbar.setSubtitle(R.string.searching);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMain().onBackPressed();
            }
        });

        loaderLayout = view.findViewById(R.id.loaderLayout);
        notFoundLayout = view.findViewById(R.id.notFoundLayout);
        notFoundTitle = view.findViewById(R.id.userEmptyText);
        userEmptyIcon = view.findViewById(R.id.userEmptyIcon);

        ShareApp.logEvent(getActivity(), USER_FRAGMENT_OPEN);
    }

    private void initLazyLoading() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll event. It loads the next page only when the list cannot
                // scroll further down, the last page said more exist and no request is running.
                if (!recyclerView.canScrollVertically(1) && isMoreAvailable && !isLoading) {
                    loadData();
                }
            }
        });
    }

    private void onDataLoaded() {
        // The adapter is built on the first load and holds the posts list itself, so later pages
        // show through setIsLoading(false) and the list stays where it was. Bulk mode then swaps to
        // a three-column grid.
        if (userAdapter == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            userAdapter = new FeedAdapter(user, posts, getMain(), isBulkMode);
            recyclerView.setAdapter(userAdapter);
            if(isBulkMode) {
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            }
        }

        // An empty result switches to a notice whose icon and text depend on whether the user is
        // private.
        if (posts.isEmpty()) {
            notFoundLayout.setVisibility(View.VISIBLE);
            // Tag searches have no user
            if (user != null && user.isPrivate) {
                userEmptyIcon.setImageResource(R.drawable.lock_icon);
                notFoundTitle.setText(R.string.user_is_private);
                ShareApp.logEvent(getActivity(), USER_FRAGMENT_PRIVATE);
            } else {
                userEmptyIcon.setImageResource(R.drawable.empty_icon);
                notFoundTitle.setText(R.string.no_media);
                ShareApp.logEvent(getActivity(), USER_FRAGMENT_EMPTY);
            }
        }
    }

    private void loadData() {
        // Scroll events and the first call can overlap, and returning here keeps one request at a
        // time.
        if (isLoading) {
            return;
        }

        isLoading = true;
        // Later pages mark the adapter as loading. The first load has no adapter yet, so this step
        // is skipped.
        if (posts.size() > 0) {
            userAdapter.setIsLoading(true);
        }

        // The tag loader receives the name unchanged, including its "#".
        if (username.contains("#")) {
            loadTag();
        } else {
            loadUser();
        }
    }

    private void loadTag() {
        // Tag results carry no cursor, so isMoreAvailable stays false and only one page is loaded.
        TagLoader.loadTag(getMain(), username, new TagLoader.Callback() {
            @Override
            public void onSuccess(Trend trend) {
                // isLoading is cleared before the activity check, so a late answer never leaves
                // the screen stuck in loading.
                isLoading = false;
                if (getActivity() == null) return;
                posts.addAll(trend.getPosts());
                // Sorting after every addition keeps the whole list in PostsTimeComparator order.
                Collections.sort(posts, new PostsTimeComparator());
                if (userAdapter != null) {
                    userAdapter.setIsLoading(false);
                }
                recyclerView.setVisibility(View.VISIBLE);
                loaderLayout.setVisibility(View.GONE);
                toolbar.setSubtitle(null);

                onDataLoaded();
            }

            @Override
            public void onError() {
                isLoading = false;

                // The UI changes are posted through the Handler created in initControls, which
                // belongs to the thread that built the view.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (userAdapter != null) {
                            userAdapter.setIsLoading(false);
                        }
                        loaderLayout.setVisibility(View.GONE);
                        notFoundLayout.setVisibility(View.VISIBLE);
                        toolbar.setSubtitle("");
                        toolbar.setSubtitle(null);
                    }
                });
            }
        });
    }

    private void loadUser() {
        // The user id is 0 until the first page returns a user. Later pages send the known id
        // together with the stored cursor.
        long userId = user != null ? user.id : 0;
        new ProfileLoader().loadProfile(getMain(), username.replace("@", ""), userId, nextCursor, new ProfileLoader.Callback() {
            @Override
            public void onSuccess(User newUser, List<Post> entities, String cursor, boolean isAvailable) {
                isLoading = false;
                if (getActivity() == null) return;

                // Only the first page's user is kept; later pages do not replace it.
                if (user == null) {
                    user = newUser;
                }

                // The cursor and the more-available flag always come from the latest page.
                nextCursor = cursor;
                isMoreAvailable = isAvailable;

                if (posts.isEmpty()) {
                    ShareApp.logEvent(getActivity(), USER_FRAGMENT_DATA_SUCCESS);
                    posts.addAll(entities);
                } else {
                    ShareApp.logEvent(getActivity(), USER_FRAGMENT_LAZY_SUCCESS);
                    // Skip posts whose media id is already in the list
                    newPosts: for (Post post : entities) {
                        for (Post postItem : posts) {
                            if (post.mediaId != null && postItem.mediaId != null) {

                                // Ids are compared on the part before the first "_", so "123_45"
                                // and "123_67" count as the same post. A post is never treated as
                                // a duplicate when either id is null.
                                if (post.mediaId.split("_")[0].equals(postItem.mediaId.split("_")[0])) {
                                    continue newPosts;
                                }
                            }
                        }

                        posts.add(post);
                    }
                }

                if (posts.size() > 0) {
                    HomeViewModel viewModel;
                    viewModel = new ViewModelProvider(getMain()).get(HomeViewModel.class);
                    // The entry uses the author and avatar of posts.get(0) before the sort below.
                    // On later pages that is the first post from the previous sort. The write runs
                    // on the io scheduler and its result is not observed.
                    viewModel.addSearchToHistory(new SearchHistory(posts.get(0).username, System.currentTimeMillis(), posts.get(0).avatar))
                            .subscribeOn(Schedulers.io())
                            .subscribe();
                }

                Collections.sort(posts, new PostsTimeComparator());
                recyclerView.setVisibility(View.VISIBLE);
                loaderLayout.setVisibility(View.GONE);
                toolbar.setSubtitle(null);
                if(userAdapter!=null) {
                    userAdapter.setIsLoading(false);
                }

                onDataLoaded();
            }

            @Override
            public void onError() {
                isLoading = false;
                // isLoading was cleared before posting, so a later scroll can retry the page.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dropped once the fragment has left its activity, as an answer is.
                        if (getActivity() == null) return;
                        // With an adapter, posts are already shown, so a failed later page only
                        // stops the adapter's loading indicator. Without one, the first load
                        // failed, and the notice appends the searched name, for example " @john".
                        if(userAdapter!=null) {
                            userAdapter.setIsLoading(false);
                            ShareApp.logEvent(getActivity(), USER_FRAGMENT_LAZY_ERROR);
                        }
                        else {
                            notFoundTitle.setText(getText(R.string.user_not_found) + " " + username);
                            userEmptyIcon.setImageResource(R.drawable.user_not_found);
                            loaderLayout.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.VISIBLE);
                            toolbar.setSubtitle("");
                            toolbar.setSubtitle(null);
                            ShareApp.logEvent(getActivity(), USER_FRAGMENT_DATA_ERROR);
                        }
                    }
                });
            }
        });

        // Checked once loadProfile returns. When posts are already present, the request counts as
        // a further page.
        if(!posts.isEmpty()) {
            ShareApp.logEvent(getActivity(), USER_FRAGMENT_LAZY_LOADING);
        }
    }
}
