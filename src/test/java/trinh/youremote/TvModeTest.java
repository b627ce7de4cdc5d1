/*
 * Robolectric tests that launch the app through AppHost, press the start screen's TV button, and
 * then drive TV mode over loopback the way a remote would. They use HTTP on port 1987, a UDP
 * search sent to 1986 with answers caught on 1985, and a WebSocket on 1987. After each request
 * host.pump() runs the app's main thread, so the player has handled the command before any
 * assertion. Results are read from the player WebView's last evaluated script, PlaylistStatic,
 * ServerService's static fields and Robolectric shadows. Playlist and ServerService state is
 * static, so startTv resets it before launching, and close() tears the host down and marks the
 * server stopped.
 */
package trinh.youremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import stubs.OutsideServers;
import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.io.Remote;

/** TV mode (jobs 3-7) from the start screen's TV button, talked to as a remote would on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TvModeTest {
    /**
     * Three videos, aaa, bbb and ccc, written with single quotes and bare keys, which org.json
     * accepts. Tests URL-encode them as action 25's "videos" parameter.
     */
    static final String VIDEOS = "[{videoId:'aaa',type:'video',thumbnail:'t',title:'A'},"
            + "{videoId:'bbb',type:'video',thumbnail:'t',title:'B'},{videoId:'ccc',type:'video',thumbnail:'t',title:'C'}]";
    AppHost host;
    MainActivity main;

    @Before
    public void startTv() throws Exception {
        LoopbackHost.use("127.0.0.2");
        PlaylistStatic.clear();
        PlaylistStatic.setAutoPlay(true);
        // Zeroing the last send time keeps the first play from being refused by the one-second
        // rule that playRepeatedWithinOneSecondIsRefused checks.
        ServerService.last_sendtime = 0;
        ServerService.remote_ip = "";
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "tv-id");
        host = new AppHost();
        main = host.launch(null);
        // The TV button starts the player and the service, and pump lets both come up before a
        // test begins.
        main.findViewById(R.id.button_server).performClick();
        host.pump();
    }

    @After
    public void close() {
        host.close();
        Remote.set_server_started(false);
    }

    /**
     * Null when no PlayerActivity is running, as after action 8 or "stop".
     */
    PlayerActivity player() {
        return host.find(PlayerActivity.class);
    }

    /**
     * Only the most recent script is returned, so each assertion sees the last command's
     * android_action call.
     */
    String page() {
        return shadowOf(player().webView).getLastEvaluatedJavascript();
    }

    /**
     * The object the page calls back into; tests call ready, status and stopped as the page would.
     */
    PlayerActivity.YoutubeWebInterface bridge() {
        return (PlayerActivity.YoutubeWebInterface) shadowOf(player().webView).getJavascriptInterface("YoutubeWebInterface");
    }

    /** A remote's JSON request (ajax=1&v=23) on 1987; the player then handles what it was sent. */
    JSONObject call(String query) throws Exception {
        JSONObject answer = new JSONObject(http("GET", "/?ajax=1&v=23&" + query, null, null));
        host.pump();
        return answer;
    }

    /**
     * A body is written only when one is given, under its content type. With nothing listening on
     * 1987 this throws ConnectException, which stopServiceStopsTheServers relies on.
     */
    static String http(String method, String path, String body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1987" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Waits (letting the app's main thread run) for a packet with the given action on a remote's UDP 1985. */
    JSONObject udp(DatagramSocket remote, int action) throws Exception {
        remote.setSoTimeout(100);
        for (int i = 0; i < 50; i++) {
            try {
                DatagramPacket p = new DatagramPacket(new byte[15000], 15000);
                remote.receive(p);
                JSONObject json = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                if (json.getInt("action") == action) return json;
            } catch (SocketTimeoutException e) {
                host.pump();
            }
        }
        throw new AssertionError("no UDP answer " + action);
    }

    /**
     * The socket is created unbound so that address reuse can be set before binding 1985, letting
     * tests bind that port again in turn.
     */
    static DatagramSocket remoteUdp() throws Exception {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress("127.0.0.1", 1985));
        return s;
    }

    /**
     * Ids joined with commas, then "@" and the current index, for example "aaa,bbb@1".
     */
    String ids() {
        return PlaylistStatic.getStringIds() + "@" + PlaylistStatic.getCurrentPos();
    }

    @Test
    public void tvButtonStartsPlayerAndServiceWithNotification() throws Exception {
        assertNotNull(player());
        assertEquals("https://tv.player.example?android=1", shadowOf(player().webView).getLastLoadedUrl());
        assertNotNull(shadowOf(host.server()).getLastForegroundNotification());
        assertTrue(Remote.server_started);
        JSONObject status = call("action=23");
        assertEquals(23, status.getInt("version"));
        assertEquals(Remote.getDeviceName(), status.getString("name"));
        // the player registered with the service (what=2): a command reaches its handler
        call("action=4&videoid=abc&title=Abc");
        assertTrue(page(), page().startsWith("android_action('4',{\"videoId\":\"abc\""));
        assertEquals("127.0.0.2", Remote.getLocalIpAddress());
    }

    @Test
    public void answersDeviceSearchWithNameAndDeviceId() throws Exception {
        try (DatagramSocket remote = remoteUdp()) {
            // A search (action 28) goes to 1986, and the answer arrives on the remote's 1985.
            byte[] search = "{\"action\":28}".getBytes(StandardCharsets.UTF_8);
            remote.send(new DatagramPacket(search, search.length, InetAddress.getByName("127.0.0.1"), 1986));
            JSONObject answer = udp(remote, 28);
            assertEquals(Remote.getDeviceName(), answer.getString("name"));
            assertEquals(Remote.getDeviceID(), answer.getString("deviceID"));
        }
    }

    @Test
    public void playlistActionsChangeTheListAndTellThePage() throws Exception {
        // Action 25 replaces the whole list and answers with its count and skin.
        JSONObject set = call("action=25&videos=" + enc(VIDEOS));
        assertEquals(3, set.getInt("count"));
        assertEquals("playlist", set.getString("skin"));
        assertEquals("aaa,bbb,ccc", PlaylistStatic.getStringIds());

        JSONObject add = call("action=22&videoid=ddd&title=D&type=video&thumbnail=t");
        assertEquals(4, add.getJSONArray("videos").length());
        assertTrue(page().startsWith("android_action('22',{\"videoId\":\"ddd\""));

        // Playing a video that is already listed makes it current without adding it again.
        call("action=4&videoid=bbb");
        assertEquals("aaa,bbb,ccc,ddd@1", ids());
        // Insert puts "eee" right after the current "bbb", at index 2, and the answer reports
        // "insert" as "1".
        JSONObject insert = call("action=38&videoid=eee&title=E");
        assertEquals("1", insert.getString("insert"));
        assertEquals("aaa,bbb,eee,ccc,ddd@1", ids());

        JSONObject list = call("action=24");
        assertEquals("bbb", list.getString("current"));
        assertEquals(5, list.getJSONArray("videos").length());

        // Removing "aaa", which sits before the current row, moves current from 1 to 0.
        assertEquals("success", call("action=29&videoid=aaa").getString("status"));
        assertEquals("bbb,eee,ccc,ddd@0", ids());
        assertEquals("android_action('29',{videoid:'aaa'});", page());

        assertEquals("0", call("action=39&auto=0").getString("auto"));
        assertFalse(PlaylistStatic.auto_play);
        assertEquals("success", call("action=26").getString("status"));
        assertEquals(0, PlaylistStatic.size());
    }

    @Test
    public void playerControlsReachThePageAndTheDevice() throws Exception {
        call("action=25&videos=" + enc(VIDEOS));
        call("action=4&videoid=aaa");
        // From "aaa", action 21 moves to "bbb" and action 20 moves back.
        call("action=21");
        assertTrue(page().contains("\"videoId\":\"bbb\""));
        call("action=20");
        assertTrue(page().contains("\"videoId\":\"aaa\""));
        call("action=6");
        assertEquals("android_action('6');", page());
        call("action=5");
        assertEquals("android_action('5');", page());
        call("action=9");
        assertEquals("android_action('9');", page());
        call("action=7&progress=500");
        assertEquals("android_action('7',{progress:500});", page());

        // Volume 60 is a percentage of the music stream's maximum, computed with integer division.
        // The status's "volumn" is compared with its units digit dropped.
        call("action=12&progress=60");
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(60, call("action=23").getInt("volumn") / 10 * 10);

        assertEquals("success", call("action=8").getString("status"));
        assertNull(player());
        // with no player registered the service starts one and hands the command on once it registers
        ServerService.last_sendtime = 0;
        assertEquals("success", call("action=4&videoid=ccc").getString("status"));
        assertNotNull(player());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(page(), page().contains("\"videoId\":\"ccc\""));
    }

    @Test
    public void localMediaStoreAndOtherAppActions() throws Exception {
        File image = File.createTempFile("tvimage", ".png");
        image.deleteOnExit();
        // A file URI switches the player to the image layout.
        call("action=40&url=" + enc(image.toURI().toString()));
        assertEquals(R.layout.player_local_image, player().current_view);

        // The video is served from port 1988, and actions 32 and 34 pause and restart it.
        call("action=42&url=" + enc("http://127.0.0.1:1988/?action=41&media=v.mp4"));
        ShadowVideoView video = shadowOf(player().media_video);
        assertEquals("http://127.0.0.1:1988/?action=41&media=v.mp4", video.getVideoPath());
        assertEquals(R.layout.player_local_video, player().current_view);
        call("action=32");
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        call("action=34");
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        String song = "http://127.0.0.1:1988/?action=41&media=a.mp3";
        // Giving the shadow player a 200000 ms duration lets it prepare and start. Progress 500 is
        // read per thousand: 500/1000 × 200000 = 100000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(200000, 0));
        call("action=43&url=" + enc(song));
        ShadowMediaPlayer audio = shadowOf(player().media_audio);
        assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());
        assertEquals(R.layout.player_local_audio, player().current_view);
        call("action=36");
        assertEquals(ShadowMediaPlayer.State.PAUSED, audio.getState());
        call("action=37&progress=500");
        assertEquals(100000, player().media_audio.getCurrentPosition());
        call("action=35");
        assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());

        // Each outside intent is recorded in host.outside in order, so indices 0, 1 and 2 match
        // actions 27, 31 and 47.
        call("action=27");
        assertEquals("market://details?id=trinh.youremote", host.outside.get(0).getDataString());
        call("action=31");
        assertEquals("market://details?id=com.google.android.youtube", host.outside.get(1).getDataString());

        // Launching another app fails until a matching package is installed; after that, the
        // installed component is launched.
        assertEquals("failed", call("action=47&package=com.google.android.youtube.tv").getString("status"));
        ComponentName youtube = host.install("com.google.android.youtube");
        assertEquals("success", call("action=47&package=com.google.android.youtube.tv").getString("status"));
        assertEquals(youtube, host.outside.get(2).getComponent());
    }

    @Test
    public void localVideoThatCannotBeDecodedIsNotRestarted() throws Exception {
        call("action=42&url=" + enc("http://127.0.0.1:1988/?action=41&media=bad.mp4"));
        ShadowVideoView video = shadowOf(player().media_video);
        int before = video.getPrevVideoState();
        // the player's report for a file it cannot decode
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        assertEquals("started again", before, video.getPrevVideoState());
    }

    @Test
    public void legacyWordActionsAndTheFormPage() throws Exception {
        // The page served at "/" is a multipart form that posts back to itself.
        String form = http("GET", "/", null, null);
        assertTrue(form.contains("<form action='?' method='post' enctype='multipart/form-data'>"));
        String b = "--xx\r\nContent-Disposition: form-data; name=\"";
        // The parts are split by "--xx" with CRLF line ends and closed by "--xx--". The post
        // carries v=2, videoid=form1 and the word action Play.
        String body = b + "v\"\r\n\r\n2\r\n" + b + "videoid\"\r\n\r\nform1\r\n" + b + "action\"\r\n\r\nPlay\r\n--xx--\r\n";
        http("POST", "/", body, "multipart/form-data; boundary=xx");
        host.pump();
        assertTrue(page().contains("\"videoId\":\"form1\""));
        // Word actions from the older protocol: Add appends "form2" without playing it, Pause
        // becomes action 6, and next moves to "form2".
        http("GET", "/?v=2&action=Add&videoid=form2", null, null);
        http("GET", "/?v=2&action=Pause", null, null);
        host.pump();
        assertEquals("form1,form2@0", ids());
        assertEquals("android_action('6');", page());
        http("GET", "/?v=2&action=next", null, null);
        host.pump();
        assertTrue(page().contains("\"videoId\":\"form2\""));
        // a v<3 answer carries no JSON, a newer one does, words or numbers
        assertEquals("", http("GET", "/?ajax=1&v=2&action=prev", null, null));
        assertEquals(20, call("v=4&action=prev").getInt("actionout"));
        assertEquals("{}", http("GET", "/?ajax=1&v=4&action=rewind", null, null));
        http("GET", "/?v=2&action=stop", null, null);
        host.pump();
        assertNull(player());
    }

    @Test
    public void websocketCommandsAndStatusPushes() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:1987/"), new WebSocket.Listener() {
                    // Each text frame is stored. request(1) asks for the next one, because the
                    // socket delivers only what was requested.
                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        got.add(data.toString());
                        w.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        try {
            // The single quotes become escaped double quotes so the videos stay a valid string
            // inside the JSON frame. Frames may give v and action as strings or numbers.
            ws.sendText("{\"v\":\"23\",\"action\":\"25\",\"videos\":\"" + VIDEOS.replace("'", "\\\"") + "\"}", true).get();
            ws.sendText("{\"v\":23,\"action\":4,\"videoid\":\"bbb\"}", true).get();
            waitFor(got, 2);
            assertEquals(3, new JSONObject(got.get(0)).getInt("count"));
            assertEquals("success", new JSONObject(got.get(1)).getString("status"));
            host.pump();
            assertTrue(page().contains("\"videoId\":\"bbb\""));
            // A status from the page is pushed to the open socket as a third frame with action 23.
            bridge().status("{\"current\":\"bbb\",\"duration\":240000,\"duration_current\":1000}");
            waitFor(got, 3);
            JSONObject status = new JSONObject(got.get(2));
            assertEquals(23, status.getInt("action"));
            assertEquals("bbb", status.getString("current"));
        } finally {
            ws.abort();
        }
    }

    /**
     * Waits about five seconds at most, then asserts the exact count, so extra frames also fail.
     */
    void waitFor(List<String> got, int count) throws Exception {
        for (int i = 0; i < 100 && got.size() < count; i++) Thread.sleep(50);
        assertEquals(got.toString(), count, got.size());
    }

    @Test
    public void pageBridgeSendsStatusPlaysNextAndAddsARelatedVideo() throws Exception {
        call("action=25&videos=" + enc(VIDEOS));
        call("action=4&videoid=bbb");
        bridge().ready();
        host.pump();
        assertEquals("android_action('5');", page());
        try (DatagramSocket remote = remoteUdp()) {
            bridge().status("{\"current\":\"ccc\",\"duration\":240000,\"duration_current\":6000}");
            JSONObject status = udp(remote, 23);
            assertEquals("ccc", status.getString("current"));
            assertEquals("240000", status.getString("duration"));
            assertEquals("6000", status.getString("duration_current"));
            assertEquals("0", status.getString("stoped"));
            assertEquals("127.0.0.1", status.getString("remote_ip"));
        }
        assertEquals(2, PlaylistStatic.getCurrentPos());
        JSONObject answer = call("action=23");
        assertEquals("ccc", answer.getString("current"));
        assertEquals(240000, answer.getLong("duration"));
        assertEquals(6000, answer.getLong("current_duration"));

        // Stopping at index 1 plays the next video, "ccc".
        PlaylistStatic.setCurrent(1);
        bridge().stopped();
        host.pump();
        assertTrue(page().contains("\"videoId\":\"ccc\""));
        // at the end of the list with auto-play on a related video is fetched (the outside servers' stand-in)
        OutsideServers.start(new File("target/stubs"));
        OutsideServers.useFromThisJvm();
        call("action=25&videos=" + enc("[{videoId:'hMh0LofiB01',type:'video',thumbnail:'t',title:'Lofi'}]"));
        // A one-video list with auto-play on, stopped at its end, makes the app log "searching
        // release video". It then appends an 11-character related id and makes it current at index
        // 1. The page call is posted, hence the second wait.
        bridge().stopped();
        for (int i = 0; i < 100 && PlaylistStatic.getCurrentPos() < 1; i++) { // added, then made current
            host.run(Duration.ofMillis(100));
        }
        assertTrue(ShadowLog.getLogsForTag("youtubejavascript").stream().anyMatch(l -> l.msg.equals("searching release video")));
        String related = PlaylistStatic.getStringIds().substring("hMh0LofiB01,".length());
        assertEquals("hMh0LofiB01," + related + "@1", ids());
        assertEquals(11, related.length());
        for (int i = 0; i < 20 && !page().contains(related); i++) host.run(Duration.ofMillis(100)); // the page call is posted
        assertTrue(page().contains("\"videoId\":\"" + related + "\""));
    }

    @Test
    public void stopServiceStopsTheServers() throws Exception {
        call("action=23");
        // Stopping the service closes port 1987, so the next request gets ConnectException, and
        // frees UDP 1986.
        main.stop_service();
        host.pump();
        assertFalse(Remote.server_started);
        try {
            http("GET", "/?ajax=1&v=23&action=23", null, null);
            fail("port 1987 still answers");
        } catch (ConnectException expected) {
        }
        LoopbackHost.assertUdpFree(1986);
    }

    @Test
    public void playRepeatedWithinOneSecondIsRefused() throws Exception {
        // A second play within a second fails and changes nothing. After 1.1 s the same play
        // succeeds, appending "bbb" and making it current.
        assertEquals("success", call("action=4&videoid=aaa").getString("status"));
        assertEquals("failed", call("action=4&videoid=bbb").getString("status"));
        assertEquals("aaa@0", ids());
        Thread.sleep(1100);
        assertEquals("success", call("action=4&videoid=bbb").getString("status"));
        assertEquals("aaa,bbb@1", ids());
    }

    @Test
    public void statusAnswerFields() throws Exception {
        JSONObject status = call("action=23&ip=127.0.0.9");
        for (String key : new String[] {"actionout", "count", "version", "hide_version", "current", "volumn",
                "duration", "current_duration", "name", "errorReason", "SDK_INT"}) {
            assertTrue(key, status.has(key));
        }
        assertEquals(23, status.getInt("hide_version"));
        // the answer's client address, not the posted one, is where status reports go
        assertEquals("127.0.0.1", ServerService.remote_ip);
    }
}
