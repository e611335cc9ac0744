/*
 * Assembles the usernames whose posts make up the feed and stores follow and hide choices in
 * SharedPreferences as JSON string arrays. load clears every list, reads the saved media ids and
 * reposted names, resolves each saved id to its author through PostSearch inside an AsyncTask, and
 * then getSavedUsers adds observed names, removes blocked ones and calls the UsersCallback.
 * subscribeToUser and unsubscribeToUser move a name between the observe and block lists and write
 * the changed lists back immediately. getAllUsers returns the filtered result once onUsersLoaded
 * has fired.
 */
package com.elvaren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.elvaren.activity.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserSaver {

    private SharedPreferences sharedPreferences;
    /**
     * users gathers authors of saved media; defaultUsers becomes the final list built from users,
     * reposted and observe, minus block.
     */
    private List<String> users = new ArrayList<>();
    private List<String> defaultUsers = new ArrayList<>();
    private List<String> observe = new ArrayList<>();
    private List<String> block = new ArrayList<>();
    private List<String> reposted = new ArrayList<>();
    private List<String> tags = new ArrayList<>();
    private UsersCallback usersCallback;
    /**
     * Counts answered link searches, completed or canceled, so the last answer starts
     * getSavedUsers.
     */
    private int savedLoaded;
    private MainActivity main;
    private boolean isLoading;

    public UserSaver(MainActivity main) {
        sharedPreferences = main.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        this.main = main;
    }

    public UserSaver setUsersCallback(UsersCallback usersCallback) {
        this.usersCallback = usersCallback;
        return this;
    }

    public void load() {
        savedLoaded = 0;
        isLoading = true;
        users.clear();
        defaultUsers.clear();
        block.clear();
        observe.clear();
        tags.clear();
        reposted.clear();
        // If stored JSON cannot be parsed, the exception ends the load here before the callback is
        // reached.
        try {
            getSavedPhotos();
        } catch (JSONException e) {
        }
    }

    private void getSavedPhotos() throws JSONException {
        String saved = sharedPreferences.getString("saved_to_repost", "");
        String repostedString = sharedPreferences.getString("reposted", "");
        List<String> saveMedia = new ArrayList<>();
        JSONArray array;
        if (!TextUtils.isEmpty(saved)) {
            array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                saveMedia.add(array.getString(i));
            }
        }
        if (!TextUtils.isEmpty(repostedString)) {
            array = new JSONArray(repostedString);
            for (int i = 0; i < array.length(); i++) {
                reposted.add(array.getString(i));
            }
        }
        // With no saved media there is nothing to resolve, so the reposted names become the base
        // list and the chain continues on the calling thread.
        if (saveMedia.size() == 0) {
            defaultUsers.addAll(reposted);
            getSavedUsers();
            return;
        }
        // Each id is searched with the total count passed along; e.g. with 4 saved ids, the fourth
        // answer of either kind finishes the stage.
        new AsyncTask<List<String>, Void, Void>() {
            @Override
            protected Void doInBackground(List<String>... params) {
                for (String id : params[0]) {
                    searchLink(id, params[0].size());
                }
                return null;
            }
        }.execute(saveMedia);
    }

    private void searchLink(String id, final int size) {
        PostSearch.searchLink(main, id, new PostSearch.LinkSearchCallback() {
            @Override
            public void onComplete(Post post) {
                // Several saved posts can share one author, so an author already listed is
                // skipped.
                if (!users.contains(post.username)) {
                    users.add(post.username);
                }
                checkFinished();
            }

            @Override
            public void onCanceled(String why) {
                checkFinished();
            }

            public void checkFinished() {
                savedLoaded++;
                if (savedLoaded >= size) {
                    try {
                        // Reposted names go after the searched authors and are added only when not
                        // already present.
                        for (String re : reposted) {
                            if (!users.contains(re)) {
                                users.add(re);
                            }
                        }
                        defaultUsers.addAll(users);
                        getSavedUsers();
                    } catch (JSONException e) {
                        if (e.getMessage() != null) {
                            Log.e("UserSaver", e.getMessage());
                        }
                    }
                }
            }
        });
    }

    private void getSavedUsers() throws JSONException {
        String saveObserve = sharedPreferences.getString("observe_users", "");
        String saveBlock = sharedPreferences.getString("block_users", "");
        JSONArray array;
        if (!TextUtils.isEmpty(saveObserve)) {
            array = new JSONArray(saveObserve);
            for (int i = 0; i < array.length(); i++) {
                observe.add(array.getString(i));
            }
        }
        if (!TextUtils.isEmpty(saveBlock)) {
            array = new JSONArray(saveBlock);
            for (int i = 0; i < array.length(); i++) {
                block.add(array.getString(i));
            }
        }
        // Observed names are appended without duplicates, and the block filter runs last, so a
        // blocked name is dropped whether it came from saved media, reposts or observe.
        for (String aObs : observe) {
            if (!defaultUsers.contains(aObs)) {
                defaultUsers.add(aObs);
            }
        }
        List<String> out = new ArrayList<>();
        for (String each : defaultUsers) {
            if (!block.contains(each)) {
                out.add(each);
            }
        }
        // The list is replaced, not edited, so a reference obtained from getAllUsers before this
        // point still holds the unfiltered names.
        defaultUsers = out;

        if (usersCallback != null) {
            isLoading = false;
            usersCallback.onUsersLoaded();
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    public List<String> getAllUsers() {
        return defaultUsers;
    }

    public List<String> getBlockUsers() {
        return block;
    }

    public List<String> getObserveUsers() {
        return observe;
    }

    /**
     * Reads the stored array fresh instead of the in-memory reposted list, appends the name only
     * if absent and rewrites the whole array; the in-memory list changes only on the next load.
     */
    public void addRepostedUser(String username) {
        String repostedUsers = sharedPreferences.getString("reposted", "");

        List<String> list = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(repostedUsers)) {
                JSONArray array = new JSONArray(repostedUsers);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            }
            if (!list.contains(username)) {
                list.add(username);
                JSONArray array = new JSONArray();
                for (String name : list) {
                    array.put(name);
                }
                sharedPreferences.edit().putString("reposted", array.toString()).commit();
            }
        } catch (JSONException e) {
        }
    }

    public void subscribeToUser(String username) {
        Iterator<String> iterator;

        // Only names not already in the feed are recorded as observed; the name is then removed
        // from block in every case, and block is rewritten even if nothing changed.
        if (!defaultUsers.contains(username)) {
            if (!observe.contains(username)) {
                observe.add(username);
                saveObserveJSON();
            }
        }
        iterator = block.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            if (name.equals(username)) {
                iterator.remove();
            }
        }
        saveBlockJSON();
    }

    public void unsubscribeToUser(String username) {
        Iterator<String> iterator;

        // Mirrors subscribeToUser: a feed member is added to block, and the name is always removed
        // from observe, which is rewritten unconditionally.
        if (defaultUsers.contains(username)) {
            if (!block.contains(username)) {
                block.add(username);
                saveBlockJSON();
            }
        }
        iterator = observe.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            if (name.equals(username)) {
                iterator.remove();
            }
        }
        saveObserveJSON();
    }

    /**
     * commit writes synchronously, so the new array is stored by the time this method returns.
     */
    private void saveBlockJSON() {
        JSONArray array = new JSONArray();
        for (String bl : block) {
            array.put(bl);
        }
        sharedPreferences.edit().putString("block_users", array.toString()).commit();
    }

    private void saveObserveJSON() {
        JSONArray array = new JSONArray();
        for (String obs : observe) {
            array.put(obs);
        }
        sharedPreferences.edit().putString("observe_users", array.toString()).commit();
    }

    public interface UsersCallback {
        void onUsersLoaded();
    }
}
