/*
 * Screen for searching users, tags or post links, with a filterable search history. Typing feeds
 * an RxJava stream that waits for a 500 ms pause, drops repeated text, asks HomeViewModel for
 * matching history and shows it through SearchAdapter. onResume separately loads the history once,
 * and typing cancels that load. Submitting from the keyboard or tapping a history entry both go
 * through performSearch. It opens the repost screen for a supported link and otherwise searches
 * for a user or tag. When the clipboard holds a supported link, a button offers to repost it
 * directly.
 */
package com.elvaren.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.ChangeBounds;

import com.elvaren.R;
import com.elvaren.adapter.SearchAdapter;
import com.elvaren.util.PostSearch;
import com.elvaren.viewmodel.HomeViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.core.FlowableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Fields are set in onCreateView. onResume uses model, adapter and the view, all of which exist by
 * then because onCreateView runs before onResume.
 */
public class SearchFragment extends ShareFragment {

    SearchAdapter adapter;

    InputMethodManager imm;
    HomeViewModel model;

    /**
     * Subscription of the typing stream. It is replaced by each initSearch call and disposed in
     * onDestroy.
     */
    Disposable searchFlow;

    /**
     * The delayed history load started in onResume, kept so that typing or the next resume can
     * cancel it.
     */
    Disposable initialSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Shows the history 200 ms after resuming, filtered by any text already in the field, as
        // typing does. The load runs on the io scheduler and is shown on the main thread. The
        // previous resume's load is dropped so that it cannot overwrite filtered results.
        if (initialSearch != null) initialSearch.dispose();
        // Reads the field through getView, so this needs the view built by onCreateView.
        String query = ((EditText) getView().findViewById(R.id.searchField)).getText().toString();
        initialSearch = (TextUtils.isEmpty(query) ? model.loadSearchHistory() : model.loadSearchHistory(query))
                .subscribeOn(Schedulers.io())
                .delay(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(history -> adapter.initHistory(history));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // imm, model and adapter are set before the init methods run, because the listeners and
        // the stream those methods create use them.
        final View view = inflater.inflate(R.layout.fragment_search, container, false);
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view model is scoped to the activity, so this is the same instance UserFragment uses
        // to add entries to the history.
        model = new ViewModelProvider(getMain()).get(HomeViewModel.class);
        adapter = new SearchAdapter();

        initToolbar(view);

        initTransition(view);

        initRecyclerView(view);

        initSearch(view);

        initRepost(view);

        return view;
    }

