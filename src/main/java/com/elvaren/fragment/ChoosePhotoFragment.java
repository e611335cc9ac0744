/*
 * Lets the user type a username, loads that profile's posts into a two-column list, and starts a
 * purchase of the configured SKU to promote whichever post is tapped. setSKU should be called
 * before the screen is used, because the tap handler passes the SKU straight to buyProduct. A
 * search action on the text field normalizes the name and calls loadData, whose ProfileLoader
 * callback turns each post into a FeedEntity and appends it to the list the adapter reads. The
 * isLoading flag keeps a second search from starting while one is pending, and the loader and
 * not-found layouts are toggled around each load.
 */
package com.elvaren.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elvaren.R;
import com.elvaren.adapter.TwoColumnAdapter;
import com.elvaren.dto.FeedEntity;
import com.elvaren.dto.User;
import com.elvaren.request.ProfileLoader;
import com.elvaren.util.Post;
import com.elvaren.view.PromotionPurchaseCallback;

import java.util.ArrayList;
import java.util.List;

public class ChoosePhotoFragment extends ShareFragment {
    private ListView listView;
    /**
     * The adapter is built on this same list, so adding items and then calling
     * notifyDataSetChanged is enough to refresh the display.
     */
    private ArrayList<FeedEntity> feed = new ArrayList<FeedEntity>();
    private BaseAdapter adapter;
    private Handler mHandler;
    private Toolbar toolbar;
    private View notFoundLayout;
    private TextView notFoundTitle;
    private View loaderLayout;
    private TextView loaderTitle;
    private View search;
    /**
     * True from the start of loadData until either ProfileLoader callback runs.
     */
    private boolean isLoading;
    private String SKU;
    private String username;

    /**
     * Returns this so the call can be chained when the fragment is created.
     */
    public ChoosePhotoFragment setSKU(String SKU) {
        this.SKU = SKU;

        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in the inherited field and reused on later calls. A reused
        // view must first be detached from its old parent, because Android throws
        // IllegalStateException when a view that already has a parent is added again.
        if (view == null) {
            view = inflater.inflate(R.layout.choose_photo_fragment, container, false);

            initControls();
        } else {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        return view;
    }

    private void initHeaderView() {
    }

    private void initControls() {
        // A Handler made with no arguments binds to the Looper of the calling thread; onError uses
        // it to post its view changes there.
        mHandler = new Handler();

        listView = (ListView) view.findViewById(R.id.listView);

        adapter = new TwoColumnAdapter(getMain(), feed, new TwoColumnAdapter.EntitySelectedListener() {
            @Override
            public void onEntitySelected(FeedEntity item) {
                // Each tap starts its own purchase; the callback gets the owner id and media id of
                // the tapped entry.
                getMain().buyProduct(SKU, false, new PromotionPurchaseCallback(getMain(), item.getUserId(), item.getMediaId()));
            }
        });

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new SocialScroll());

        initHeaderView();

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("Promote your post");
        toolbar.setTitleTextColor(Color.WHITE);

        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        // SRC_ATOP tints the back arrow white so it matches the white title text.
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMain().onBackPressed();
            }
        });

        loaderLayout = view.findViewById(R.id.loaderLayout);
        // Hidden until a search starts; loadData shows it again.
        loaderLayout.setVisibility(View.GONE);
        loaderTitle = (TextView) view.findViewById(R.id.loaderTitle);

        notFoundLayout = view.findViewById(R.id.notFoundLayout);
        notFoundTitle = (TextView) view.findViewById(R.id.notFoundTitle);
        notFoundTitle.setText(getMain().getText(R.string.couldnt_find_user));

        setupSearch();
    }

    private void setupSearch() {
        search = view.findViewById(R.id.search);

        EditText searchField = (EditText) view.findViewById(R.id.searchField);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the search action is consumed; other editor actions return false so the
                // system's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String nick = v.getText().toString();

                    // Empty text is still consumed as a search action, but no load starts and the
                    // search bar stays visible.
                    if (!TextUtils.isEmpty(nick)) {
                        InputMethodManager imm = (InputMethodManager) getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        // Trims, lowercases and removes all whitespace. For example, " Some Name "
                        // becomes "somename".
                        String newUsername = nick.trim().toLowerCase().replaceAll("\\s+", "");
                        loaderTitle.setText("Loading your posts");
                        loadData(newUsername);
                        search.setVisibility(View.GONE);
                    }

                    handled = true;
                }

                return handled;
            }
        });
    }

    private void loadData(String newUsername) {
        // While a load is running, further searches are ignored, not queued.
        if (!isLoading) {
            isLoading = true;
            loaderLayout.setVisibility(View.VISIBLE);
            new ProfileLoader().loadProfile(getMain(), newUsername, 0, "", new ProfileLoader.Callback() {
                @Override
                public void onSuccess(User user, List<Post> posts, String nextCursor, boolean isMoreAvailable) {
                    isLoading = false;
                    // New posts are appended, so entries from an earlier load stay in the list.
                    for (Post post : posts) {
                        FeedEntity entity = new FeedEntity();
                        // The owner id below is the text after the first underscore: "123_456"
                        // gives 456. If there is no underscore, indexOf returns -1 and the whole
                        // id is parsed, and non-numeric text throws NumberFormatException from
                        // inside this callback.
                        entity.setMediaId(post.mediaId);
                        // mediaId is "<post id>_<owner id>"
                        entity.setUserId(Long.valueOf(post.mediaId.substring(post.mediaId.indexOf('_') + 1)));
                        // Only the post's first item supplies the thumbnail and the photo or video
                        // type.
                        entity.setLowResolution(post.first().imageUrl);
                        entity.setType(post.first().isVideo ? FeedEntity.VIDEO : FeedEntity.PHOTO);
                        feed.add(entity);
                    }
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.VISIBLE);
                    loaderLayout.setVisibility(View.GONE);
                    toolbar.setTitle("Tap post to promote");
                }

                @Override
                public void onError() {
                    // The flag is reset right away, while the view changes are posted through
                    // mHandler to the thread that created it.
                    isLoading = false;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loaderLayout.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    }

    /**
     * Set as the list's scroll listener, but both callbacks are empty, so scrolling never loads
     * more posts.
     */
    protected class SocialScroll implements AbsListView.OnScrollListener {
        public SocialScroll() {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }
    }
}
