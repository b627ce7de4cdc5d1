/*
 * Checks remote mode against a fake TV and against an address where nothing listens. The TV is an
 * HTTP server on a fixed loopback address and port 1987 that answers queued bodies in order and
 * logs each request. The tests cover how RemoteService sends actions and reads JSON, text, empty
 * or missing answers for each device type, and how answers sync the local playlist. They also
 * cover how Devices keeps its list and current device, and how the broadcast scans connect and
 * stop. Teardown stops RemoteService and the TV so the next test can bind the same ports.
 */
package trinh.youremote.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trinh.youremote.LoopbackHost;
import trinh.youremote.RemoteActivityTest;
import trinh.youremote.content.Device;
import trinh.youremote.content.Devices;
import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.content.Video;

/** The rules remote mode rests on: RemoteService's sending, answers and sync, Devices, the scans. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {
    /** A TV on 127.0.0.9:1987 that answers the given bodies in turn and records each request. */
    HttpServer tv;
    /**
     * Bodies the TV sends back, one per request in the order added; when the queue runs dry the TV
     * answers with no body, which gives the empty-answer cases.
     */
    final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * One entry per request: the query string, a bar, then the URL-decoded form body.
     */
    final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Reports from the recorder's callbacks in call order; polling with a timeout waits for
     * callbacks that may come from other threads.
     */
    final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        RemoteActivityTest.fresh();
        Remote.Init(RuntimeEnvironment.getApplication());
    }

    void startTv() throws Exception {
        tv = HttpServer.create(new InetSocketAddress("127.0.0.9", 1987), 0);
        tv.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestURI().getQuery() + "|" + URLDecoder.decode(body, "UTF-8"));
            byte[] answer = answers.isEmpty() ? new byte[0] : answers.poll().getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body follows, so an empty queue gives an
            // empty answer, whereas 0 would announce a chunked body.
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        tv.start();
    }

    @After
    public void tearDown() {
        RemoteService.stop();
        if (tv != null) tv.stop(0);
    }

    static Device device(String ip, int type) {
        Device device = new Device();
        device.ip = ip;
        device.type = type;
        return device;
    }

    RemoteHander recorder() {
        return new RemoteHander() {
            public void onRemoteSuccess(JSONObject result) { heard.add("success " + result.optString("status")); }
            public void onRemoteError(String error) { heard.add("error " + error); }
            public void onRemoteFail() { heard.add("fail"); }
        };
    }

    /**
     * Returns the message of whatever sendAction throws for this action with no data, or null when
     * it returns normally.
     */
    static String thrown(int action) {
        try {
            RemoteService.sendAction(action, null);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void sendActionKeepsAJsonStatusAndGivesTextAnswersOne() throws Exception {
        startTv();
        Devices.setCurrentDevice(device("127.0.0.9", 1));
        answers.add("{\"status\":\"ok\"}");
        answers.add("play failed");
        answers.add("done");
        // A JSON answer is returned as it is; the query carries ajax=1, v=23, the numeric action,
        // then the video's post data.
        assertEquals("ok", RemoteService.sendAction(4, new Video("abcdefghijk", "A").getPostData()).getString("status"));
        assertTrue(requests.poll().startsWith("ajax=1&v=23&action=4&videoid=abcdefghijk&type=video|"));
        // Text answers are turned into a status: play failed gives failed and done gives success,
        // and the empty body that follows them throws No data.
        assertEquals("failed", RemoteService.sendAction(6, null).getString("status"));
        assertEquals("success", RemoteService.sendAction(6, null).getString("status"));
        assertEquals("No data", thrown(6));
        // With server version 0 the action goes by name, so 6 is sent as pause, and absent data
        // shows as null fields.
        Remote.server_version = 0;
        requests.clear();
        thrown(6);
        assertTrue(requests.poll().startsWith("ajax=1&v=23&action=pause&videoid=null&type=null|"));
        Devices.setCurrentDevice(device("127.0.0.8", 1));
        // Nothing listens at this address, so the send throws Connect Error.
        assertEquals("Connect Error", thrown(6));
    }

    @Test
    public void sendActionByDeviceType() throws Exception {
        startTv();
        // A WEB device gets no HTTP request: each action is appended to last_actions as JSON, with
        // null data written as an empty string.
        Devices.setCurrentDevice(device("127.0.0.5", Device.WEB));
        HashMap<String, String> data = new HashMap<>();
        data.put("progress", "30");
        RemoteService.send_action(12, data, recorder());
        RemoteService.send_action(8, null, recorder());
        assertEquals("{\"action\":12,\"data\":{\"progress\":\"30\"}}", RemoteService.last_actions.getString(0));
        assertEquals("{\"action\":8,\"data\":\"\"}", RemoteService.last_actions.getString(1));

        Devices.setCurrentDevice(device("127.0.0.9", Device.ANDROID));
        answers.add("{\"status\":\"failed\"}");
        RemoteService.send_action(47, null, recorder());
        // A failed status reaches only onRemoteError, with a fixed text; the half-second wait
        // shows no second callback comes, and IS_REMOTE stays false.
        assertEquals("error Error Please try again", heard.poll(5, TimeUnit.SECONDS));
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
        assertFalse(Config.getBoolean("IS_REMOTE", false));
        answers.add("{\"status\":\"success\"}");
        RemoteService.send_action(8, null, recorder());
        assertEquals("success success", heard.poll(5, TimeUnit.SECONDS));
        assertTrue(Config.getBoolean("IS_REMOTE", false));

        Devices.setCurrentDevice(device("127.0.0.8", Device.ANDROID));
        // An unreachable ANDROID device reports Connecting... as an error, then calls
        // onRemoteFail; last_actions still holds two entries, so only the WEB device queued
        // actions.
        RemoteService.send_action(8, null, recorder());
        assertEquals("error Connecting...", heard.poll(5, TimeUnit.SECONDS));
        assertEquals("fail", heard.poll(5, TimeUnit.SECONDS));
        assertEquals(2, RemoteService.last_actions.length());
    }

    @Test
    public void aStatusCheckWithAnEmptyOrNoAnswerFails() throws Exception {
        startTv();
        // Both an empty answer from the TV and an address with no listener must end in
        // onRemoteFail.
        Remote.getServerStatus(recorder(), "127.0.0.9", true);
        assertEquals("fail", heard.poll(5, TimeUnit.SECONDS));
        Remote.getServerStatus(recorder(), "127.0.0.8", true);
        assertEquals("fail", heard.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void anAnswerWithCountZeroGetsTheLocalListPushed() throws Exception {
        startTv();
        Devices.setCurrentDevice(device("127.0.0.9", 1));
        // A count of zero makes RemoteService push the list saved under savelistid to the TV with
        // action 25, carrying each saved video's JSON.
        Config.setString(PlaylistStatic.savelistid, new JSONArray().put(new Video("abcdefghijk", "A").getJson()).toString());
        RemoteService.parse_Json_response(new JSONObject("{\"count\":0,\"skin\":\"playlist\",\"current\":\"\",\"videos\":[]}"));
        String push = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(push, push.startsWith("ajax=1&v=23&action=25&"));
        assertTrue(push, push.contains("\"videoId\":\"abcdefghijk\""));

        // With nothing saved and no local videos, the same answer only notifies one change and
        // sends no request.
        Config.setString(PlaylistStatic.savelistid, "");
        PlaylistStatic.videos.clear();
        List<String> changes = new ArrayList<>();
        PlaylistStatic.setNotifyChange(() -> changes.add("changed"));
        RemoteService.parse_Json_response(new JSONObject("{\"count\":0,\"skin\":\"playlist\",\"current\":\"\",\"videos\":[]}"));
        assertEquals(1, changes.size());
        assertNull(requests.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void syncPlaylistData() throws Exception {
        List<String> changes = new ArrayList<>();
        PlaylistStatic.setNotifyChange(() -> changes.add("changed"));
        // current picks the playing video by id, auto_play sets both auto-play flags, and an entry
        // without a duration is still kept.
        RemoteService.sync_playlist_data(new JSONObject("{\"current\":\"bbbbbbbbbbb\",\"auto_play\":true,\"videos\":["
                + "{\"videoId\":\"abcdefghijk\",\"title\":\"A\",\"thumbnail\":\"a.jpg\",\"duration\":\"1:00\"},"
                + "{\"videoId\":\"bbbbbbbbbbb\",\"title\":\"B\",\"thumbnail\":\"b.jpg\"}]}"));
        assertEquals(2, PlaylistStatic.size());
        assertEquals("bbbbbbbbbbb", PlaylistStatic.getCurrent().videoId);
        assertEquals("1:00", PlaylistStatic.videos.get(0).duration);
        assertTrue(PlaylistStatic.hasAutoPlay && PlaylistStatic.auto_play);

        // An empty videos array keeps the local list but clears both auto-play flags; each call so
        // far has notified once.
        RemoteService.sync_playlist_data(new JSONObject("{\"current\":\"\",\"videos\":[]}"));
        assertEquals(2, PlaylistStatic.size());
        assertFalse(PlaylistStatic.hasAutoPlay || PlaylistStatic.auto_play);
        assertEquals(2, changes.size());

        // The entry with only a videoId is dropped, leaving C alone, and neither this call nor the
        // next one, which has no current key, adds a notification.
        RemoteService.sync_playlist_data(new JSONObject("{\"current\":\"\",\"videos\":[{\"videoId\":\"ccccccccccc\",\"title\":\"C\",\"thumbnail\":\"\"},{\"videoId\":\"ddddddddddd\"}]}"));
        assertEquals(1, PlaylistStatic.size());
        assertEquals(2, changes.size());
        RemoteService.sync_playlist_data(new JSONObject("{\"videos\":[]}"));
        assertEquals(2, changes.size());
    }

    @Test
    public void devicesCurrentAddRemove() {
        // There is no current device until current_ip is set in Config; the device then returned
        // carries that ip.
        assertFalse(Devices.hasCurrentDevice());
        Config.setString("current_ip", "127.0.0.4");
        assertEquals("127.0.0.4", Devices.getCurrentDevice().ip);
        assertTrue(Devices.hasCurrentDevice());

        List<String> changes = new ArrayList<>();
        Devices.setOnChangeListener(() -> changes.add("changed"));
        Devices.add(device("127.0.0.5", 1));
        Devices.add(device("127.0.0.5", 2));
        Devices.add(device("", 1));
        Devices.add(device("127.0.0.6", 3));
        // A second device with an ip already listed is ignored, so the first one's type stays, and
        // so is the one with an empty ip, which leaves two devices and two notifications.
        assertEquals(2, Devices.list().size());
        assertEquals(2, changes.size());
        assertEquals(1, Devices.list().get(0).type);

        Devices.setCurrentDevice(Devices.list().get(1));
        assertEquals("127.0.0.6", Config.getString("current_ip", null));
        // setCurrentDevice and setCurrentIp both write current_ip, and an ip that is not listed
        // gives a current device without a name.
        Devices.setCurrentIp("127.0.0.7");
        assertEquals("127.0.0.7", Config.getString("current_ip", null));
        assertNull(Devices.getCurrentDevice().name);

        assertFalse(Devices.remove("127.0.0.9")); // not listed: nothing removed, no change
        assertEquals(2, Devices.list().size());
        assertTrue(Devices.remove("127.0.0.5"));
        assertFalse(Devices.hasDevice("127.0.0.5"));
        assertEquals(3, changes.size());
    }

    @Test
    public void aTvAnsweringTheBroadcastConnectsAndStopsBothScans() throws Exception {
        RemoteService.start();
        List<String> connected = new ArrayList<>();
        RemoteService.setConnectCallback(new ConnectCallback() {
            public void connected() { connected.add("connected"); }
            public void showConnectPopup() { }
        });
        RemoteService.bcservice.scan();
        RemoteService.scan(() -> { });
        assertTrue(RemoteService.scanning && RemoteBroadCastService.hellothread.isAlive());

        // Plays the TV's answer to the broadcast: action 28 with a name, sent to port 1985 on this
        // host.
        new JsonBroadCast(0).send(new JSONObject().put("action", 28).put("name", "TV"), "127.0.0.1", 1985);
        // The test idles Robolectric's main looper itself so that work posted there runs, checking
        // every 100 ms for up to five seconds until RemoteService reports connected.
        for (int i = 0; i < 50 && !RemoteService.connected; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("127.0.0.1", Devices.getCurrentIp());
        assertEquals("TV", Devices.getCurrentDevice().name);
        // Once connected, the hello thread must end within two seconds and both scanning flags
        // must be off.
        RemoteBroadCastService.hellothread.join(2000);
        assertFalse(RemoteBroadCastService.hellothread.isAlive());
        assertFalse(RemoteService.scanning || RemoteService.bcservice.scanning);
        assertEquals(1, connected.size());
        // Calling connect directly reaches the same callback again, which makes two calls.
        RemoteService.connect();
        assertEquals(2, connected.size());
    }

    @Test
    public void stopEndsBothScansAndFreesThePorts() throws Exception {
        RemoteService.start();
        RemoteService.bcservice.scan();
        RemoteService.scan(() -> { });
        RemoteService.stop();
        RemoteBroadCastService.hellothread.join(2000);
        assertFalse(RemoteBroadCastService.hellothread.isAlive());
        assertFalse(RemoteService.scanning);
        // Binding TCP port 1988 here and checking UDP port 1985 fail if stop left either port
        // held.
        new ServerSocket(1988).close();
        LoopbackHost.assertUdpFree(1985);
    }
}
