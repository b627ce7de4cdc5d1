/*
 * Keeps the phone's link to a playback device and relays commands to it. start brings up an
 * HTTP/web-socket service and a broadcast service. connect first re-checks the stored device, then
 * tries broadcast discovery and a subnet probe on a worker thread, while the calling thread
 * queries saved addresses; whichever succeeds first calls connected, which sets the shared flags
 * and stops broadcast scanning. send_action routes each command by device type: queued for web
 * devices, pushed over a web socket, or posted over HTTP through sendAction, whose reply goes
 * through parse_Json_response and can rebuild the shared playlist.
 */
package trinh.youremote.io;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.InetAddress;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trinh.youremote.MainActivity;
import trinh.youremote.content.Device;
import trinh.youremote.content.Devices;
import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.content.Video;

/**
 * Connection state and services are static fields, read and written from the caller's thread,
 * the connect and scan threads and remote callbacks; scanning, which the subnet scan loops on, is
 * volatile.
 */
public class RemoteService {

    /**
     * Told when a connection is made and when the connect popup should show; null means nobody
     * listens.
     */
    public static ConnectCallback connectCallback = null;
    /**
     * Set by connected. While it is true, connect only re-fires the connected notification.
     */
    public static boolean connected = false;
    public static volatile boolean scanning = false;

    public static RemoteBroadCastService bcservice = null;
    public static RemoteHTTPService httpService = null;
    /**
     * Makes the hand-off to remote mode in send_action run once: the first successful HTTP action
     * stores IS_REMOTE and stops MainActivity's service.
     */
    public static boolean called_stop_service = false;
    /**
     * Lazily filled cache of this phone's local address, used to avoid treating ourselves as the
     * device; the scan thread keeps its own copy.
     */
    public static String my_ip = null;
    /**
     * Commands for web devices are appended here as {"action":n,"data":...} objects instead of
     * being sent.
     */
    public static JSONArray last_actions = new JSONArray();
    public static boolean need_exist_activity = false;
    /**
     * Receives playback position updates relayed by changeStatus.
     */
    public static ChangeStatusCallback changeStatusCallback = null;
    public static boolean break_hello = false;

    /**
     * Restarts both listeners, replacing any running instances. A failure in one is logged and
     * does not stop the other.
     */
    public static void start() {
        Log.i("bom", "start service---------");
        try {
            // Port 1988 serves HTTP and web sockets, and 1985 carries broadcasts. Commands go to
            // devices on 1987. Any previous HTTP service is stopped first. If the HTTP service
            // fails to start, the broadcast service still starts.
            if (httpService != null) httpService.stop();
            httpService = new RemoteHTTPService(Remote.HTTP_REMOTE_PORT);
            httpService.start();
        } catch (Exception ex) {
            Log.e("youtuberemote", "cant start port 1988 remote service");
        }

        try {
            // The old broadcast service is stopped only if its thread is still alive, then always
            // replaced.
            if (bcservice != null) {
                if (bcservice.isAlive()) {
                    bcservice.stop();
                }
            }
            bcservice = new RemoteBroadCastService(Remote.BROADCAST_REMOTE_PORT);
            bcservice.start();

            Log.i("youtubeserver", "service:::*****started---");

        } catch (Exception ioe) {
            Log.e("youtubeserver", "service:::Start service error:*****=" + ioe);
        }
    }

    public static void setConnectCallback(ConnectCallback callback) {
        connectCallback = callback;
    }

    public static void setChangeStatusCallback(ChangeStatusCallback changeStatusCallback) {
        RemoteService.changeStatusCallback = changeStatusCallback;
    }

    public static void removeConnectCallback() {
        connectCallback = null;
    }