    /**
     * Runs once per view creation, so the offer reflects the clipboard at the moment the screen
     * opens. The button layout and divider are made visible only when the first clip item is a
     * supported link.
     */
    private void initRepost(View view) {
        final View repostButton = view.findViewById(R.id.repost);
        final TextView linkText = view.findViewById(R.id.linkText);
        final View buttonLayout = view.findViewById(R.id.buttonLayout);
        final View divider = view.findViewById(R.id.divider2);

        try {
            final ClipboardManager clipboardManager = (ClipboardManager) getMain().getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null) {
                // Only the first clip item is read. If that item has no text, an exception is
                // thrown here, it is caught below, and no offer is shown.
                final String link = clipData.getItemAt(0).getText().toString();
                if (PostSearch.checkSupportedLink(link)) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    SpannableString content = new SpannableString(link);
                    // The link is shown underlined over its full length.
                    content.setSpan(new UnderlineSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    linkText.setText(content);
                    repostButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clip is replaced with empty text before leaving, so the same
                            // link is no longer in the clipboard when this screen opens again.
                            ClipData clip = ClipData.newPlainText("", "");
                            clipboardManager.setPrimaryClip(clip);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            getMain().openRepostScreenByLink(link);
                        }
                    });
                }
            }
        } catch (Exception e) {

        }

    }

    private void initRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // A tapped history entry hides the keyboard and runs the same search as submitting that
        // text.
        adapter.setOnQueryListener(new SearchAdapter.OnQueryListener() {
            @Override
            public void onQuery(String query) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                performSearch(query);
            }
        });
    }

    private void initSearch(View view) {
        final EditText searchField = view.findViewById(R.id.searchField);
        // A stream of an earlier view of this fragment is disposed with its watcher.
        if (searchFlow != null) searchFlow.dispose();
        // Text changes are turned into a stream, subscribed here on the main thread, where the
        // watcher is added. LATEST keeps only the newest text when the consumer falls behind.
        searchFlow = Flowable.create(new FlowableOnSubscribe<String>() {
            @Override
            public void subscribe(FlowableEmitter<String> emitter) throws Throwable {
                    // The subscribe call below runs on the main thread, so the watcher is attached
                    // before initSearch returns.
                    searchField.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // A history load from onResume that is still pending is dropped as
                            // soon as the user types.
                            if (initialSearch != null && !initialSearch.isDisposed()) {
                                initialSearch.dispose();
                            }
                            // Text is emitted only while the subscriber still wants it.
                            if (emitter != null && !emitter.isCancelled()) {
                                emitter.onNext(s.toString());
                            }
                        }
                    });

            }
        }, BackpressureStrategy.LATEST)
                .debounce(500, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .switchMap(query -> {
                    // Empty text loads the whole history, and other text loads only matching
                    // entries. switchMap drops an older query's result once newer text arrives.
                    // For example, after the field has rested on "ab", deleting and retyping the
                    // "b" within 500 ms causes no new load.
                    if (!TextUtils.isEmpty(query)) {
                        return model.loadSearchHistory(query);
                    } else {
                        return model.loadSearchHistory();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(history -> {
                    // Typed results go through setHistory, while the resume load uses initHistory.
                    adapter.setHistory(history);
                });

        // Only the keyboard's search action is handled. Empty text is consumed without searching,
        // and other actions fall through to default handling.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    final String query = v.getText().toString();
                    if(!TextUtils.isEmpty(query)) {
                        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                        performSearch(query);
                    }
                    return true;
                }
                return false;
            }
        });
        // Focus is taken at once, but the keyboard request is posted so it runs after the current
        // view setup finishes.
        searchField.requestFocus();
        searchField.post(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }


    private void initTransition(View view) {
        // The name must match the one on the view the transition starts from. ChangeBounds then
        // animates the search view's bounds and clips it while it resizes.
        ViewCompat.setTransitionName(view.findViewById(R.id.searchView), "search_search_view");
        ChangeBounds changeBoundsTransition = new ChangeBounds();
        changeBoundsTransition.setResizeClip(true);
        setSharedElementEnterTransition(changeBoundsTransition);
    }

    private void initToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first and going back waits 200 ms. The null check covers
                // the fragment having left its activity during that delay.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getMain() != null) {
                            getMain().onBackPressed();
                        }
                    }
                }, 200);
            }
        });
    }

    private void performSearch(String query) {
        // Supported links open the repost screen. Anything else is a user or tag search, in bulk
        // mode when the arguments ask for it.
        if (PostSearch.checkSupportedLink(query)) {
            getMain().openRepostScreenByLink(query);
        } else {
            boolean isBulkMode = false;
            if (getArguments() != null) {
                isBulkMode = getArguments().getBoolean(UserFragment.IS_BULK_MODE, false);
            }

            // Whitespace is removed everywhere, the text is lowercased, and an @ is added if
            // absent (a "#tag" stays a tag): " John Doe " becomes "@johndoe".
            String username = query.trim().toLowerCase().replaceAll("\\s+", "");
            // Text that already contains an @ anywhere is passed on unchanged, so "john@doe" gets
            // no extra @.
            if (!username.contains("@") && !username.startsWith("#")) {
                getMain().searchUser("@" + username, true, isBulkMode);
            } else {
                getMain().searchUser(username, true, isBulkMode);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the typing stream so that no further history results reach the adapter.
        searchFlow.dispose();
    }
}
