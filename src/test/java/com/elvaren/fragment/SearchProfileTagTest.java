/*
 * Robolectric tests for the search screen, user profiles and tag feeds, each driven through
 * MainActivity. setUp empties every database table and then builds a fresh activity, so the search
 * history starts empty. Screens are reached by tapping the search field, calling searchUser or
 * tapping a caption span. Each check reads the shown fragment, its SEARCH_KEY argument and the
 * texts of its list rows. Waits go through waitFor, which idles until a condition holds and then
 * asserts it.
 */
package com.elvaren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;
import com.elvaren.TestServer;
import com.elvaren.activity.MainActivity;
import com.elvaren.database.ReposterDatabase;
import com.elvaren.database.SearchHistory;
import com.elvaren.holder.InternalSpan;
import com.elvaren.holder.UserHolder;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Search, the profile and the tag feed, from MainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchProfileTagTest {
    static {
        // Runs once per class load, before any activity is built.
        TestServer.start();
    }

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        ReposterDatabase db = ReposterDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Room refuses clearAllTables on the main thread, so the call runs on the io scheduler and
        // the test blocks until it is done.
        Completable.fromAction(db::clearAllTables).subscribeOn(Schedulers.io()).blockingAwait();
        // Built only after the tables are empty, so the activity never reads rows left by an
        // earlier test.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        main = controller.get();
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private View screen() {
        return top().getView();
    }

    private RecyclerView list() {
        return screen().findViewById(R.id.recyclerView);
    }

    private String arg() {
        // The SEARCH_KEY argument of the shown screen, such as "@anna.travels" for a profile or
        // "#travel" for a tag feed.
        return top().getArguments().getString(MainActivity.SEARCH_KEY);
    }

    private static void waitFor(BooleanSupplier done) {
        TestServer.idleUntil(done);
        // Checks the condition once more, so the test fails here if the wait ended with it still
        // false.
        assertTrue(done.getAsBoolean());
    }

    /** The list's rows from the first, each row's text view of that id. */
    private List<String> rows(int textId) {
        RecyclerView list = list();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows are bound only when laid out, so each position is scrolled to and the looper
            // idled before its holder is read.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId);
            // Rows without a view of that id are skipped, so the result can be shorter than the
            // item count: four history items give three queries.
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    private void scrollToEnd() {
        // Lets pending layout run first; the 100000 px scroll then reaches the bottom of any list
        // the tests build, which is what asks for the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list().scrollBy(0, 100000);
    }

    private UserHolder post(int position) {
        // Scrolled into view and idled so that the holder is bound; the cast expects the row at
        // that position to be a post row.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (UserHolder) list().findViewHolderForAdapterPosition(position);
    }

    private static void tapSpan(TextView caption, String text) {
        Spanned spanned = (Spanned) caption.getText();
        // Finds the InternalSpan whose covered text equals text and calls its onClick, as a tap on
        // that word would.
        for (InternalSpan span : spanned.getSpans(0, spanned.length(), InternalSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                span.onClick(caption);
                return;
            }
        }
        // Fails the test when no span covers exactly that text.
        throw new AssertionError("no span " + text + " in " + spanned);
    }

    private void openSearch() {
        // Home's search field opens SearchFragment at once; the check on the next line relies on
        // that.
        main.findViewById(R.id.searchField).performClick();
        assertTrue(top() instanceof SearchFragment);
        // One frame: the shared-element transition gives Home's search view its name back on pre-draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void openProfile(String name, int rows) {
        // searchUser takes an @name or a #tag and shows UserFragment for it.
        main.searchUser(name);
        assertTrue(top() instanceof UserFragment);
        // rows counts every adapter item: for anna.travels, 4 is the header plus the first page,
        // and 6 is reached after one more page.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows);
    }

    private void insertSearch(String query, long time) {
        // The time decides the order shown; the third field is left null.
        ReposterDatabase.getInstance(main).searchHistoryDao().insertSearch(new SearchHistory(query, time, null))
                .subscribeOn(Schedulers.io()).blockingAwait();
    }

    @Test
    public void searchShowsHistoryNewestFirstFiltersAndOpensTappedRow() {
        // Times 100, 300 and 200 must list as marco_cooks (300), quiet_tom (200), anna.travels
        // (100), newest first.
        insertSearch("anna.travels", 100);
        insertSearch("marco_cooks", 300);
        insertSearch("quiet_tom", 200);
        openSearch();
        // Four items for three saved queries; the item without a query view is skipped by rows.
        waitFor(() -> list().getAdapter().getItemCount() == 4);
        assertEquals("[marco_cooks, quiet_tom, anna.travels]", rows(R.id.query).toString());

        ((EditText) screen().findViewById(R.id.searchField)).setText("an");
        waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertEquals("[anna.travels]", rows(R.id.query).toString());

        // Position 1 is the anna.travels row, behind the row without a query view at position 0.
        list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.click).performClick();
        assertTrue(top() instanceof UserFragment);
        assertEquals("@anna.travels", arg());
    }

    @Test
    public void typedSearchAddsAtDropsSpacesKeepsTagsToastsInvalidAndClipboardLinkReposts() {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Put on the clipboard before the screen opens, so the search screen can offer it; the
        // repost button later opens RepostFragment for this link.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://www.instagram.com/p/B1osloFerry/"));
        openSearch();
        EditText field = screen().findViewById(R.id.searchField);
        assertEquals(View.VISIBLE, screen().findViewById(R.id.buttonLayout).getVisibility());

        field.setText(" Marco_ Cooks ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The typed " Marco_ Cooks " loses its spaces, is lower-cased and gains an @, giving
        // "@marco_cooks".
        assertEquals("@marco_cooks", arg());
        main.onBackPressed();

        openSearch();
        field = screen().findViewById(R.id.searchField);
        field.setText("#Nordic");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A leading # keeps the text as a tag, lower-cased: "#Nordic" becomes "#nordic".
        assertEquals("#nordic", arg());
        waitFor(() -> list().getAdapter() != null);
        assertEquals("[Morning ferry in Oslo with @marco_cooks #travel #nordic]", rows(R.id.captionField).toString());
        main.onBackPressed();

        openSearch();
        field = screen().findViewById(R.id.searchField);
        field.setText("anna/travels");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A slash makes the name invalid: a toast shows and the search screen stays.
        assertEquals("Enter a valid username", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof SearchFragment);

        screen().findViewById(R.id.repost).performClick();
        waitFor(() -> top() instanceof RepostFragment);
        assertTrue(top() instanceof RepostFragment);
    }

    @Test
    public void profileShowsHeaderPostsNewestFirstPagesOnScrollAndIsSaved() throws Exception {
        openProfile("@anna.travels", 4);
        View header = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Anna Berg", ((TextView) header.findViewById(R.id.userFullName)).getText().toString());
        // The follower count is shown shortened, as "15.2K".
        assertEquals("15.2K", ((TextView) header.findViewById(R.id.followerCount)).getText().toString());
        assertEquals("Trains, maps and coffee.", ((TextView) header.findViewById(R.id.userBio)).getText().toString());
        header.findViewById(R.id.openInstagram).performClick();
        // The open button starts a view intent for the profile's web address.
        assertEquals("https://instagram.com/anna.travels", shadowOf(main).getNextStartedActivity().getDataString());

        // A later page that fails leaves the first page and no loader; reaching the end again retries.
        TestServer.whileDown(() -> {
            scrollToEnd();
            // Reaching the end adds a loading row, 4 + 1 = 5, while the next page is requested.
            assertEquals(5, list().getAdapter().getItemCount());
            // The failed page removes the loading row again, back to 4.
            waitFor(() -> list().getAdapter().getItemCount() == 4);
        });
        assertEquals(View.GONE, screen().findViewById(R.id.notFoundLayout).getVisibility());
        // Moves away from the end first, so the next scroll to the end counts as reaching it again
        // and retries the page.
        list().scrollBy(0, -50);
        scrollToEnd();
        waitFor(() -> list().getAdapter().getItemCount() == 6);
        // Six items are the header and five posts, listed newest first.
        assertEquals("[Coffee stop on the way home #coffee #travel, New map for the wall #maps, "
                + "Night train north. Thanks @quiet_tom for the tip! #trains, Three days along the fjord #travel #hiking, "
                + "Morning ferry in Oslo with @marco_cooks #travel #nordic]", rows(R.id.captionField).toString());

        openSearch();
        // Opening the profile saved anna.travels to the history, which now shows as one query row
        // among two items.
        waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertEquals("[anna.travels]", rows(R.id.query).toString());
    }

    @Test
    public void unknownUserShowsNotFoundPrivateUserPrivateAndNoPostsEmpty() {
        main.searchUser("@nobody_here");
        // An unknown name shows the not-found layout, whose text names what was searched.
        waitFor(() -> screen().findViewById(R.id.notFoundLayout).getVisibility() == View.VISIBLE);
        assertEquals("Nothing found for @nobody_here", ((TextView) screen().findViewById(R.id.userEmptyText)).getText().toString());

        // A private account gives a single item, its header, with the not-found layout over the
        // empty list.
        openProfile("@lena.private", 1);
        assertEquals(View.VISIBLE, screen().findViewById(R.id.notFoundLayout).getVisibility());
        assertEquals("This account is private", ((TextView) screen().findViewById(R.id.userEmptyText)).getText().toString());
        assertEquals("Lena Vogt", ((TextView) list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.userFullName)).getText().toString());

        // An account with no posts also gives only its header, with its own empty text.
        openProfile("@quiet_tom", 1);
        assertEquals("No posts yet", ((TextView) screen().findViewById(R.id.userEmptyText)).getText().toString());
    }

    @Test
    public void captionTagOpensTagFeedWhosePostsOpenTheirProfiles() {
        openProfile("@anna.travels", 4);
        // post(1) is the first post, under the header at position 0; tapping its #travel span
        // opens that tag's feed.
        tapSpan(post(1).captionField, "#travel");
        assertEquals("#travel", arg());
        waitFor(() -> list().getAdapter() != null);
        // Only the three posts whose captions hold #travel, newest first.
        assertEquals("[Coffee stop on the way home #coffee #travel, Three days along the fjord #travel #hiking, "
                + "Morning ferry in Oslo with @marco_cooks #travel #nordic]", rows(R.id.captionField).toString());

        // In the tag feed, both the avatar and the name of a post open its author's profile; going
        // back returns to the feed.
        post(0).avatarView.performClick();
        assertEquals("@anna.travels", arg());
        main.onBackPressed();
        post(0).username.performClick();
        assertEquals("@anna.travels", arg());
        main.onBackPressed();

        // An @mention span in a caption opens that user's profile, and so does one in the opened
        // profile's own posts.
        tapSpan(post(2).captionField, "@marco_cooks");
        assertEquals("@marco_cooks", arg());
        waitFor(() -> list().getAdapter() != null);
        tapSpan(post(1).captionField, "@anna.travels");
        assertEquals("@anna.travels", arg());
    }

    @Test
    public void tagFeedLeftBeforeItsPostsComeLeavesTheScreenItCameFrom() throws Exception {
        Fragment home = top();
        main.searchUser("#travel");
        Fragment tag = top();
        main.onBackPressed();
        // The answer is handled, with the screen gone, once its request is no longer pending.
        Field loading = UserFragment.class.getDeclaredField("isLoading");
        loading.setAccessible(true);
        waitFor(() -> {
            try {
                return !loading.getBoolean(tag);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The answer that came after the feed was left must not bring it back over home.
        assertEquals(home, top());
    }

    @Test
    public void aNextPageKeepsTheListWhereItWas() {
        openProfile("@anna.travels", 4);
        scrollToEnd();
        waitFor(() -> list().getAdapter().getItemCount() == 6);
        // The first visible row must stay past 0, so the list is not reset to its top when a page
        // is added.
        assertTrue(((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void profileLeftBeforeItsFirstRequestFailsLeavesTheScreenItCameFrom() throws Exception {
        Fragment home = top();
        Field loading = UserFragment.class.getDeclaredField("isLoading");
        loading.setAccessible(true);
        // With the server down, the profile's first request fails after the screen has been left.
        TestServer.whileDown(() -> {
            main.searchUser("@marco_cooks");
            Fragment profile = top();
            main.onBackPressed();
            waitFor(() -> {
                try {
                    return !loading.getBoolean(profile);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            // Runs whatever the failure queued on the main looper before the shown screen is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertEquals(home, top());
    }

    @Test
    public void typedTextStillFiltersTheHistoryWhenTheAppComesBack() {
        insertSearch("anna.travels", 100);
        insertSearch("marco_cooks", 300);
        openSearch();
        ((EditText) screen().findViewById(R.id.searchField)).setText("an");
        waitFor(() -> list().getAdapter().getItemCount() == 2);

        // Pauses and resumes the activity as when the app leaves and returns.
        controller.pause().resume();
        long end = System.currentTimeMillis() + 1000;
        // Idles for one second of wall-clock time so that anything the resume started can finish.
        TestServer.idleUntil(() -> System.currentTimeMillis() > end);
        // The "an" typed earlier must still limit the history to anna.travels.
        assertEquals("[anna.travels]", rows(R.id.query).toString());
    }
}
