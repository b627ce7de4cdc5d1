package trinh.youremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static trinh.youremote.ConnectedRemote.dialog;
import static trinh.youremote.ConnectedRemote.idle;
import static trinh.youremote.ConnectedRemote.inDialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import trinh.youremote.adapter.PlaylistAdapter;
import trinh.youremote.adapter.VideoListAdapter;
import trinh.youremote.content.Device;
import trinh.youremote.content.Devices;
import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.content.Video;
import trinh.youremote.content.VideoPlaylist;
import trinh.youremote.content.YouTubeVideo;
import trinh.youremote.io.Config;
import trinh.youremote.io.Remote;
import trinh.youremote.io.RemoteService;
import trinh.youremote.popup.DialogOpen;

/** Rules of the tabs' parts: VideoListAdapter, DialogOpen, the playlist sync, Video parsing. */
@RunWith(RobolectricTestRunner.class)
public class TabRulesTest {
    /**
     * A bare Activity, built anew for each test, that serves as the Context and parent for the
     * adapters, dialogs and inflated views.
     */
    private Activity activity;

    @Before
    public void fresh() throws Exception {
        // The host is pinned first so that Remote.Init and any address lookups that follow see
        // 127.0.0.4. Config is initialised before anything reads or writes it through
        // Config.getString or Config.setBoolean.
        LoopbackHost.use("127.0.0.4");
        ConnectedRemote.reset();
        Config.Init(RuntimeEnvironment.getApplication());
        Remote.Init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void clean() {
        ConnectedRemote.reset();
    }

    /**
     * Every helper video has the duration PT3M5S, which the rows are expected to show as "3:05".
     */
    private static Video video(String id, String title) {
        Video v = new Video(id, title);
        v.setDuration("PT3M5S");
        return v;
    }

    @Test
    public void videoListAdapterPagesMarksTheCurrentRowAndShowsMessages() throws Exception {
        ListView list = new ListView(activity);
        VideoListAdapter adapter = new VideoListAdapter(activity, R.layout.fragment_queues);
        adapter.setRowLayout(R.layout.row_video_list);
        // The footer holds the loading row, alert text, reload button and clear button, and the
        // adapter switches their visibility.
        View footer = activity.getLayoutInflater().inflate(R.layout.footer_videolist, null);
        adapter.setFooterView(footer, list);
        TextView count = new TextView(activity);
        adapter.setTextViewCount(count);
        // The key under which the adapter stores its rows in Config; the test reads the stored
        // JSON array back under "playlistnow".
        adapter.setSaveListID("playlistnow");
        adapter.setShowClear(true);
        list.setAdapter(adapter);
        View loading = footer.findViewById(R.id.loading), alert = footer.findViewById(R.id.alert_text),
                reload = footer.findViewById(R.id.button_reload), clear = footer.findViewById(R.id.button_clear_list);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.GONE, alert.getVisibility());

        // a page loads: loading row, then the rows appended after the earlier page
        adapter.showloading();
        assertEquals(View.VISIBLE, loading.getVisibility());
        // With no current row (current is -1) the counter reads current+1 over the size, so three
        // rows give "0/3".
        for (int i = 0; i < 3; i++) adapter.addItem(video("id" + i, "Video " + i));
        adapter.hideloading();
        adapter.notifyDataSetChanged();
        assertEquals(View.GONE, loading.getVisibility());
        // The clear button appears once the list has rows, because setShowClear(true) was called.
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals("0/3", count.getText().toString());
        adapter.addItem(video("id3", "Video 3"));
        adapter.notifyDataSetChanged();
        assertEquals("0/4", count.getText().toString());

        // current row: out of range ignored, marked, the count follows, inserts go after it
        adapter.setCurrent(9, list);
        assertEquals(-1, adapter.current);
        assertFalse(adapter.isCurrent("id1"));
        adapter.setCurrent(1, list);
        assertTrue(adapter.isCurrent("id1"));
        // Current index 1 gives 1+1=2 over 4 rows, hence "2/4".
        assertEquals("2/4", count.getText().toString());
        int overlay = activity.getResources().getColor(R.color.black_overlay);
        // The current row's background is the black_overlay colour, and other rows get a
        // ColorDrawable of colour 0.
        assertEquals(overlay, ((ColorDrawable) adapter.getView(1, null, list).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) adapter.getView(0, null, list).getBackground()).getColor());
        // insertItem places a row right after the current one, so "new" lands at index 2. The
        // duplicate "id0" and the row with an empty id are not added, which leaves 4+1=5 rows.
        adapter.insertItem(video("new", "Next"));
        adapter.insertItem(video("id0", "Duplicate"));
        adapter.insertItem(video("", "No id"));
        assertEquals(2, adapter.getVideoPosition("new"));
        assertEquals(5, adapter.getCount());
        // The rows were id0, id1, new, id2, id3. Removing row 0 leaves four rows, and current
        // moves from 1 to 0, giving "1/4".
        adapter.remove(0); // a row before the current one: current steps back with its row
        assertTrue(adapter.isCurrent("id1"));
        assertEquals("1/4", count.getText().toString());
        // Removing the current row itself clears current, and getCurrentVideo then returns a video
        // with an empty id rather than null.
        adapter.remove(0);
        assertEquals(-1, adapter.current);
        assertEquals("", adapter.getCurrentVideo().videoId);

