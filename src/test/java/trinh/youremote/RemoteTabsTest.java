/*
 * Drives each bottom tab of a remote that is already connected, through its widgets.
 * ConnectedRemote opens the remote joined to a TV on loopback, r.tab switches tabs and returns the
 * fragment, and r.awaitPlayed waits for an action code the TV received and returns its data. The
 * TV and remote share PlaylistStatic in this JVM, so queue checks read one list that both sides
 * change. ConnectedRemote.stall() makes requests hang until its ServerSocket is closed, while
 * OutsideServers.useFromThisJvm() lets later requests be answered, so tests can leave or reopen
 * views while earlier work is still running. Results reach the views through the main looper, so
 * every check waits with host.await or host.run.
 */
package trinh.youremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trinh.youremote.ConnectedRemote.dialog;
import static trinh.youremote.ConnectedRemote.inDialog;
import static trinh.youremote.ConnectedRemote.tapRow;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import stubs.OutsideServers;
import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.content.Video;
import trinh.youremote.adapter.GoogleSearchAutocompleteAdapter;
import trinh.youremote.adapter.PlaylistAdapter;
import trinh.youremote.adapter.VideoListAdapter;
import trinh.youremote.io.Config;
import trinh.youremote.io.Remote;
import trinh.youremote.io.RemotePlaylist;
import trinh.youremote.io.YoutubeCall;
import trinh.youremote.ui.search.SearchFragment;
import trinh.youremote.ui.queues.QueuesFragment;

