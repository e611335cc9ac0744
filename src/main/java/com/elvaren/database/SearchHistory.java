/*
 * One search_history row holding the query text as primary key, the time it was last searched and
 * an optional avatar string.
 */
package com.elvaren.database;

import androidx.annotation.NonNull;

public class SearchHistory {

    @NonNull
    public String searchQuery;

    public long lastSearchTime;

    public String avatar;

    public SearchHistory(@NonNull String searchQuery, long lastSearchTime, String avatar) {
        this.searchQuery = searchQuery;
        this.lastSearchTime = lastSearchTime;
        this.avatar = avatar;
    }
}