        // a message row: title only, not saved, not in the items sent to the TV
        adapter.addItem(new Video("", "Loading more"));
        adapter.notifyDataSetChanged();
        int last = adapter.getCount() - 1;
        View row = adapter.getView(last, null, list);
        assertEquals(1, adapter.getItemViewType(last));
        assertEquals("Loading more", ((TextView) row.findViewById(R.id.textView_title)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.imageView_thumbnail).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.textView_duration).getVisibility());
        // There are four rows (new, id2, id3 and the message), but getItems and the saved JSON
        // both hold only the three real videos.
        assertEquals(3, adapter.getItems().length());
        assertEquals(3, new JSONArray(Config.getString("playlistnow", "")).length());
        assertEquals("3:05", ((TextView) adapter.getView(0, null, list).findViewById(R.id.textView_duration)).getText().toString());

        // messages: text alone, or with a reload button that runs the listener
        adapter.showMessage("No video", null);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(View.GONE, reload.getVisibility());
        List<String> reloaded = new ArrayList<>();
        adapter.showMessage("Error while loading", v -> reloaded.add("again"));
        assertEquals(View.VISIBLE, reload.getVisibility());
        reload.performClick();
        assertEquals(1, reloaded.size());
        // clear() hides the alert, the reload button and the clear button, and empties the counter
        // even though a current row was set just before.
        adapter.setCurrent(0, list);
        adapter.clear();
        assertEquals(View.GONE, alert.getVisibility());
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals("", count.getText().toString());

        // a saved list is appended again on load; a cleared list has no current row
        adapter.addItem(video("keep", "Kept"));
        adapter.notifyDataSetChanged();
        assertEquals("0/1", count.getText().toString());
        // A second adapter with the same save id reloads the stored row, duration included; get
        // past the end returns null instead of throwing.
        VideoListAdapter reopened = new VideoListAdapter(activity, R.layout.fragment_queues);
        reopened.setSaveListID("playlistnow");
        reopened.loadDB();
        assertEquals("keep", reopened.get(0).videoId);
        assertEquals("3:05", reopened.get(0).duration);
        assertNull(reopened.get(5));
    }

    @Test
    public void playlistAdapterRowWithoutIdShowsNoCount() {
        // A playlist with an id shows its count as "5 videos". A title-only entry shows an empty
        // info line even on a recycled row that still held text.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, R.layout.fragment_account, new ArrayList<>());
        VideoPlaylist mix = new VideoPlaylist(), title = new VideoPlaylist();
        mix.id = "PL1";
        mix.count = 5;
        title.title = "Subscriptions";
        adapter.addItem(mix);
        adapter.addItem(title);
        ListView list = new ListView(activity);
        View row = adapter.getView(0, null, list);
        assertEquals("5 videos", ((TextView) row.findViewById(R.id.textView_info)).getText().toString());
        row = adapter.getView(1, row, list); // the recycled row
        assertEquals("", ((TextView) row.findViewById(R.id.textView_info)).getText().toString());
    }

    /** An older TV on 127.0.0.1:1987: records the actions it gets, answers {"status":"success"}. */
    private static HttpServer olderTv(List<String> actions) throws Exception {
        // The test waits for free ports before binding 1987, so the bind does not clash with a
        // server from an earlier test.
        ConnectedRemote.awaitFreePorts();
        HttpServer tv = HttpServer.create(new InetSocketAddress("127.0.0.1", 1987), 0);
        // The handler runs on the server's thread, so the list is locked here and by readers on
        // the test thread. The regex keeps only the action value, so "...&action=22&..." is
        // recorded as "22". The answer never carries "insert".
        tv.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            synchronized (actions) {
                actions.add(query.replaceAll(".*action=([^&]*).*", "$1"));
            }
            byte[] body = "{\"status\":\"success\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tv.start();
        return tv;
    }

    /**
     * Polls up to 100 times, 50 ms apart, for about five seconds. Each round runs idle() so that
     * main-thread work triggered by the TV's answers can send the next request. On timeout it
     * fails with what was recorded.
     */
    private void await(List<String> actions, int n) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            synchronized (actions) {
                if (actions.size() >= n) return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the TV got " + actions);
    }

    @Test
    public void dialogOpenShowsWhatApplies() throws Exception {
        Video video = video("abc", "A video");
        DialogOpen open = new DialogOpen(activity);
        open.setVideo(video);
        open.show();
        // not connected, no channel: remote actions and subscribe hidden
        assertEquals(View.GONE, inDialog(R.id.play_button).getVisibility());
        assertEquals(View.GONE, inDialog(R.id.add_button).getVisibility());
        assertEquals(View.GONE, inDialog(R.id.button_insert_to_queues).getVisibility());
        assertEquals(View.GONE, inDialog(R.id.button_subscribe).getVisibility());
        assertEquals(View.VISIBLE, inDialog(R.id.button_play_local).getVisibility());
        // Local play closes the dialog.
        inDialog(R.id.button_play_local).performClick();
        assertFalse(dialog().isShowing());

        // Once the remote is connected, local play is disabled and the video has a channel, the
        // visibility flips for each of these buttons.
        RemoteService.connected = true;
        Config.setBoolean("playlocal_disabled", true);
        video.setChannelId("UCchannel");
        DialogOpen again = new DialogOpen(activity);
        again.setVideo(video);
        again.show();
        assertEquals(View.VISIBLE, inDialog(R.id.play_button).getVisibility());
        assertEquals(View.VISIBLE, inDialog(R.id.button_insert_to_queues).getVisibility());
        assertEquals(View.VISIBLE, inDialog(R.id.button_subscribe).getVisibility());
        assertEquals(View.GONE, inDialog(R.id.button_play_local).getVisibility());

        // the picker: "new", "subscribe" with a channel; the backend's failure adds nothing
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        inDialog(R.id.button_add_to_playlist).performClick();
        ListView picker = inDialog(R.id.listview_addplaylist);
        // The sleep, then idle(), lets the picker's load finish and its posted results run before
        // the rows are counted.
        Thread.sleep(300);
        idle();
        assertEquals(2, picker.getAdapter().getCount());
        assertEquals("new", ((trinh.youremote.content.VideoPlaylist) picker.getAdapter().getItem(0)).id);
        ConnectedRemote.tapRow(picker, 0);
        // a title needs two characters; cancel closes
        ((EditText) inDialog(R.id.editText_title)).setText("A");
        inDialog(R.id.button_ok).performClick();
        assertTrue(dialog().isShowing());
        inDialog(R.id.button_cancel).performClick();
        assertFalse(dialog().isShowing());

        // Without a channel the picker holds only the "new" entry.
        video.setChannelId("");
        DialogOpen none = new DialogOpen(activity);
        none.setVideo(video);
        none.show();
        inDialog(R.id.button_add_to_playlist).performClick();
        assertEquals(1, ((ListView) inDialog(R.id.listview_addplaylist)).getAdapter().getCount());
    }

    @Test
    public void dialogOpenSendsToTheTvAndAsksAnOlderOneToUpdate() throws Exception {
        List<String> actions = new ArrayList<>();
        HttpServer tv = olderTv(actions);
        try {
            Device device = new Device();
            device.ip = "127.0.0.1";
            Devices.setCurrentDevice(device);
            RemoteService.connected = true;
            // Each pass opens a fresh dialog and presses one button: play (4), add (22) or insert
            // (38). Every press is expected to close the dialog.
            RemoteService.called_stop_service = true;
            int[] buttons = {R.id.play_button, R.id.add_button, R.id.button_insert_to_queues};
            for (int b : buttons) {
                DialogOpen open = new DialogOpen(activity);
                open.setVideo(video("abc", "A video"));
                open.show();
                inDialog(b).performClick();
                assertFalse(dialog().isShowing());
            }
            // an answer to insert (38) without "insert": the upgrade toast, then the store page (27)
            await(actions, 4);
            assertEquals("You need Upgrade new version", ShadowToast.getTextOfLatestToast());
            synchronized (actions) {
                assertTrue(actions.toString(), actions.containsAll(List.of("4", "22", "38", "27")));
            }
        } finally {
            tv.stop(0);
        }
    }

    @Test
    public void playlistSyncFollowsTheTvsAnswer() throws Exception {
        List<String> notified = new ArrayList<>();
        // The hook counts how often the playlist reports a change.
        PlaylistStatic.setNotifyChange(() -> notified.add("changed"));
        JSONObject answer = new JSONObject("{\"skin\":\"playlist\",\"count\":3,\"current\":\"b2\",\"auto_play\":false,\"videos\":["
                + "{\"videoId\":\"a1\",\"title\":\"A\",\"thumbnail\":\"t\",\"duration\":\"PT1M5S\"},"
                + "{\"videoId\":\"b2\",\"title\":\"B\",\"thumbnail\":\"t\"},"
                + "{\"videoId\":\"a1\",\"title\":\"A again\",\"thumbnail\":\"t\"}]}");
        // A prior entry that the TV's list replaces.
        PlaylistStatic.add(new Video("old", "Old"), true);
        // The second "a1" is dropped, "b2" becomes current at index 1, and PT1M5S becomes "1:05".
        // The answer has auto_play, so hasAutoPlay is set while its value is false. One
        // notification follows.
        RemoteService.parse_Json_response(answer);
        assertEquals(List.of("a1", "b2"), PlaylistStatic.getIds()); // duplicates are skipped
        assertEquals(1, PlaylistStatic.getCurrentPos());
        assertEquals("1:05", PlaylistStatic.videos.get(0).duration);
        assertTrue(PlaylistStatic.hasAutoPlay);
        assertFalse(PlaylistStatic.auto_play);
        assertEquals(1, notified.size());

        // no auto_play key: off and not shown; an empty list keeps the old one but still notifies
        answer.remove("auto_play");
        answer.put("videos", new JSONArray());
        RemoteService.sync_playlist_data(answer);
        assertFalse(PlaylistStatic.hasAutoPlay);
        assertEquals(2, PlaylistStatic.size());
        assertEquals(2, notified.size());
        // no "current": nothing changes; an item without title ends the list there, unnotified
        answer.remove("current");
        RemoteService.sync_playlist_data(answer);
        assertEquals(2, notified.size());
        // The second item has no title, so the list ends after "x1", and this replacement is not
        // notified either.
        answer.put("current", "x1").put("videos", new JSONArray("[{\"videoId\":\"x1\",\"title\":\"X\",\"thumbnail\":\"t\"},{\"videoId\":\"y1\"}]"));
        RemoteService.sync_playlist_data(answer);
        assertEquals(List.of("x1"), PlaylistStatic.getIds());
        assertEquals(2, notified.size());

        // the TV's status moves the current video; the stored list comes back after a restart
        PlaylistStatic.add(new Video("z1", "Z"), false);
        RemoteService.changeStatus("z1", 1000, 10);
        assertEquals(1, PlaylistStatic.getCurrentPos());
        PlaylistStatic.saveDB();
        PlaylistStatic.videos.clear();
        PlaylistStatic.loadDB();
        assertEquals(List.of("x1", "z1"), PlaylistStatic.getIds());

        // an empty TV (count 0) gets the remote's list (25); a web TV player queues it
        Device web = new Device();
        web.ip = "127.0.0.9";
        web.type = Device.WEB;
        Devices.setCurrentDevice(web);
        // last_actions is emptied so that index 0 is the request this answer triggers. A count of
        // 0 makes the remote send action 25 with its two stored videos as a JSON string.
        RemoteService.last_actions = new JSONArray();
        RemoteService.parse_Json_response(new JSONObject("{\"count\":0,\"skin\":\"playlist\"}"));
        JSONObject sent = RemoteService.last_actions.getJSONObject(0);
        assertEquals(25, sent.getInt("action"));
        assertEquals(2, new JSONArray(sent.getJSONObject("data").getString("videos")).length());
    }

    @Test
    public void videoParsesDurationsViewCountsAndTypes() throws Exception {
        Video v = new Video();
        // Each row holds the raw duration, the displayed text and the milliseconds. For example,
        // PT1H5S is 3600+5 seconds, shown as "1:00:05" and stored as 3605000. Video and
        // YouTubeVideo must agree on every row.
        String[][] durations = {{"PT1H2M3S", "1:02:03", "3723000"}, {"PT4M5S", "4:05", "245000"}, {"PT4M", "4:00", "240000"},
                {"PT1H5S", "1:00:05", "3605000"}, {"PT1H", "1:00:00", "3600000"}, {"PT45S", "00:45", "45000"}};
        for (String[] d : durations) {
            YouTubeVideo older = new YouTubeVideo();
            older.setDuration(d[0]);
            v.setDuration(d[0]);
            assertEquals(d[1], v.duration);
            assertEquals(d[1], older.duration);
            assertEquals(Long.parseLong(d[2]), v.getNumDuration());
            assertEquals(Long.parseLong(d[2]), older.getNumDuration());
        }
        // An already formatted value is kept, and the number stays 45000 from the last row, PT45S.
        v.setDuration("12:34"); // already formatted: kept, number unchanged
        assertEquals("12:34", v.duration);
        assertEquals(45000, v.getNumDuration());
        // A value that does not parse is kept as given.
        v.setDuration("PTxS");
        assertEquals("PTxS", v.duration);
        // An empty duration means none, while "00:00" reads as "live" and still counts as having a
        // duration.
        v.setDuration("");
        assertFalse(v.hasDuration());
        v.setDuration("00:00");
        assertEquals("live", v.getStringDuration());
        assertTrue(v.hasDuration());

        // 1500 gives "1.5K views" and 2500000 gives "2.5M views", but exactly 1000 is not
        // shortened.
        v.setViewCount(1500);
        assertEquals("1.5K views", v.getViewCountString());
        v.setViewCount(2500000);
        assertEquals("2.5M views", v.getViewCountString());
        v.setViewCount(1000);
        assertEquals("1000 views", v.getViewCountString());
        // A count given as text is shown as written. view_count becomes 1, not 7, so the text is
        // not parsed into the number.
        v.setViewCount("12K views");
        assertEquals("12K views", v.getViewCountString());
        Video marker = new Video();
        marker.setViewCount("7 views");
        assertEquals(1, marker.view_count);

        v.setType("youtube#playlist");
        assertEquals(Video.TYPE_LIST, v.getType());
        // After an unrecognised type string, getType still answers TYPE_LIST here.
        v.setType("x");
        assertEquals(Video.TYPE_LIST, v.getType());
        v.setChannel("UCabc");
        assertTrue(v.isType(Video.TYPE_CHANNEL));
        v.setVideoId("a");
        assertTrue(v.isType(Video.TYPE_VIDEO));
        assertFalse(v.hasVideo());
        // Setting a list id makes the post data's type "playlist".
        v.setListId("PLabc");
        assertEquals("playlist", v.getPostData().get("type"));

        // The "published:" prefix is stripped from the date.
        v.setCreatedDate("published:2 days ago");
        assertEquals("2 days ago", v.getCreatedDate());
        v.setChannelTitle("Channel");
        v.setThumbnail("thumb");
        assertEquals("thumb", v.getchannelThumbnail());
        // getJson writes the channel title as "author". When both keys are present, the
        // constructor takes "chanelTitle". duration_num is read back as the number, and the list
        // id comes back as videoId.
        JSONObject json = v.getJson();
        assertEquals("Channel", json.getString("author"));
        json.put("chanelTitle", "Later wins").put("duration_num", 9000);
        Video back = new Video(json);
        assertEquals("Later wins", back.chanelTitle);
        assertEquals(9000, back.getNumDuration());
        assertEquals("PLabc", back.videoId);
    }
}
