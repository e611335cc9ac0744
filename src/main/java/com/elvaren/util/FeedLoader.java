/*
 * Builds one combined feed: first the posts of each listed user profile, then the posts of every
 * saved tag, all sorted with PostsTimeComparator and handed to the LoadCallback. Control passes
 * from callback to callback: loadUsers sends one ProfileLoader request per user, a shared counter
 * detects the last answer, checkTags then sends one TagLoader request, and every path ends in
 * returnFeed. Results from both stages collect in the shared entities list.
 */
package com.elvaren.util;

import com.elvaren.activity.MainActivity;
import com.elvaren.dto.Trend;
import com.elvaren.dto.User;
import com.elvaren.request.ProfileLoader;
import com.elvaren.request.TagLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedLoader {

    private MainActivity main;
    private LoadCallback callback;
    private List<Post> entities = new ArrayList<>();
    private List<String> users;
    private int usersLoaded;

    public FeedLoader(MainActivity main, List<String> users) {
        this.main = main;
        this.users = users;
    }

    public FeedLoader setCallback(LoadCallback callback) {
        this.callback = callback;
        return this;
    }

    public void load() {
        loadUsers();
    }

    private void loadUsers() {
        // The callback must be set before load; without it nothing is requested and nothing is
        // reported.
        if (callback == null) return;
        // With no users no profile answer would ever arrive to advance the counter, so the tag
        // stage starts at once.
        if (users.isEmpty()) {
            checkTags();
            return;
        }
        for (String user : users) {
            new ProfileLoader().loadProfile(main, user, 0, "", new ProfileLoader.Callback() {
                @Override
                public void onSuccess(User user, List<Post> posts, String nextCursor, boolean isMoreAvailable) {
                    entities.addAll(posts);
                    checkFinished();
                }

                @Override
                public void onError() {
                    checkFinished();
                }

                // Success and error both count, so one failed profile cannot stall the chain; e.g.
                // with 3 users, the third answer of any kind moves on to tags.
                public void checkFinished() {
                    usersLoaded++;
                    if (usersLoaded >= users.size()) {
                        checkTags();
                    }
                }
            });
        }
    }

    public void checkTags() {
        List<String> tagsForRequest = new TagSaver(main).getSavedTags();
        if (tagsForRequest.size() == 0) {
            returnFeed();
        } else {
            // At most 8 results are requested for the saved tags; on error the posts already
            // gathered from profiles are still returned.
            new TagLoader().setTags(tagsForRequest).setLimit(8).loadTags(main, new TagLoader.Callback() {
                @Override
                public void onSuccess(List<Trend> trends) {
                    for (Trend trend : trends) {
                        List<Post> middlePosts = new ArrayList<>();
                        for (Post post : trend.getPosts()) {
                            post.subscribeTag = trend.getTag();
                            middlePosts.add(post);
                        }
                        entities.addAll(middlePosts);
                    }
                    returnFeed();
                }

                @Override
                public void onError() {
                    returnFeed();
                }
            });
        }
    }

    public void returnFeed() {
        Collections.sort(entities, new PostsTimeComparator());
        callback.onLoaded(entities);
    }

    public interface LoadCallback {
        void onLoaded(List<Post> entities);
    }
}
