/*
 * Drives each request class through its public entry point against the local TestServer, using an
 * activity as the context. The static block starts the server once for the class. Every callback
 * writes into the shared result array, and TestServer.idleUntil waits until the slot it watches is
 * filled; a test that sends a second request clears that slot first. Assertions then compare post
 * codes, user fields, stored config values or what the server recorded against its sample data.
 */
package com.elvaren.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.elvaren.TestServer;
import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareApp;
import com.elvaren.dto.Trend;
import com.elvaren.dto.User;
import com.elvaren.util.Post;
import com.elvaren.util.PostSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

/**
 * Each request class as its caller calls it, against the stand-in server and its sample data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RequestsTest {
    static {
        // Started in a static initializer so the server is up before any activity or request of
        // the class is built.
        TestServer.start();
    }

    private MainActivity main;
    /**
     * Callbacks store their results here. Slot 0 is also the completion flag that idleUntil polls,
     * so it must be null before each request. JUnit makes a new instance for each test, so the
     * slots start empty every time. Profile results fill all four slots in the order of
     * onSuccess's parameters.
     */
    private final Object[] result = new Object[4];

    @Before
    public void setUp() {
        // get() returns the activity without driving its lifecycle, which is enough here: the
        // requests only need it as their context.
        main = Robolectric.buildActivity(MainActivity.class).get();
    }

    /**
     * Reduces posts to their codes, so one assertEquals checks both which posts came back and
     * their order.
     */
    private List<String> codes(List<Post> posts) {
        List<String> codes = new ArrayList<>();
        for (Post post : posts) codes.add(post.code);
        return codes;
    }

    /**
     * onError fills only slot 0 and leaves the other slots as they were, so tests that expect an
     * error check slot 0 alone.
     */
    private ProfileLoader.Callback profileCallback() {
        return new ProfileLoader.Callback() {
            @Override
            public void onSuccess(User user, List<Post> posts, String nextCursor, boolean isMoreAvailable) {
                result[0] = user;
                result[1] = posts;
                result[2] = nextCursor;
                result[3] = isMoreAvailable;
            }

            @Override
            public void onError() {
                result[0] = "error";
            }
        };
    }

    private PostSearch.LinkSearchCallback linkCallback() {
        return new PostSearch.LinkSearchCallback() {
            @Override
            public void onComplete(Post post) {
                result[0] = post;
            }

            @Override
            public void onCanceled(String why) {
                result[0] = why;
            }
        };
    }

    @Test
    public void topRequestGivesPublicPostsMostLikedFirst() {
        new TopRequest().loadTop(main, new TopRequest.Callback() {
            @Override
            public void onSuccess(List<Post> posts) {
                result[0] = posts;
            }

            @Override
            public void onError() {
                result[0] = "error";
            }
        });
        // Either callback ends the wait; an error leaves the string "error" in slot 0, and the
        // cast below then fails.
        TestServer.idleUntil(() -> result[0] != null);
        List<Post> posts = (List<Post>) result[0];
        assertEquals(List.of("C2doughTos", "C1pastaStp", "B2fjordWalk", "B1osloFerry", "B5cafeStop", "B3nightTrn", "B4wallMaps"), codes(posts));
        // The first post's first media item must be a video whose URL points at the server's files
        // path.
        assertTrue(posts.get(0).first().isVideo);
        assertTrue(posts.get(0).first().videoUrl.endsWith("/files/clip.mp4"));
        assertEquals(3, posts.get(2).media.size());
        assertEquals(400, posts.get(2).first().height);
    }

    @Test
    public void profileLoaderPagesByCursor() {
        // A first page starts with user id 0 and an empty cursor. With five posts in all, it
        // returns three and reports more; the call below passes this page's id and cursor and gets
        // the last two, with no more.
        new ProfileLoader().loadProfile(main, "anna.travels", 0, "", profileCallback());
        TestServer.idleUntil(() -> result[0] != null);
        User user = (User) result[0];
        assertEquals("Anna Berg", user.fullName);
        assertEquals(5, user.postCount);
        assertEquals(List.of("B5cafeStop", "B4wallMaps", "B3nightTrn"), codes((List<Post>) result[1]));
        assertEquals(true, result[3]);

        String cursor = (String) result[2];
        // Cleared so the wait below holds for the second page instead of returning at once on the
        // first page's user.
        result[0] = null;
        new ProfileLoader().loadProfile(main, "anna.travels", user.id, cursor, profileCallback());
        TestServer.idleUntil(() -> result[0] != null);
        assertEquals(List.of("B2fjordWalk", "B1osloFerry"), codes((List<Post>) result[1]));
        assertEquals(false, result[3]);
    }

    @Test
    public void profileLoaderPrivateUserHasNoPosts() {
        // A private user still arrives through onSuccess, with an empty post list rather than an
        // error.
        new ProfileLoader().loadProfile(main, "lena.private", 0, "", profileCallback());
        TestServer.idleUntil(() -> result[0] != null);
        assertTrue(((User) result[0]).isPrivate);
        assertTrue(((List<Post>) result[1]).isEmpty());
    }

    @Test
    public void profileLoaderUnknownUserIsAnError() {
        new ProfileLoader().loadProfile(main, "nobody_here", 0, "", profileCallback());
        TestServer.idleUntil(() -> result[0] != null);
        assertEquals("error", result[0]);
    }

    @Test
    public void profileLoaderServerNotAnsweringIsAnError() throws Exception {
        // The request and its wait both run inside whileDown, so the whole exchange happens while
        // the server does not answer.
        TestServer.whileDown(() -> {
            new ProfileLoader().loadProfile(main, "anna.travels", 0, "", profileCallback());
            TestServer.idleUntil(() -> result[0] != null);
        });
        assertEquals("error", result[0]);
    }

    @Test
    public void tagLoaderGivesPublicPostsOfTheTag() {
        // The tag is passed with its leading '#', and the assertion expects the returned Trend's
        // tag without it.
        TagLoader.loadTag(main, "#travel", new TagLoader.Callback() {
            @Override
            public void onSuccess(Trend trend) {
                result[0] = trend;
            }

            @Override
            public void onError() {
                result[0] = "error";
            }
        });
        TestServer.idleUntil(() -> result[0] != null);
        Trend trend = (Trend) result[0];
        assertEquals("travel", trend.getTag());
        assertEquals(List.of("B5cafeStop", "B2fjordWalk", "B1osloFerry"), codes(trend.getPosts()));
    }

    @Test
    public void postSearchResolvesASharedLinkAndTheBundleCarriesIt() {
        String link = "https://www.instagram.com/p/B2fjordWalk/?igsh=abc";
        // checkSupportedLink accepts post paths such as /p/ and /reel/ and rejects a profile path.
        // checkInstagramLink looks only at the host, so a profile link passes it and another host
        // fails.
        assertTrue(PostSearch.checkSupportedLink(link));
        assertTrue(PostSearch.checkSupportedLink("https://instagram.com/reel/C2doughTos"));
        assertFalse(PostSearch.checkSupportedLink("https://www.instagram.com/anna.travels/"));
        assertTrue(PostSearch.checkInstagramLink("https://www.instagram.com/anna.travels/"));
        assertFalse(PostSearch.checkInstagramLink("https://example.com/p/B2fjordWalk"));

        PostSearch.searchLink(main, link, linkCallback());
        TestServer.idleUntil(() -> result[0] != null);
        Post post = (Post) result[0];
        // Set to a non-default value so the bundle round trip shows that the selection survives,
        // along with the media list and its heights.
        post.selectedMedia = 2;
        Post copy = new Post().withBundle(post.toBundle());
        assertEquals("anna.travels", copy.username);
        assertEquals("Anna Berg", copy.fullname);
        assertEquals("3002_1001", copy.mediaId);
        assertEquals(Long.valueOf(1719817200L), copy.date);
        assertEquals(2, copy.selectedMedia);
        assertEquals(3, copy.media.size());
        assertEquals(post.media.get(2).imageUrl, copy.media.get(2).imageUrl);
        assertEquals(400, copy.media.get(2).height);
    }

    @Test
    public void postSearchUnknownOrPrivateLinkGivesAMessage() {
        // Both failures come through onCanceled, carrying a message for the user.
        PostSearch.searchLink(main, "https://www.instagram.com/p/NoSuchPost/", linkCallback());
        TestServer.idleUntil(() -> result[0] != null);
        assertEquals("No post found for this link. It may have been deleted.", result[0]);

        result[0] = null;
        PostSearch.searchLink(main, "https://www.instagram.com/p/D1gardenMy/", linkCallback());
        TestServer.idleUntil(() -> result[0] != null);
        assertEquals("This post is from a private account.", result[0]);
    }

    @Test
    public void defaultsRequestStoresLatestVersion() {
        // Reset to 0 because the wait ends on any non-zero value; a version left over from earlier
        // would end it before the request finished.
        ShareApp.config.setLatestAppVersion(0);
        new DefaultsRequest().perform(main);
        TestServer.idleUntil(() -> ShareApp.config.getLatestAppVersion() != 0);
        assertEquals(124, ShareApp.config.getLatestAppVersion());
    }

    @Test
    public void statRequestRegistersTheInstallOnceAndPostsPurchases() {
        // Cleared so indexes 0 and 1 are this test's requests; each entry is the request path, a
        // space and the JSON body.
        StandInServer.RECEIVED.clear();
        StatRequest.installEvent(main);
        TestServer.idleUntil(() -> ShareApp.config.isInstallTracked());
        String id = ShareApp.config.getID();
        StatRequest.installEvent(main);
        StatRequest.purchaseFound(main, "{\"orderId\":\"GPA.1\"}");
        // Waiting for two entries and then requiring exactly two shows that the second
        // installEvent sent no second registration.
        TestServer.idleUntil(() -> StandInServer.RECEIVED.size() >= 2);
        assertEquals(2, StandInServer.RECEIVED.size());
        assertTrue(StandInServer.RECEIVED.get(0).startsWith("/register {"));
        assertTrue(StandInServer.RECEIVED.get(0).contains(id));
        assertTrue(StandInServer.RECEIVED.get(1).startsWith("/purchaseFound {"));
        assertTrue(StandInServer.RECEIVED.get(1).contains("GPA.1"));
    }

    @Test
    public void videoRepostRequestGivesAUrlTheServerServes() {
        // The video URL points at the test server's own file, built from the port that start()
        // returns.
        String videoUrl = "http://127.0.0.1:" + TestServer.start() + "/files/clip.mp4";
        VideoRepostRequest.VideoRepostCallback callback = new VideoRepostRequest.VideoRepostCallback() {
            @Override
            public void onSuccess(String url) {
                result[0] = url;
            }

            @Override
            public void onError() {
                result[0] = "error";
            }
        };
        VideoRepostRequest.perform(main, videoUrl, "@marco_cooks", callback);
        TestServer.idleUntil(() -> result[0] != null);
        // The result is the prepared copy under /prepared/, with the watermark text as a query
        // parameter and its '@' percent-encoded as %40.
        assertEquals("http://127.0.0.1:" + TestServer.start() + "/prepared/clip.mp4?watermark=%40marco_cooks", result[0]);

        result[0] = null;
        VideoRepostRequest.perform(main, "http://127.0.0.1:1/gone.mp4", "@marco_cooks", callback);
        TestServer.idleUntil(() -> result[0] != null);
        assertEquals("error", result[0]);
    }
}
