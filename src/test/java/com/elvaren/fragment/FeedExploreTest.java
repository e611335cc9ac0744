/*
 * Drives the feed and explore screens inside MainActivity against TestServer, which the static
 * block starts and points the trends property at. open builds a fresh activity and places a screen
 * in it. waitFor idles through TestServer until a condition holds. texts binds every adapter
 * position into a new holder to read one text view, so rows that are off screen are checked too.
 * The feed tests write followed users and tags into the app_prefs shared preferences before
 * opening the screen, and the explore test switches locale to cover a country without local
 * trends.
 */
package com.elvaren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;
import com.elvaren.TestServer;
import com.elvaren.activity.MainActivity;
import com.elvaren.adapter.FeedAdapter;
import com.elvaren.holder.UserHolder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The other-version feed and explore screens, opened in MainActivity's container (the host's part:
 * nothing of this version opens them), against the stand-in server and its trend pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FeedExploreTest {
    static {
        // Set once, before any test in the class runs, so every screen opened here sees the URL
        // with the port that TestServer.start returns.
        System.setProperty("elvaren.trends", "http://127.0.0.1:" + TestServer.start() + "/trends/");
    }

    /**
     * Kept so the explore test can find the screen its search opened in this activity's fragment
     * manager.
     */
    private MainActivity main;

    /**
     * Every call builds a new activity, so a second call in one test replaces main.
     */
    private View open(Fragment screen) {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        main.openScreen(screen, true);
        return screen.getView();
    }

    private static void waitFor(BooleanSupplier done) {
        // Asserts after idling, so a condition that never came true fails the test here.
        TestServer.idleUntil(done);
        assertTrue(done.getAsBoolean());
    }

    /** Explore's trends row, once trends have come. */
    private static View trendsRow(View screen) {
        // Position 1 is taken as the trends row. It is scrolled to and the looper idled so its
        // holder is laid out, because findViewHolderForAdapterPosition finds only attached
        // holders.
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(1).itemView;
    }

    /** Each row, as the list's adapter binds it: the text of its visible view of that id. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> texts(RecyclerView list, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        // Binding into fresh holders covers every position whatever is on screen. Rows without the
        // id, or with it not visible, are skipped: in the feed test three posts give only
        // "[#maps]".
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView text = row.itemView.findViewById(id);
            if (text != null && text.getVisibility() == View.VISIBLE) texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void feedShowsSavedUsersAndFollowedTagsNewestFirstPastAnUnknownUser() {
        // Written with commit so the values are stored before the screen reads them. The first
        // user is unknown to the server, yet three posts still arrive, so that user is passed over
        // rather than failing the load.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("observe_users", "[\"nobody_here\",\"marco_cooks\"]")
                .putString("subscribe_tags", "[\"maps\"]").commit();
        View screen = open(new FeedFragment());
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("[Tossing pizza dough with @anna.travels #cooking, Fresh pasta, step by step #cooking #pasta, "
                + "New map for the wall #maps]", texts(list, R.id.captionField).toString());
        assertEquals("[#maps]", texts(list, R.id.tag).toString());
        // The empty view stays hidden once posts are listed.
        assertEquals(View.GONE, screen.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void exploreShowsPopularWorldAndLocalTrendsSearchesAndHidesLocalForAnUnlistedCountry() {
        View screen = open(new ExploreFragment());
        View trends = trendsRow(screen);
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.topList)).getAdapter().getItemCount() == 7);
        RecyclerView world = trends.findViewById(R.id.worldTrendsList);
        RecyclerView local = trends.findViewById(R.id.localTrendsList);
        // World's 7 items are 2 tag rows and 5 user rows, as the two texts calls below show;
        // local's 4 items include 2 tag rows.
        waitFor(() -> world.getAdapter().getItemCount() == 7 && local.getAdapter().getItemCount() == 4);
        assertEquals("[#travel, #cooking]", texts(world, R.id.tag).toString());
        assertEquals("[anna.travels, anna.travels, anna.travels, marco_cooks, marco_cooks]", texts(world, R.id.username).toString());
        assertEquals("[#coffee, #trains]", texts(local, R.id.tag).toString());
        assertEquals(View.VISIBLE, trends.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, trends.findViewById(R.id.worldLoader).getVisibility());

        EditText search = screen.findViewById(R.id.searchField);
        // The padded, mixed-case name arrives below trimmed, lower-cased and prefixed with "@".
        search.setText(" Marco_Cooks ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(top instanceof UserFragment);
        assertEquals("@marco_cooks", top.getArguments().getString(MainActivity.SEARCH_KEY));

        // Finland has no trend page in TrendsUtils: the local tab strip stays hidden, the world's shows.
        RuntimeEnvironment.setQualifiers("fi-rFI");
        // The qualifiers are changed before this new activity is built, so the second explore
        // screen runs in that locale.
        View trends2 = trendsRow(open(new ExploreFragment()));
        assertEquals(View.GONE, trends2.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.VISIBLE, trends2.findViewById(R.id.tabsSingle).getVisibility());
        // With no local trends, the local list has no items at all.
        assertEquals(0, ((RecyclerView) trends2.findViewById(R.id.localTrendsList)).getAdapter().getItemCount());
    }

    @Test
    public void feedWithAnAdShowsItAboveEveryPostAndARecycledRowsPagerTurnsOnlyItsOwnPost() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("observe_users", "[\"marco_cooks\"]")
                .putString("subscribe_tags", "[\"hiking\"]").commit();
        FeedFragment feed = new FeedFragment();
        View screen = open(feed);
        // The ad loads before the posts come.
        Field admob = FeedFragment.class.getDeclaredField("admob");
        Field listener = NativeExpressAdView.class.getDeclaredField("adListener");
        admob.setAccessible(true);
        listener.setAccessible(true);
        ((AdListener) listener.get(admob.get(feed))).onAdLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Four items: the ad at position 0 and three posts, which is why the loop starts at 1.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        List<String> captions = new ArrayList<>();
        for (int i = 1; i < 4; i++) {
            UserHolder row = (UserHolder) adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            captions.add(row.captionField.getText().toString());
        }
        assertEquals("[Tossing pizza dough with @anna.travels #cooking, Fresh pasta, step by step #cooking #pasta, "
                + "Three days along the fjord #travel #hiking]", captions.toString());

        // A row that showed the fjord's three pictures is reused for the pasta's two and turned.
        UserHolder row = (UserHolder) adapter.createViewHolder(list, adapter.getItemViewType(3));
        adapter.bindViewHolder(row, 3);
        adapter.bindViewHolder(row, 2);
        row.viewPager.setCurrentItem(1);
        assertEquals("2/2", row.counter.getText().toString());
        adapter.bindViewHolder(row, 3);
        assertEquals("1/3", row.counter.getText().toString());
    }
}
