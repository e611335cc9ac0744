/*
 * Backs the home screen with a list of top posts and access to stored search history. Search
 * history calls pass straight through to the database's search-history DAO as Rx streams. Top
 * posts come from a TopRequest, and the result lands in a LiveData that observers read through
 * getPosts.
 */
package com.elvaren.viewmodel;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.elvaren.database.ReposterDatabase;
import com.elvaren.database.SearchHistory;
import com.elvaren.request.TopRequest;
import com.elvaren.util.Post;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.List;

public class HomeViewModel extends AndroidViewModel {

    private final MutableLiveData<List<Post>> posts;
    private boolean isTopLoading = false;
    private ReposterDatabase database;

    public HomeViewModel(Application application) {
        super(application);
        // The list starts empty, so loadTop's size check can run before any load.
        posts = new MutableLiveData<>(new ArrayList<>());
        database = ReposterDatabase.getInstance(application.getApplicationContext());
    }

    public LiveData<List<Post>> getPosts() {
        return posts;
    }

    // DATABASE
    public Flowable<List<SearchHistory>> loadSearchHistory() {
        return database.searchHistoryDao().getLastSearches();
    }

    public Flowable<List<SearchHistory>> loadSearchHistory(String query) {
        return database.searchHistoryDao().getLastSearches(query);
    }

    public Completable addSearchToHistory(SearchHistory search) {
        return database.searchHistoryDao().insertSearch(search);
    }

    // TOP POSTS
    public void loadTop(Context context) {
        // Skips the request while one is in progress or once posts are present, so repeated calls
        // load only once.
        if (isTopLoading || posts.getValue().size() > 0) {
            return;
        }
        reloadTop(context);
    }

    /**
     * Unlike loadTop, this checks no flag and always starts a new request.
     */
    public void reloadTop(Context context) {
        Log.d("Top flow", "Loading top");
        isTopLoading = true;
        TopRequest topRequest = new TopRequest();
        topRequest.loadTop(context, new TopRequest.Callback() {
            @Override
            public void onSuccess(List<Post> loaded) {
                Log.d("Top flow", "Loaded top");
                // postValue is used because the callback may run off the main thread.
                posts.postValue(loaded);
                isTopLoading = false;
            }

            @Override
            public void onError() {
                Log.d("Top flow", "Loading top failed");
                // The previous list is kept on failure.
                isTopLoading = false;
            }
        });
    }
}
