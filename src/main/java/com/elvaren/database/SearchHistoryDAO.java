/*
 * Reactive access to search history through two Flowable queries, one filtered by a query string,
 * and a Completable insert.
 */
package com.elvaren.database;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

import java.util.List;

public interface SearchHistoryDAO {

    public Flowable<List<SearchHistory>> getLastSearches();

    public Flowable<List<SearchHistory>> getLastSearches(String query);

    public Completable insertSearch(SearchHistory search);
}
