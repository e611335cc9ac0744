/*
 * Checks the search-history DAO from the ReposterDatabase singleton. Three inserted queries come
 * back sorted by their numeric second argument, highest first, and a text filter narrows them. The
 * open stream from getLastSearches emits a new list after a later insert. Each write is subscribed
 * on the io scheduler and blocked on, so every assertion runs after its insert has finished.
 */
package com.elvaren.database;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subscribers.TestSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    @Test
    public void lastSearchesAreNewestFirstFilteredAndFollowInserts() {
        SearchHistoryDAO dao = ReposterDatabase.getInstance(RuntimeEnvironment.getApplication()).searchHistoryDao();
        dao.insertSearch(new SearchHistory("@alice", 100, null)).subscribeOn(Schedulers.io()).blockingAwait();
        dao.insertSearch(new SearchHistory("@bob", 300, null)).subscribeOn(Schedulers.io()).blockingAwait();
        dao.insertSearch(new SearchHistory("#sunset", 200, null)).subscribeOn(Schedulers.io()).blockingAwait();

        // test() keeps the subscription open, so this subscriber also receives the list emitted
        // after the later insert; awaitCount(1) waits only for the first list.
        TestSubscriber<List<SearchHistory>> all = dao.getLastSearches().subscribeOn(Schedulers.io()).test();
        all.awaitCount(1);
        assertEquals("[@bob, #sunset, @alice]", queries(all.values().get(0)));

        // Of the three queries only "@alice" contains "li", so the filter matches a substring of
        // the query text.
        List<SearchHistory> filtered = dao.getLastSearches("li").subscribeOn(Schedulers.io()).blockingFirst();
        assertEquals("[@alice]", queries(filtered));

        // Inserting "@alice" again with 400 still gives three entries, not four: the older row is
        // replaced, and 400 moves it to the front.
        dao.insertSearch(new SearchHistory("@alice", 400, "a.png")).subscribeOn(Schedulers.io()).blockingAwait();
        all.awaitCount(2);
        // Exactly two emissions so far: the first list and one for this insert.
        all.assertValueCount(2);
        assertEquals("[@alice, @bob, #sunset]", queries(all.values().get(1)));
        all.cancel();
    }

    /**
     * The separator is added only once the builder holds more than the opening "[", so the first
     * query gets none.
     */
    private static String queries(List<SearchHistory> list) {
        StringBuilder text = new StringBuilder("[");
        for (SearchHistory item : list) {
            text.append(text.length() > 1 ? ", " : "").append(item.searchQuery);
        }
        return text.append("]").toString();
    }
}
