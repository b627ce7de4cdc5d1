package trinh.youremote.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.OutsideServers;
import trinh.youremote.LoopbackHost;
import trinh.youremote.R;
import trinh.youremote.adapter.GoogleSearchAutocompleteAdapter;
import trinh.youremote.content.Video;

/** The app's callers of the outside servers (YoutubeCall, RemotePlaylist, suggestions) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OutsideServersCallersTest {
    @Before
    public void outside() throws Exception {
        OutsideServers.start(new File("target/stubs"));
        OutsideServers.useFromThisJvm();
        LoopbackHost.use("127.0.0.2");
        Config.Init(RuntimeEnvironment.getApplication());
        Remote.Init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void searchPagesThroughResultsAndFindsNothingForUnknownWords() throws Exception {
        YoutubeCall youtube = new YoutubeCall();
        List<Video> first = youtube.search("music", "", null, false);
        assertFalse(first.isEmpty());
        assertTrue(youtube.hasMoreSearch());
        // The test expects the call with true to return the page after the first one, so no id may
        // appear on both.
        List<Video> second = youtube.search("music", "", null, true);
        assertFalse(second.isEmpty());
        Set<String> ids = new HashSet<>();
        for (Video v : first) ids.add(v.videoId);
        // Set.add gives false for an id already seen, so any video on both pages fails here.
        for (Video v : second) assertTrue("pages overlap", ids.add(v.videoId));
        for (Video v : first) {
            assertEquals(11, v.videoId.length());
            assertFalse(v.title.isEmpty());
            assertFalse(v.duration.isEmpty());
        }
        List<Video> jazzPiano = youtube.search("jazz piano", "", null, false);
        assertTrue(jazzPiano.size() > 2);
        assertEquals("Jazz Piano Night: Smooth Music for Evening", jazzPiano.get(0).title);
        assertTrue(youtube.search("xyzzy", "", null, false).isEmpty());
        assertEquals(1, youtube.search("sourdough", "", null, false).size());
        // One matching query word is enough, so adding a word finds one more video rather than
        // fewer.
        assertEquals(2, youtube.search("sourdough ramen", "", null, false).size());
    }

    @Test
    public void viewLabelsKeepTheirDecimalBeforeKOrM() {
        // The decimal is kept before scaling: 1.5 times 1000 gives 1500, and 2.3 times 1000000
        // gives 2300000.
        assertEquals(1500, new YoutubeCall().ParseBigint("1.5K views"));
        assertEquals(2300000, new YoutubeCall().ParseBigint("2.3M views"));
    }

    @Test
    public void homeListAndPlaylistItemsAreBuiltByTheParser() throws Exception {
        YoutubeCall youtube = new YoutubeCall();
        List<Video> home = youtube.videos("", null, null, null, false);
        assertFalse(home.isEmpty());
        String channel = home.get(0).chanelId;
        assertTrue(channel.startsWith("UC"));
        List<Video> uploads = youtube.playlistItems("UU" + channel.substring(2), null, false);
        assertFalse(uploads.isEmpty());
        for (Video v : uploads) assertEquals(channel, v.chanelId);
    }

    @Test
    public void suggestionsFollowTheTypedPrefix() {
        GoogleSearchAutocompleteAdapter adapter =
                new GoogleSearchAutocompleteAdapter(RuntimeEnvironment.getApplication(), R.layout.autocomple_list_item);
        ArrayList<?> found = adapter.autocomplete("mus");
        assertFalse(found.isEmpty());
        for (Object s : found) assertTrue(s.toString(), s.toString().toLowerCase().startsWith("mus"));
    }

    @Test
    public void playlistBackendStoresWhatTheAppSends() throws Exception {
        Config.setString("email", "tester@example.org");
        String id = RemotePlaylist.createPlaylist("Road trip", false);
        assertFalse(id.isEmpty());
        Video video = new YoutubeCall().search("music", "", null, false).get(0);
        assertTrue(RemotePlaylist.insertPlaylistItem(id, video));
        JSONArray items = RemotePlaylist.playlistItems(id, false);
        assertEquals(1, items.length());
        assertEquals(video.videoId, items.getJSONObject(0).getString("videoId"));
        assertTrue(RemotePlaylist.deletePlaylistItem(id, video.videoId));
        assertEquals(0, RemotePlaylist.playlistItems(id, false).length());

        assertTrue(RemotePlaylist.insertSubscribe(video.chanelId, video.chanelTitle, video.thumbnail));
        assertEquals(1, RemotePlaylist.subscriptions().length());
        assertTrue(RemotePlaylist.deleteSubscription(video.chanelId));
        assertEquals(0, RemotePlaylist.subscriptions().length());

        // The count of one holds because this email owns no other list: this test deletes every
        // list and subscription it makes, and the store survives between tests.
        assertEquals(1, RemotePlaylist.playList().length());
        assertTrue(RemotePlaylist.deletePlaylist(id));
        assertEquals(0, RemotePlaylist.playList().length());
    }

    @Test
    public void aFailedCallIsHandled() throws Exception {
        Config.setString("email", "nobody@example.org");
        // The proxy properties still point at the closed port, so every call fails locally rather
        // than going out.
        OutsideServers.stop();
        try {
            assertEquals(0, RemotePlaylist.playList().length());
            assertFalse(RemotePlaylist.deletePlaylist("1"));
            assertNotEquals(null, new YoutubeCall().search("music", "", null, false));
        } finally {
            OutsideServers.start(new File("target/stubs"));
            OutsideServers.useFromThisJvm();
        }
    }
}