/** The remote's tabs as the app joins them: bottom navigation, a TV on loopback, the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTabsTest {
    /**
     * A new connected remote for each test, closed after it.
     */
    private ConnectedRemote r;

    @Before
    public void connect() throws Exception {
        r = new ConnectedRemote();
    }

    @After
    public void close() {
        r.close();
    }

    @Test
    public void queueTabFollowsTheTvAndSendsItsCommands() throws Exception {
        // Three videos with the second (i == 1) as current, so the count label reads 2/3: index 1
        // plus one, of three rows.
        for (int i = 0; i < 3; i++) PlaylistStatic.add(new Video("vid" + i, "Video " + i), i == 1);
        QueuesFragment q = r.tab(R.id.navigation_queues);
        r.host.await(() -> q.playlistadapter.getCount() == 3);
        assertEquals(1, q.playlistadapter.current);
        assertEquals("2/3", ((TextView) q.getView().findViewById(R.id.textViewCount)).getText().toString());

        // the TV reports its status: current row and progress follow
        HashMap<String, String> status = new HashMap<>();
        status.put("current", "vid2");
        // Durations are sent as strings; 50000 of 200000 is 250 per mille on the seek bar, and
        // 00:50 of 03:20 on the time label.
        status.put("duration", "200000");
        status.put("duration_current", "50000");
        ServerService.sendToRemote(23, status);
        SeekBar bar = q.getView().findViewById(R.id.seekBar_play);
        r.host.await(() -> q.playlistadapter.current == 2 && bar.getProgress() == 250);
        assertEquals("00:50/03:20", ((TextView) q.getView().findViewById(R.id.textView_showtime)).getText().toString());

        // a tap plays the row on the TV
        ListView list = q.getView().findViewById(R.id.video_list);
        // A tap sends action 4 with that row's videoid and moves the adapter's current row to it
        // at once.
        tapRow(list, 0);
        assertEquals("vid0", r.awaitPlayed(4).getString("videoid"));
        assertEquals(0, q.playlistadapter.current);

        // transport buttons
        int[][] buttons = {{R.id.button_play, 5}, {R.id.button_pause, 6}, {R.id.button_prev, 20}, {R.id.button_next, 21}};
        for (int[] b : buttons) {
            // Each press waits until no request is under way, so each button's own action code
            // (play 5, pause 6, prev 20, next 21) is the one awaited.
            r.host.await(() -> !Remote.sending);
            q.getView().findViewById(b[0]).performClick();
            r.awaitPlayed(b[1]);
        }

        // seek bar: a drag sends the per-mille position
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 300, true);
        // The drag to 300 is only sent when tracking stops, as action 7 with progress 300.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(300, r.awaitPlayed(7).getInt("progress"));

        // volume dialog
        Remote.current_volumn = 50;
        q.getView().findViewById(R.id.button_volumn).performClick();
        inDialog(R.id.button_up).performClick();
        AudioManager audio = (AudioManager) r.host.app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        r.host.await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max * 60 / 100);
        for (int percent = 50; percent >= 40; percent -= 10) {
            inDialog(R.id.button_down).performClick();
            int expected = max * percent / 100;
            r.host.await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == expected);
        }
        dialog().dismiss();

        // auto play switch
        Switch auto = list.getRootView().findViewById(R.id.button_auto_play);
        // The switch is outside the fragment's list, so it is found from the root view.
        assertEquals(View.VISIBLE, auto.getVisibility());
        boolean was = auto.isChecked();
        r.played.clear(); // the list's first showing sets the switch and sends its state back
        // A click flips the switch, sends action 39 and sets PlaylistStatic.auto_play to the
        // opposite of before.
        auto.performClick();
        r.awaitPlayed(39);
        assertEquals(!was, PlaylistStatic.auto_play);

        // remove a row from its menu (the row's button carries its position as id); the last row, as the remote
        // removes by position and the TV by id from the list that both share in this JVM, in either order
        View actions = list.getAdapter().getView(2, null, list).findViewById(2);
        actions.performClick();
        // The first menu item removes the row: action 29 with its videoid, and vid2 leaves the
        // shared list, leaving two rows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("vid2", r.awaitPlayed(29).getString("videoid"));
        r.host.await(() -> PlaylistStatic.getVideoPosition("vid2") == -1);
        assertEquals(2, q.playlistadapter.getCount());

        // left and opened again: the list comes back from the TV
        r.tab(R.id.navigation_home);
        // The fragment returned on reopening is the one queried, and its list must come back with
        // the two remaining rows.
        QueuesFragment again = r.tab(R.id.navigation_queues);
        r.host.await(() -> again.playlistadapter.getCount() == 2);

        // clear
        View clear = again.getView().findViewById(R.id.video_list).getRootView().findViewById(R.id.button_clear_list);
        // The clear button is found from the root view; it sends action 26 and empties both the
        // shared queue and the adapter.
        clear.performClick();
        r.awaitPlayed(26);
        assertFalse(PlaylistStatic.hasVideo());
        assertEquals(0, again.playlistadapter.getCount());
    }

    /**
     * These lists carry a footer, so each tab's own adapter is the one wrapped inside
     * HeaderViewListAdapter.
     */
    static VideoListAdapter videos(ListView list) {
        return (VideoListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static PlaylistAdapter lists(ListView list) {
        return (PlaylistAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * The footer's alert_text holds the end, not-found and no-match messages checked below.
     */
    static String footerText(ListView list) {
        return ((TextView) list.getRootView().findViewById(R.id.alert_text)).getText().toString();
    }

    @Test
    public void homeTabPagesAndOpensTheVideoDialog() throws Exception {
        ListView list = r.remote.findViewById(R.id.video_list);
        VideoListAdapter home = videos(list);
        // At least five videos load first; selecting the last row pages in more.
        r.host.await(() -> home.getCount() >= 5);
        list.setSelection(home.getCount() - 1);
        r.host.await(() -> home.getCount() > 5);
        assertTrue(home.get(0).hasDuration());
        // With no banner settings stored the ad layout stays hidden; bannerFollowsTheStoredConfig
        // covers the stored cases.
        assertEquals(View.GONE, r.remote.findViewById(R.id.adLayout).getVisibility());

        // A row tap opens the video dialog; its play button sends action 4 with that row's videoid
        // and closes the dialog.
        tapRow(list, 0);
        assertTrue(dialog().isShowing());
        assertEquals(View.VISIBLE, inDialog(R.id.play_button).getVisibility());
        inDialog(R.id.play_button).performClick();
        assertEquals(home.get(0).videoId, r.awaitPlayed(4).getString("videoid"));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void searchTabSuggestsSearchesPagesAndListens() throws Exception {
        SearchFragment search = r.tab(R.id.navigation_search);
        // 600 ms covers the search tab's 500 ms delay before it focuses its input.
        r.host.run(Duration.ofMillis(600));
        View root = search.getView();
        assertEquals("Search", ((Toolbar) root.findViewById(R.id.toolbar)).getTitle().toString());
        AutoCompleteTextView input = root.findViewById(R.id.search_input);
        View clear = root.findViewById(R.id.button_clear_search);
        // The clear button shows only while the input holds text.
        assertEquals(View.GONE, clear.getVisibility());

        input.setText("jaz");
        assertEquals(View.VISIBLE, clear.getVisibility());
        r.host.await(() -> input.getAdapter().getCount() > 0);
        assertTrue(input.getAdapter().getItem(0).toString().startsWith("jaz"));
        // new suggestions reach the drop-down on the UI thread, as it is told of them: Android fetches them on the
        // filter's thread (performFiltering), where Robolectric's filter runs both steps at once
        GoogleSearchAutocompleteAdapter suggestions = (GoogleSearchAutocompleteAdapter) input.getAdapter();
        // Runs only the fetch step through reflection: the drop-down must keep the jaz suggestions
        // until filter() publishes the lof ones.
        Method fetch = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        fetch.setAccessible(true);
        fetch.invoke(suggestions.getFilter(), "lof");
        assertTrue(suggestions.getItem(0).startsWith("jaz"));
        suggestions.getFilter().filter("lof");
        assertTrue(suggestions.getItem(0).startsWith("lof"));
        clear.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        // the keyboard's search on an empty field does nothing
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search adapter stays empty, so no request was made for the empty field.
        assertEquals(0, search.searchadapter.getCount());

        ListView list = root.findViewById(R.id.video_list);
        input.setText("music");
        // A search fills at least five rows; selecting the last row pages until the footer says
        // there are no more.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        r.host.await(() -> search.searchadapter.getCount() >= 5);
        assertTrue(search.searchadapter.get(0).hasDuration());
        list.setSelection(search.searchadapter.getCount() - 1);
        r.host.await(() -> footerText(list).equals("No More Video"));
        assertTrue(search.searchadapter.getCount() > 5);

        // the Karaoke box searches "music karaoke"; a word that no video holds does not match
        ((CheckBox) root.findViewById(R.id.checkBox_karaoke)).performClick();
        // Ticking the box clears the list at once and then loads again; unticking reloads the
        // plain search.
        assertEquals(0, search.searchadapter.getCount());
        r.host.await(() -> search.searchadapter.getCount() > 0);
        ((CheckBox) root.findViewById(R.id.checkBox_karaoke)).performClick();
        r.host.await(() -> search.searchadapter.getCount() > 0);
        // A word with no results leaves the list empty and shows the no-match text with the word
        // in the footer.
        input.setText("xyzzy");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        r.host.await(() -> footerText(list).equals("Your search - xyzzy - did not match any Videos"));
        assertEquals(0, search.searchadapter.getCount());

        // voice search through the platform's recognizer
        root.findViewById(R.id.voice_button).performClick();
        // The first press comes before RECORD_AUDIO is granted; the recognizer taken below is the
        // one from the press after the grant.
        shadowOf(r.host.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        root.findViewById(R.id.voice_button).performClick();
        ShadowSpeechRecognizer voice = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Ready for speech shows the listening dialog; results close it, put the first phrase in
        // the input and search for it.
        voice.triggerOnReadyForSpeech(new Bundle());
        assertTrue(dialog().isShowing());
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("relaxing")));
        voice.triggerOnResults(heard);
        assertFalse(dialog().isShowing());
        assertEquals("relaxing", input.getText().toString());
        r.host.await(() -> search.searchadapter.getCount() > 0 && search.searchadapter.get(0).title.startsWith("Relaxing"));

        // left and opened again
        r.tab(R.id.navigation_home);
        SearchFragment again = r.tab(R.id.navigation_search);
        r.host.run(Duration.ofMillis(600));
        AutoCompleteTextView input2 = again.getView().findViewById(R.id.search_input);
        // The reopened tab must still search: lofi gives exactly three rows.
        input2.setText("lofi");
        input2.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        r.host.await(() -> again.searchadapter.getCount() == 3);
    }

    @Test
    public void videoDialogQueuesAndAddsToPlaylistsAndSubscriptions() throws Exception {
        ListView list = r.remote.findViewById(R.id.video_list);
        VideoListAdapter home = videos(list);
        r.host.await(() -> home.getCount() >= 3);
        // The first three home videos, kept so their places in the shared queue can be checked by
        // id.
        Video a = home.get(0), b = home.get(1), c = home.get(2);

        tapRow(list, 0);
        // Add appends with action 22, so a lands at 0 and b after it; insert (action 38) then puts
        // c at 1, which moves b to 2.
        inDialog(R.id.add_button).performClick();
        r.awaitPlayed(22);
        assertEquals(0, PlaylistStatic.getVideoPosition(a.videoId));
        tapRow(list, 1);
        inDialog(R.id.add_button).performClick();
        r.awaitPlayed(22);
        tapRow(list, 2);
        inDialog(R.id.button_insert_to_queues).performClick();
        r.awaitPlayed(38);
        assertEquals(1, PlaylistStatic.getVideoPosition(c.videoId));
        assertEquals(2, PlaylistStatic.getVideoPosition(b.videoId));

        // add to playlist: a new one, made in the create popup
        tapRow(list, 0);
        inDialog(R.id.button_add_to_playlist).performClick();
        ListView picker = inDialog(R.id.listview_addplaylist);
        assertEquals(2, picker.getAdapter().getCount()); // new, subscribe
        // Row 0 opens the create popup; OK with a title and the private box left unticked makes a
        // public playlist and adds the video to it.
        tapRow(picker, 0);
        ((EditText) inDialog(R.id.editText_title)).setText("Evening");
        inDialog(R.id.button_ok).performClick();
        r.host.await(() -> "Added to the playlist".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray playlists = RemotePlaylist.playList();
        assertEquals("Evening", playlists.getJSONObject(0).getString("title"));
        assertFalse(playlists.getJSONObject(0).getBoolean("private"));
        String id = playlists.getJSONObject(0).getString("id");

        // subscribe to the video's channel
        tapRow(list, 1);
        inDialog(R.id.button_add_to_playlist).performClick();
        // Row 1 of the picker subscribes to the row's channel, stored by its chanelId.
        tapRow(inDialog(R.id.listview_addplaylist), 1);
        r.host.await(() -> "Subscribed to the channel".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(b.chanelId, RemotePlaylist.subscriptions().getJSONObject(0).getString("chanelId"));

        // an existing playlist, listed after the backend answers
        ShadowToast.reset();
        tapRow(list, 2);
        inDialog(R.id.button_add_to_playlist).performClick();
        ListView picker2 = inDialog(R.id.listview_addplaylist);
        // Three rows once the backend answers: new, subscribe, and Evening at row 2.
        r.host.await(() -> picker2.getAdapter().getCount() == 3);
        tapRow(picker2, 2);
        r.host.await(() -> "Added to the playlist".equals(ShadowToast.getTextOfLatestToast()));
        // Evening now holds video a, added when it was made, and video c.
        assertEquals(2, RemotePlaylist.playlistItems(id, false).length());

        // the dialog's own subscribe button
        ShadowToast.reset();
        tapRow(list, 0);
        inDialog(R.id.button_subscribe).performClick();
        r.host.await(() -> "Subscribed to the channel".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(RemotePlaylist.subscriptions().toString().contains(a.chanelId));
    }

    @Test
    public void channelsTabListsDeletesAndPlaysAChannel() throws Exception {
        YoutubeCall.authorized();
        assertTrue(RemotePlaylist.insertSubscribe("UCq7HarborMusicHall0x2Lw", "Harbor Music Hall", ""));
        assertTrue(RemotePlaylist.insertSubscribe("UCz3TrailsideCooking9aQe", "Trailside Cooking", ""));
        r.tab(R.id.navigation_channel);
        ListView channels = r.remote.findViewById(R.id.channels);
        PlaylistAdapter subs = lists(channels);
        r.host.await(() -> subs.getCount() == 2);

        // delete the second from its menu
        channels.getAdapter().getView(1, null, channels).findViewById(1).performClick();
        // As in the queue tab, the row's menu button has the row's position as its id, so row 1
        // uses id 1; the first menu item deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        r.host.await(() -> subs.getCount() == 1);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, RemotePlaylist.subscriptions().length());

        // open the channel: its videos by date, paged, then play all
        tapRow(channels, 0);
        ListView videos = inDialog(R.id.video_list);
        VideoListAdapter channel = videos(videos);
        r.host.await(() -> channel.getCount() >= 5);
        videos.setSelection(channel.getCount() - 1);
        // Paging stops at nine videos for this channel; play all sends action 25 and fills the
        // shared queue with those nine in list order.
        r.host.await(() -> channel.getCount() == 9);
        inDialog(R.id.button_playall).performClick();
        r.awaitPlayed(25);
        r.host.await(() -> PlaylistStatic.size() == 9);
        assertEquals(channel.get(0).videoId, PlaylistStatic.videos.get(0).videoId);

        // left and opened again
        r.tab(R.id.navigation_home);
        r.tab(R.id.navigation_channel);
        ListView again = r.remote.findViewById(R.id.channels);
        r.host.await(() -> lists(again).getCount() == 1);
    }

    @Test
    public void accountTabCreatesOpensAndDeletesPlaylists() throws Exception {
        // the home tab's first load (2 s after it opens) is over before play all's one-second check of Remote.sending
        r.host.run(Duration.ofMillis(2500));
        r.host.await(() -> !Remote.sending);
        r.tab(R.id.navigation_account);
        ListView playlists = r.remote.findViewById(R.id.playlist);
        PlaylistAdapter mine = lists(playlists);
        // With no playlists yet the footer reads Not found.
        r.host.await(() -> "Not found".equals(footerText(playlists)));

        // Road trip is made public and Dinner private; the count is awaited after each one so the
        // second create starts after the first is listed.
        for (String title : new String[] {"Road trip", "Dinner"}) {
            playlists.getRootView().findViewById(R.id.button_addplaylist).performClick();
            ((EditText) inDialog(R.id.editText_title)).setText(title);
            ((CheckBox) inDialog(R.id.checkbox_private)).setChecked(title.equals("Dinner"));
            inDialog(R.id.button_ok).performClick();
            int n = title.equals("Dinner") ? 2 : 1;
            r.host.await(() -> mine.getCount() == n);
        }
        // Road trip is row 0 of the adapter, and the jazz search results are added to it straight
        // through RemotePlaylist.
        String id = mine.get(0).id;
        // Dinner, made second, is index 1 in the backend list.
        assertTrue(RemotePlaylist.playList().getJSONObject(1).getBoolean("private"));
        YoutubeCall youtube = new YoutubeCall();
        for (Video v : youtube.search("jazz", "", null, false)) RemotePlaylist.insertPlaylistItem(id, v);

        // open one (row 0 is the header), delete an item, play all
        tapRow(playlists, 1);
        Dialog open = dialog();
        ListView items = open.findViewById(R.id.video_list);
        VideoListAdapter list = videos(items);
        // Three items; item 0's menu button has id 0, and its first entry deletes it, leaving two
        // in both the dialog and the backend.
        r.host.await(() -> list.getCount() == 3);
        items.getAdapter().getView(0, null, items).findViewById(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        r.host.await(() -> list.getCount() == 2);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(2, RemotePlaylist.playlistItems(id, false).length());
        open.findViewById(R.id.button_playall).performClick();
        // the play (4) follows a second later only if no request (Remote.sending) is under way then
        r.host.run(Duration.ofMillis(900));
        // Waits up to five seconds (500 × 10 ms) for any request to finish, so play all's check a
        // second after the click finds none under way.
        for (int i = 0; i < 500 && Remote.sending; i++) Thread.sleep(10);
        r.awaitPlayed(25);
        assertEquals(list.get(0).videoId, r.awaitPlayed(4).getString("videoid"));

        // delete the other playlist from its menu
        playlists.getAdapter().getView(2, null, playlists).findViewById(1).performClick();
        // Row 2 counts the header; the button id is the row's place in the wrapped adapter, 1, and
        // its first item deletes Dinner.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        r.host.await(() -> mine.getCount() == 1);
        assertEquals(1, RemotePlaylist.playList().length());
    }

    @Test
    public void aChannelOrSearchOpenedWhileAnotherLoadsGetsItsOwnVideos() throws Exception {
        YoutubeCall.authorized();
        RemotePlaylist.insertSubscribe("UCq7HarborMusicHall0x2Lw", "Harbor Music Hall", "");
        RemotePlaylist.insertSubscribe("UCz3TrailsideCooking9aQe", "Trailside Cooking", "");
        r.tab(R.id.navigation_channel);
        ListView channels = r.remote.findViewById(R.id.channels);
        r.host.await(() -> lists(channels).getCount() == 2);
        // the first channel is closed while its videos still load, and the second opened
        ServerSocket stalled = ConnectedRemote.stall();
        // The first channel's request hangs in the stall; the second channel loads. When the
        // stalled socket closes, none of the first channel's videos or messages may reach the
        // second dialog.
        tapRow(channels, 0);
        dialog().dismiss();
        OutsideServers.useFromThisJvm();
        tapRow(channels, 1);
        ListView list = inDialog(R.id.video_list);
        VideoListAdapter second = videos(list);
        r.host.await(() -> second.getCount() > 0);
        stalled.close();
        r.host.run(Duration.ofMillis(500));
        for (int i = 0; i < second.getCount(); i++) assertEquals("UCz3TrailsideCooking9aQe", second.get(i).chanelId);
        // The first channel's late answer must leave no message in the second dialog's footer.
        assertEquals(View.GONE, list.getRootView().findViewById(R.id.alert_text).getVisibility());
        dialog().dismiss();

        // a new search while the one before still loads: its own results
        SearchFragment search = r.tab(R.id.navigation_search);
        r.host.run(Duration.ofMillis(600));
        AutoCompleteTextView input = search.getView().findViewById(R.id.search_input);
        input.setText("music"); // typing asks for suggestions on this thread
        stalled = ConnectedRemote.stall();
        // The music search hangs in the stall while lofi is searched; its three results must still
        // be three after the music request ends.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        OutsideServers.useFromThisJvm();
        input.setText("lofi");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        r.host.await(() -> search.searchadapter.getCount() == 3);
        stalled.close();
        r.host.run(Duration.ofMillis(500));
        assertEquals(3, search.searchadapter.getCount());
    }

    @Test
    public void leavingTabsWhileTheirWorkRunsKeepsTheRemoteUp() throws Exception {
        // search: left before its input is focused (500 ms after it opens)
        r.remote.findViewById(R.id.navigation_search).performClick();
        // Leaving before 500 ms of looper time has passed means the delayed focus runs for a view
        // that is gone, and the remote must stay up.
        r.host.pump();
        r.tab(R.id.navigation_home);
        r.host.run(Duration.ofMillis(300));

        // queue: left within the second after its list changed
        PlaylistStatic.add(new Video("vid0", "Video 0"), true);
        QueuesFragment q = r.tab(R.id.navigation_queues);
        View alert = q.getView().getRootView().findViewById(R.id.alert_text);
        // A list change followed by leaving the tab: running 1200 ms lets any work it scheduled
        // finish, and the detached alert view must stay hidden.
        PlaylistStatic.notifyChanged();
        r.tab(R.id.navigation_home);
        r.host.run(Duration.ofMillis(1200));
        assertEquals(View.GONE, alert.getVisibility());

        // channels: a channel's videos and a delete still loading when the tab is left
        YoutubeCall.authorized();
        RemotePlaylist.insertSubscribe("UCq7HarborMusicHall0x2Lw", "Harbor Music Hall", "");
        r.tab(R.id.navigation_channel);
        ListView channels = r.remote.findViewById(R.id.channels);
        r.host.await(() -> lists(channels).getCount() == 1);
        // Both the channel's videos and its delete hang in the stall while the tab is left; when
        // the socket closes, the failed delete shows the try-again toast instead of taking the
        // remote down.
        ServerSocket stalled = ConnectedRemote.stall();
        tapRow(channels, 0);
        dialog().dismiss();
        channels.getAdapter().getView(0, null, channels).findViewById(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        r.tab(R.id.navigation_home);
        stalled.close();
        r.host.run(Duration.ofMillis(1000));
        assertEquals(r.host.app.getString(R.string.error_please_try_again), ShadowToast.getTextOfLatestToast());

        // account: a playlist delete still running when the tab is left
        OutsideServers.useFromThisJvm();
        RemotePlaylist.createPlaylist("Road trip", false);
        r.tab(R.id.navigation_account);
        ListView playlists = r.remote.findViewById(R.id.playlist);
        r.host.await(() -> lists(playlists).getCount() == 1);
        stalled = ConnectedRemote.stall();
        playlists.getAdapter().getView(1, null, playlists).findViewById(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Reset, so the toast checked below can only come from the failed playlist delete.
        ShadowToast.reset();
        r.tab(R.id.navigation_home);
        stalled.close();
        r.host.run(Duration.ofMillis(1000));
        assertEquals(r.host.app.getString(R.string.error_please_try_again), ShadowToast.getTextOfLatestToast());
    }

    /** Makes a fragment's view again, as Android does for a kept fragment (back stack): detached, then attached. */
    static void remake(Fragment f) {
        // commitNow runs each step at once, so the view is gone and made again before remake
        // returns.
        f.getParentFragmentManager().beginTransaction().detach(f).commitNow();
        f.getParentFragmentManager().beginTransaction().attach(f).commitNow();
    }

    @Test
    public void aTabsViewMadeAgainIsTheOneItsWorkReaches() throws Exception {
        SearchFragment search = r.tab(R.id.navigation_search);
        r.host.run(Duration.ofMillis(600));
        // From here the input and seek bar must be the new views: typing must show the clear
        // button, and the status must set progress 250, that is 50000 of 200000 per mille.
        remake(search);
        ((TextView) search.getView().findViewById(R.id.search_input)).setText("jaz");
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.button_clear_search).getVisibility());

        QueuesFragment q = r.tab(R.id.navigation_queues);
        remake(q);
        HashMap<String, String> status = new HashMap<>();
        status.put("current", "x");
        status.put("duration", "200000");
        status.put("duration_current", "50000");
        ServerService.sendToRemote(23, status);
        SeekBar bar = q.getView().findViewById(R.id.seekBar_play);
        r.host.await(() -> bar.getProgress() == 250);
    }

    @Test
    public void bannerFollowsTheStoredConfig() throws Exception {
        assertEquals(View.GONE, r.remote.findViewById(R.id.adLayout).getVisibility());
        // With both banner settings on, home and search show their banners while the queue tab
        // keeps it hidden; remove_ads_paid then hides it on home again.
        Config.setInt("showads_banner", 1);
        Config.setInt("showads_banner_search", 1);
        r.tab(R.id.navigation_queues);
        assertEquals(View.GONE, r.remote.findViewById(R.id.adLayout).getVisibility());
        r.tab(R.id.navigation_home);
        assertEquals(View.VISIBLE, r.remote.findViewById(R.id.adLayout).getVisibility());
        assertEquals(View.VISIBLE, r.remote.findViewById(R.id.adView).getVisibility());
        SearchFragment search = r.tab(R.id.navigation_search);
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.adLayout).getVisibility());
        Config.setBoolean("remove_ads_paid", true);
        r.tab(R.id.navigation_home);
        assertEquals(View.GONE, r.remote.findViewById(R.id.adLayout).getVisibility());
        assertEquals(View.GONE, r.remote.findViewById(R.id.adView).getVisibility());
    }
}