    /**
     * Returns at once if a subnet scan is already running, which also skips the saved-address
     * check at the end.
     */
    public static void connect() {
        try {
            if (connected) {
                connected(false);
                return;
            }

            if (scanning) {
                return;
            }
            new Thread(() -> {
                try {
                    // The stored device gets 7000 ms to answer before discovery starts.
                    if (check_current_ip(7000)) {
                        connected(false);
                    } else {
                        // Re-checked because the saved-address queries below run at the same time
                        // and may already have connected.
                        if (RemoteService.connected) {
                            connected(false);
                            return;
                        }
                        if (scanning) return;
                        connected = false;
                        if (connectCallback != null) {
                            connectCallback.showConnectPopup();
                        }
                        // Broadcast discovery and the subnet scan run side by side. The scan's
                        // callback calls connected only if nothing else has connected first.
                        bcservice.scan();
                        scan(() -> {
                            try {
                                if (!connected) {
                                    connected(false);
                                }
                            } catch (Exception e) {
                                Log.e("youtube", "send connected error:" + e.getMessage());
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("youtube", "connect error: " + e.getMessage());
                }
            }).start();
        } catch (Exception ex) {
            Log.e("youtube", "connect error: " + ex.getMessage());
            return;
        }
        // Runs on the caller's thread while the worker is busy. Every saved address other than our
        // own is asked for its status, and the answers arrive through the handler below.
        try {
            JSONArray remote_ips = Config.getJSONARRAY("remote_ips");
            if (remote_ips.length() > 0) {
                for (int i = 0; i < remote_ips.length(); i++) {
                    try {
                        String ip = remote_ips.getString(i);
                        Log.i("youtubemycheck", ip);
                        if (my_ip == null) {
                            my_ip = Remote.getLocalIpAddress();
                        }
                        if (!ip.equals(my_ip)) {
                            Remote.getServerStatus(new RemoteHander() {

                                @Override
                                public void onRemoteSuccess(JSONObject json) {
                                    try {
                                        Device device = new Device();
                                        device.ip = json.getString("ip");
                                        device.name = json.getString("name");
                                        // Once a connection exists, a later responder is only
                                        // added to the device list; otherwise it becomes the
                                        // current device and the connection is marked.
                                        if (RemoteService.connected) {
                                            Devices.add(device);

                                        } else {
                                            Devices.setCurrentDevice(device);
                                            RemoteService.connected(false);
                                        }

                                    } catch (Exception ex) {

                                    }
                                }

                                @Override
                                public void onRemoteError(String message) {

                                }

                                @Override
                                public void onRemoteFail() {

                                }
                            }, ip, true);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Clearing scanning ends the subnet loop at its next check. A failing stopScan, including a
     * null broadcast service, is ignored.
     */
    public static void connected(boolean send_connect) {
        connected = true;
        scanning = false;
        if (connectCallback != null) {
            connectCallback.connected();
        }
        try {
            bcservice.stopScan();
        } catch (Exception ex) {

        }
    }

    /**
     * If the reported video is not the current playlist entry, the current index moves to that
     * video's position before listeners hear the new time.
     */
    public static void changeStatus(String videoId, long dura, long currentTime) {
        Log.i("youtuberemote", "videoid" + videoId + ", dura:" + dura);
        if (!PlaylistStatic.isCurrent(videoId)) {
            PlaylistStatic.setCurrent(PlaylistStatic.getVideoPosition(videoId));
        }
        try {
            if (changeStatusCallback != null) {
                changeStatusCallback.changeStatus(videoId, dura, currentTime);
            }
        } catch (Exception ex) {
            Log.e("youtuberemote", "error: " + ex.getMessage());
        }
    }

    /**
     * Needs "videos" and "current". If either is missing, the call logs and returns without
     * touching the playlist. hasAutoPlay records whether the device sent auto_play at all, and a
     * missing value means false.
     */
    public static void sync_playlist_data(JSONObject json) {
        try {
            JSONArray videos = json.getJSONArray("videos");
            String current = json.getString("current");
            try {
                PlaylistStatic.hasAutoPlay = json.has("auto_play");
                if (json.has("auto_play")) {
                    PlaylistStatic.auto_play = json.getBoolean("auto_play");

                } else {
                    PlaylistStatic.auto_play = false;
                }
            } catch (Exception ex) {

            }
            Log.i("youtuberemote", "play list: " + videos.length());
            // An empty video list keeps the old items but still notifies. A bad item after clear
            // throws out of the loop, leaving a partial list and skipping notifyChanged.
            if (videos.length() > 0) {
                PlaylistStatic.clear();
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject vitem = videos.getJSONObject(i);
                    Video item = new Video();
                    item.setVideoId(vitem.getString("videoId"));
                    item.setTitle(vitem.getString("title"));
                    item.setThumbnail(vitem.getString("thumbnail"));
                    if (vitem.has("duration")) {
                        item.setDuration(vitem.getString("duration"));
                    }
                    // An item is marked current when its id equals the "current" field; duration
                    // is optional.
                    PlaylistStatic.add(item, item.videoId.equals(current));
                }
            }
            PlaylistStatic.notifyChanged();
        } catch (Exception ex) {
            Log.e("youtube", "error list: " + ex.getMessage());
        }
    }

    /**
     * The callback, when given, runs on the worker thread for HTTP devices. Web and socket devices
     * return at once and never call it.
     */
    public static void send_action(final int action, final HashMap<String, String> postdata, final RemoteHander callback) {
        if (Devices.hasCurrentDevice()) {
            Device device = Devices.getCurrentDevice();
            if (device.type == Device.WEB) {
                try {
                    JSONObject newData = new JSONObject();
                    newData.put("action", action);
                    if (postdata != null) {
                        newData.put("data", new JSONObject(postdata));
                    } else {
                        newData.put("data", "");
                    }
                    last_actions.put(newData);
                } catch (Exception ex) {

                }
                return;
            } else if (device.type == Device.WEBSOCK) {
                if (httpService != null) {
                    try {
                        JSONObject newData;
                        // Socket payloads carry the postdata fields at top level with action
                        // added, so an "action" key in postdata is overwritten.
                        if (postdata != null) {
                            newData = new JSONObject(postdata);
                        } else {
                            newData = new JSONObject();
                        }
                        newData.put("action", action);
                        httpService.sendWebSock(device.sockid, newData.toString());
                    } catch (Exception ex) {

                    }
                }
                return;
            }
        }


        // Reached when there is no current device or its type is neither web nor socket.
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject json = sendAction(action, postdata);
                    // A reply that parsed as JSON must carry a status key, or this line throws and
                    // the catch reports onRemoteFail.
                    if (json.getString("status").equals("failed")) {
                        if (null != callback) {
                            callback.onRemoteError("Error Please try again");
                        }
                    } else {
                        parse_Json_response(json);

                        if (!called_stop_service) {
                            called_stop_service = true;
                            try {
                                Config.setBoolean("IS_REMOTE", true);
                                if (MainActivity.this_activity != null) {
                                    MainActivity.this_activity.stop_service();
                                    MainActivity.this_activity = null;
                                }
                            } catch (Exception ex) {

                            }
                        }
                        if (null != callback) {
                            callback.onRemoteSuccess(json);
                        }
                    }
                } catch (Exception e) {
                    Log.e("youtubecontrol", "send_action: " + e.getMessage());
                    // "Connect Error" is sendAction's signal for a null response. It triggers a
                    // reconnect, and the callback then gets onRemoteError("Connecting...")
                    // followed by onRemoteFail.
                    if ("Connect Error".equals(e.getMessage())) {
                        connect();
                        if (null != callback) {
                            callback.onRemoteError("Connecting...");
                        }
                    }
                    if (null != callback) {
                        callback.onRemoteFail();
                    }
                }
            }
        }).start();
    }

    public static void parse_Json_response(final JSONObject json) {
        try {
            Log.i("youtubejson", json.toString());
            // A count of 0 means the device has no videos. The local playlist, loaded from the
            // database if empty, is pushed with ADD_PLAYLIST, and skin handling is skipped for
            // this reply.
            if (json.has("count") && json.getInt("count") == 0) {
                HashMap<String, String> postData = new HashMap<>();
                if (!PlaylistStatic.hasVideo()) {
                    PlaylistStatic.loadDB();
                }
                if (PlaylistStatic.hasVideo()) {
                    postData.put("videos", PlaylistStatic.getItems().toString());
                    send_action(Remote.ADD_PLAYLIST, postData, null);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        if (json.has("alert")) {
            try {
                String alert = json.getString("alert");

            } catch (Exception ignored) {
            }
        }

        if (json.has("error_code")) {
            try {
                int error = json.getInt("error_code");

            } catch (Exception ignored) {
            }
        }
        try {
            // Only the "playlist" skin is acted on. A reply without skin throws, and that is
            // logged.
            String skin = json.getString("skin");

            switch (skin) {
                case "playlist":
                    sync_playlist_data(json);
                    break;
            }


        } catch (Exception ex) {
            Log.e("youtubecontrol", "error parse_Json_response: " + ex.getMessage());
        }
    }

    /**
     * Builds the query from the current device's address on port 1987. A missing videoId or type
     * key appends the text null to the URL.
     */
    public static JSONObject sendAction(int action, HashMap<String, String> hashMap) throws Exception {
        JSONObject json = new JSONObject();
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }
        String status = "";
        String result = "";
        String act = action + "";
        String videoid = hashMap.get("videoId");
        String type = hashMap.get("type");
        // Servers reporting version 0 take word names for five player actions, e.g. PLAYER_PAUSE
        // goes out as action=pause. Every other action, and every action on newer servers, is sent
        // as its number.
        if (Remote.server_version == 0) {
            switch (action) {
                case Remote.PLAYER_STOP:
                    act = "stop";
                    break;
                case Remote.PLAYER_PAUSE:
                    act = "pause";
                    break;
                case Remote.PLAYER_VIDEO:
                    act = "play";
                    break;
                case Remote.PLAYER_PREV:
                    act = "prev";
                    break;
                case Remote.PLAYER_NEXT:
                    act = "next";
                    break;
            }
        }

        result = Remote.request("http://" + Devices.getCurrentDevice().ip + ":1987/?ajax=1&v=23&action=" + act + "&videoid=" + videoid + "&type=" + type, hashMap, null);
        // A null result means the device could not be reached, and send_action reacts to this
        // exact message. An empty body is a separate "No data" failure.
        if (result == null) {
            throw new Exception("Connect Error");
        }
        if (result.length() <= 0) {
            throw new Exception("No data");
        }
        // A non-JSON reply becomes an empty object plus a status: "failed" if the text contains
        // it, otherwise "success". For example, a reply of "done" yields {"status":"success"}.
        try {
            json = new JSONObject(result);
            Log.i("youtuberemote", "return: " + json.toString());
        } catch (Exception ex) {
            if (result.indexOf("failed") > -1) {
                status = "failed";
            } else {
                status = "success";
            }
        }
        if (status.length() > 0) {
            try {
                json.put("status", status);
            } catch (Exception ex) {

            }
        }
        return json;
    }

    /**
     * Fetches the playlist with action 24. A null reply or unparsable text leaves an empty object.
     */
    public static JSONObject getPlaylist() {
        JSONObject json = new JSONObject();
        try {
            String data = Remote.request("http://" + Devices.getCurrentDevice().ip + ":1987/?ajax=1&v=23&action=24", null, null);
            if (data == null) return json;
            Log.i("youtubeRemote", "list: " + data);
            json = new JSONObject(data);
        } catch (JSONException e) {
            Log.e("youtubeRemote", "error getPlaylist: " + e.getMessage());
        }
        return json;
    }

    /**
     * The runnable is posted to the main thread, and only when a server was found.
     */
    public static void scan(Runnable runnable) {
        // A call while a scan is running does nothing, and its runnable is dropped.
        if (!scanning) {
            scanning = true;
            Handler mhandler = new Handler(Looper.getMainLooper());
            // Probe the local subnet until a host answers as a remote server
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    int start = 2;
                    int end = 254;
                    int break_in = 0;
                    String good_ip = "";
                    String my_ip = Remote.getLocalIpAddress();
                    String subnet = my_ip.substring(0, my_ip.lastIndexOf(".")) + ".";
                    try {
                        int last = Integer.parseInt(my_ip.substring(my_ip.lastIndexOf(".") + 1));
                        if (last < 100) {
                            start = 2;
                            end = 100;
                        } else {
                            start = 100;
                            end = 254;
                        }
                    } catch (Exception ignored) {
                    }
                    Log.w("youtubeRemote", "ips:" + start);
                    int timeout = 600;
                    int server_timeout = 900;

                    // Passes repeat until scanning is cleared elsewhere or a server is found.
                    while (scanning) {
                        int nextStart = start;
                        for (int i = start; i <= end; i++) {
                            if (!scanning) break;
                            String ip = subnet + i;
                            if (my_ip.equals(ip)) continue;
                            // From the third pass on, pings wait only 250 ms. In the first two
                            // passes, once a host answered at i, the pass stops beyond i+10, e.g.
                            // an answer at 40 ends the pass after 50.
                            if (count >= 2) {
                                timeout = 250;
                            } else {
                                if (break_in > 0) {
                                    if (i > break_in) {
                                        break;
                                    }
                                }
                            }
                            // From the fifth pass on, a pass that reaches the end of its range
                            // widens the next pass to 2..254.
                            if (count > 3) {
                                if (i == end) {
                                    end = 254;
                                    nextStart = 2;
                                }
                            }
                            // Passes up to the sixth ping first and skip silent hosts; a ping
                            // exception still falls through to the server check. Later passes skip
                            // the ping and query every address with a 500 ms server timeout.
                            if (count <= 5) {
                                try {
                                    InetAddress address = InetAddress.getByName(ip);
                                    boolean connectable = address.isReachable(timeout);
                                    if (!connectable) {
                                        continue;
                                    }
                                    Log.w("youtubeRemote", ip + " is reachable");
                                    break_in = i + 10;
                                } catch (Exception ex) {
                                    Log.w("youtubeRemote", ex.getMessage());
                                }
                            } else {
                                server_timeout = 500;
                            }

                            if (!my_ip.equals(ip)) {
                                // The local address is read again because it may have changed. If
                                // the match is now our own address, the subnet is rebuilt from it
                                // and the scan goes on.
                                if (Remote.is_server(ip, server_timeout)) {
                                    my_ip = Remote.getLocalIpAddress();
                                    if (!my_ip.equals(ip)) {
                                        scanning = false;
                                        good_ip = ip;
                                        break;
                                    } else {
                                        subnet = my_ip.substring(0, my_ip.lastIndexOf(".")) + ".";
                                    }
                                }
                            }
                        }
                        start = nextStart;
                        // After seven passes the counter and both timeouts reset, so the cycle of
                        // ping-limited, widened and ping-free passes starts over.
                        count++;
                        if (count >= 7) {
                            timeout = 500;
                            server_timeout = 900;
                            count = 0;
                        }
                    }
                    scanning = false;

                    // The runnable runs only with a found address, after that address has become
                    // the current device.
                    if (!good_ip.equals("")) {
                        Devices.setCurrentIp(good_ip);
                        mhandler.post(runnable);
                    }
                }
            }).start();
        }
    }

    public static void broadcastScan() {
        bcservice.scan();
    }

    public static void stopScan() {
        try {
            bcservice.stopScan();
        } catch (Exception ex) {

        }
    }

    /**
     * False when the current device has no address or its address is our own. Otherwise the device
     * must answer as a server within timeout ms.
     */
    public static boolean check_current_ip(int timeout) {
        String ip = Devices.getCurrentDevice().ip;
        if (ip == null) return false;
        if (my_ip == null) {
            my_ip = Remote.getLocalIpAddress();
        }
        if (ip.equals(my_ip)) {
            return false;
        }
        return Remote.is_server(ip, timeout);
    }

    /**
     * Clearing scanning ends the subnet scan at its next check; stopScan ends the broadcast scan.
     * Each stop failure is ignored.
     */
    public static void stop() {
        scanning = false;
        stopScan();
        try {
            httpService.stop();
        } catch (Exception ex) {

        }
        try {
            bcservice.stop();
        } catch (Exception ex) {

        }
    }

}
