/*
 * Drives the remote side of the app under Robolectric and checks how it connects. Each test resets
 * the shared statics with fresh(), starts a new AppHost, and opens the remote from the start
 * screen's scan button. It then waits with host.await for the connection, devices, toasts and
 * dialogs that appear. The TV is either the app's own TV mode in this JVM or a player the test
 * writes itself, which polls over HTTP or holds a WebSocket on port 1988 at the remote's address
 * 127.0.0.3. RemoteService, Devices and PlaylistStatic are static, so every test starts from the
 * same reset state.
 */
package trinh.youremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trinh.youremote.adapter.DeviceAdapter;
import trinh.youremote.content.Device;
import trinh.youremote.content.Devices;
import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.content.Video;
import trinh.youremote.io.Config;
import trinh.youremote.io.Remote;
import trinh.youremote.io.RemoteService;

/** Remote mode from the start screen against the app's own TV mode in this JVM (jobs 8, 9, 10), web TV players (17). */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
    /**
     * Made anew in setUp and closed in tearDown; launch, pump, await, run, find and outside are
     * how the tests drive and inspect the app.
     */
    AppHost host;

    /** The remote's statics as a new process has them; the remote reports 127.0.0.3. */
    public static void fresh() throws Exception {
        // The address the remote reports for itself; the web-player tests reach port 1988 on this
        // same 127.0.0.3.
        LoopbackHost.use("127.0.0.3");
        MainActivity.this_activity = null;
        // Callbacks and listeners are dropped before Devices and PlaylistStatic are emptied below,
        // so the clearing reaches no listener left from an earlier test.
        RemoteService.connectCallback = null;
        RemoteService.changeStatusCallback = null;
        Devices.setOnChangeListener(null);
        PlaylistStatic.setNotifyChange(null);
        RemoteService.connected = false;
        RemoteService.scanning = false;
        RemoteService.my_ip = null;
        RemoteService.called_stop_service = false;
        // A new empty array, so actions queued in one test are never handed to a player polling in
        // the next.
        RemoteService.last_actions = new JSONArray();
        RemoteService.bcservice = null;
        RemoteService.httpService = null;
        Devices.devices.clear();
        Devices.setCurrentDevice(null);
        PlaylistStatic.videos.clear();
        // Empty, so no player error from before raises the YouTube-required alert; the saved-IP
        // test sets it to SERVICE_MISSING to get that alert.
        PlayerActivity.last_error = "";
    }

    @Before
    public void setUp() throws Exception {
        fresh();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Launches the start screen, taps scan and pumps the main looper so the RemoteActivity it
     * starts is on top; the scan and connect go on after this returns, which is why callers await
     * their results.
     */
    RemoteActivity openRemote() {
        host.launch(null);
        host.top().findViewById(R.id.button_scan).performClick();
        host.pump();
        return (RemoteActivity) host.top();
    }

    /** A phone that took over once (IS_REMOTE) binds no server of its own; the TV is started by the host. */
    void tvElsewhere() {
        // With IS_REMOTE set the remote serves no TV of its own, so ServerService is started on
        // the host's application and must be up before the remote scans for it.
        Config.setBoolean("IS_REMOTE", true);
        host.app.startService(new Intent(host.app, ServerService.class));
        host.pump();
        assertNotNull(host.server());
    }

    void drawer(int item) {
        // Fires a drawer item through its menu without opening the drawer; it uses the static
        // binding, so a remote must already be open.
        RemoteActivity.binding.navLeftView.getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void connectsToTheTvFoundShowsToastAndAddsIt() throws Exception {
        RemoteActivity remote = openRemote();
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(ShadowDialog.getShownDialogs().contains(connecting));
        // Connected means the current device carries the name this JVM's TV reports and is listed
        // in Devices; the connecting dialog must be closed by then.
        host.await(() -> Remote.getDeviceName().equals(Devices.getCurrentDevice().name) && Devices.hasDevice(Devices.getCurrentIp()));
        assertFalse(connecting.isShowing());
        Device tv = Devices.getCurrentDevice();
        // by broadcast the TV answers from 127.0.0.1 with its name; the subnet scan finds 127.0.0.2 first
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.equals("Connected: " + tv.name) || toast.equals("Connected: 127.0.0.2"));
        // A TV found by scanning has type 1; the web-player tests below expect 2 for a poller and
        // 3 for a WebSocket.
        assertEquals(1, tv.type);
        // The chosen address is saved under current_ip, the key the saved-IP test sets to connect
        // on the next start.
        assertEquals(tv.ip, Config.getString("current_ip", null));
        for (int tab : new int[] {R.id.navigation_search, R.id.navigation_channel, R.id.navigation_queues, R.id.navigation_account, R.id.navigation_home}) {
            RemoteActivity.binding.navView.setSelectedItemId(tab);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the search tab focuses its input 500 ms after it opens
            assertEquals(tab, remote.navController.getCurrentDestination().getId());
        }
    }

    @Test
    public void subnetScanFindsTheTvWhenNoBroadcastAnswerArrives() throws Exception {
        try (DatagramSocket answers = new DatagramSocket(1985, InetAddress.getByName("0.0.0.0"))) {
            openRemote();
            host.await(() -> RemoteService.connected);
            assertEquals("127.0.0.2", Devices.getCurrentIp());
            assertEquals("Connected: 127.0.0.2", ShadowToast.getTextOfLatestToast());
            // The connect toast shows the address; the TV's name only arrives after it.
            host.await(() -> Remote.getDeviceName().equals(Devices.getCurrentDevice().name));
            assertFalse(RemoteService.scanning);
        }
    }

    @Test
    public void savedIpConnectsOnTheNextStartAndStatusShowsUpdateAndYoutubeAppAlerts() throws Exception {
        Config.setString("current_ip", "127.0.0.7");
        Config.setBoolean("can_update", true);
        Config.setInt("required_hide_version", 24); // the TV says hide_version 23
        PlayerActivity.last_error = "SERVICE_MISSING";
        openRemote();
        host.await(() -> Devices.hasDevice("127.0.0.7"));
        assertEquals("Connected: 127.0.0.7", ShadowToast.getTextOfLatestToast());
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
        }
        assertEquals(Arrays.asList(host.app.getString(R.string.update_app_alert), host.app.getString(R.string.error_player_youtube_required2)), titles);
        // The TV's hide_version of 23 ends up stored as alert_version.
        assertEquals(23, Config.getInt("alert_version", 0));
    }

    @Test
    public void devicesDialogScansListsAndPicksTheCurrentTv() throws Exception {
        Config.setString("current_ip", "127.0.0.7");
        openRemote();
        host.await(() -> Devices.hasDevice("127.0.0.7"));
        drawer(R.id.nav_show_devices);
        host.await(() -> shadowOf(host.app).getLatestPopupWindow() != null && Devices.hasDevice("127.0.0.1"));
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.device_list);
        // Changes reach the list only after the looper runs, so 300 ms pass before each count.
        host.run(Duration.ofMillis(300));
        assertEquals(2, list.getAdapter().getCount() - 1); // and the footer
        // A bare Device with only an address, added straight to Devices, must show up in the open
        // popup, and leave it again when removed.
        Device web = new Device();
        web.ip = "127.0.0.9";
        Devices.add(web);
        host.run(Duration.ofMillis(300));
        assertEquals(3, list.getAdapter().getCount() - 1);
        Devices.remove("127.0.0.9"); // a device that goes leaves the list
        host.run(Duration.ofMillis(300));
        assertEquals(2, list.getAdapter().getCount() - 1);
        // The row is looked up by address in the wrapped DeviceAdapter, as the outer adapter also
        // counts the footer.
        int row = ((DeviceAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getPosbyIP("127.0.0.1");
        list.performItemClick(null, row, row);
        assertFalse(popup.isShowing());
        assertEquals("127.0.0.1", Devices.getCurrentIp());
    }

    @Test
    public void drawerOpensTheYoutubeTvAppAPlayReachesThePlayerAndCloseClosesIt() throws Exception {
        // Gives the drawer's open item an installed target; intents that leave the app are
        // collected in host.outside.
        ComponentName youtubeTv = host.install("com.google.android.youtube.tv");
        tvElsewhere();
        openRemote();
        host.await(() -> RemoteService.connected);

        drawer(R.id.nav_open_youtube);
        host.await(() -> host.outside.size() == 1);
        assertEquals(youtubeTv, host.outside.get(0).getComponent());

        // Action 4 with a video's post data must start PlayerActivity on the TV side with that
        // video as current.
        RemoteService.send_action(4, new Video("abcdefghijk", "A video").getPostData(), null);
        host.await(() -> host.find(PlayerActivity.class) != null && "abcdefghijk".equals(PlaylistStatic.getCurrent().videoId));

        drawer(R.id.nav_close_player);
        host.await(() -> host.find(PlayerActivity.class) == null);
    }

    @Test
    public void webTvPlayerPollingOn1988BecomesCurrentAndGetsTheQueuedActions() throws Exception {
        // No TV is served in this JVM, so the only player is the poller below, which reaches the
        // remote's own port 1988.
        Config.setBoolean("IS_REMOTE", true);
        openRemote();
        String poll = "http://127.0.0.3:1988/?action=30&current=abcdefghijk&duration=100&duration_current=5";
        // Parsing the reply checks that the poll, a GET carrying action 30 and the player's times,
        // is answered with a JSON object; the looper run then lets the remote connect to that
        // player.
        new JSONObject(Remote.request(poll, null, null));
        host.run(Duration.ofMillis(200));
        assertTrue(RemoteService.connected);
        assertEquals(2, Devices.getCurrentDevice().type);
        assertEquals("WEB", Devices.getCurrentDevice().name);

        // An action sent while this poller is current is handed out on its next poll once, so the
        // poll after that finds an empty actions array.
        RemoteService.send_action(4, new Video("abcdefghijk", "A video").getPostData(), null);
        JSONArray actions = new JSONObject(Remote.request(poll, null, null)).getJSONArray("actions");
        assertEquals(4, actions.getJSONObject(0).getInt("action"));
        assertEquals("abcdefghijk", actions.getJSONObject(0).getJSONObject("data").getString("videoId"));
        assertEquals(0, new JSONObject(Remote.request(poll, null, null)).getJSONArray("actions").length());

        Device other = new Device(); // another web player is current: this one is handed none of its actions
        other.ip = "127.0.0.5";
        other.type = Device.WEB;
        Devices.setCurrentDevice(other);
        // With another web device current, the action stays in last_actions instead of going to
        // this poller.
        RemoteService.send_action(8, null, null);
        assertEquals(0, new JSONObject(Remote.request(poll, null, null)).getJSONArray("actions").length());
        assertEquals(1, RemoteService.last_actions.length());
    }

    @Test
    public void webTvPlayerOnAWebsocketGetsActionsPushedSyncsItsListAndDisconnects() throws Exception {
        Config.setBoolean("IS_REMOTE", true);
        openRemote();
        BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
        // Each pushed text frame goes into the queue; request(1) asks for the next frame, since
        // the JDK listener gets no more calls without it.
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.3:1988/"), new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket ws, CharSequence text, boolean last) {
                        pushed.add(text.toString());
                        ws.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        // A status frame with action 23 is answered with actionout 23 and makes this socket's
        // device current, of type 3.
        socket.sendText("{\"action\":23,\"current\":\"abcdefghijk\",\"duration\":100,\"duration_current\":5}", true);
        assertEquals(23, new JSONObject(pushed.poll(5, TimeUnit.SECONDS)).getInt("actionout"));
        assertEquals(3, Devices.getCurrentDevice().type);
        host.run(Duration.ofMillis(200));
        assertTrue(RemoteService.connected);

        // Over the socket an action is pushed at once instead of waiting for a poll.
        RemoteService.send_action(6, null, null);
        assertEquals(6, new JSONObject(pushed.poll(5, TimeUnit.SECONDS)).getInt("action"));

        // Action 24 carries the player's whole list; the remote fills its queue from it and takes
        // the current field as the playing video.
        socket.sendText("{\"action\":24,\"current\":\"bbbbbbbbbbb\",\"videos\":[{\"videoId\":\"abcdefghijk\",\"title\":\"A\",\"thumbnail\":\"\"},"
                + "{\"videoId\":\"bbbbbbbbbbb\",\"title\":\"B\",\"thumbnail\":\"\"}]}", true);
        // The answer to this frame is read and dropped so it is not taken for a later push.
        pushed.poll(5, TimeUnit.SECONDS);
        host.await(() -> PlaylistStatic.size() == 2);
        assertEquals("bbbbbbbbbbb", PlaylistStatic.getCurrent().videoId);

        // Closing the socket disconnects the remote and leaves no current device.
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
        host.await(() -> !RemoteService.connected);
        assertFalse(Devices.hasCurrentDevice());
    }

    @Test
    public void leavingTheRemoteStopsItsServicesAndScans() throws Exception {
        Config.setBoolean("IS_REMOTE", true);
        RemoteActivity remote = openRemote();
        // Leaving is checked while a scan is running.
        host.await(() -> RemoteService.scanning);
        remote.finish();
        host.pump();
        assertFalse(RemoteService.scanning);
        // Binding TCP 1988 and UDP 1985 here only succeeds if finishing the remote has released
        // both ports.
        new ServerSocket(1988).close();
        LoopbackHost.assertUdpFree(1985);
    }
}
