/*
 * Handles HTTP and WebSocket requests from web player clients on top of NanoHTTPD2. serve answers
 * HTTP polls: a WEBTELEVISION poll registers the client, connects to it if nothing is connected,
 * reads its queued actions and status, and returns and then clears the pending
 * RemoteService.last_actions, while PLAYER_STATUS only updates the status. serveWebSock handles
 * the same kinds of messages over a socket and can make a socket client the current device.
 * serveWebSockDisconnected ends the connection when the current device's socket closes. A client
 * is identified by the http-client-ip header, which is compared with the current device in
 * Devices.
 */
package trinh.youremote.io;

import android.os.Handler;
import android.util.Log;

import elonen.NanoHTTPD2;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import trinh.youremote.content.Device;
import trinh.youremote.content.Devices;

/**
 * TCP Server
 */
public class RemoteHTTPService extends NanoHTTPD2 {
    /**
     * Created along with the object, so posted playlist syncs run on the Looper of the thread that
     * constructed this service.
     */
    Handler handlerhttp = new Handler();

    public RemoteHTTPService(int p) {
        super(p);
    }

    @Override
    public Response serve(String clientip, Method _method,
                          Map<String, String> headers, Map<String, String> parameters,
                          Map<String, String> files) {
        JSONObject out_json = new JSONObject();
        try {
            // An action that matches no case below leaves the reply as an empty JSON object.
            final int action = Remote.getInteger(parameters.get("action"), 0);
            // The sender's address, taken from the http-client-ip header; it is the key for
            // devices in Devices.
            String client = headers.get("http-client-ip");
            final String current = parameters.get("current");
            final long duration = Remote.getLong(parameters.get("duration"), 0);
            final long duration_current = Remote.getLong(parameters.get("duration_current"), 0);

            switch (action) {
                case Remote.WEBTELEVISION:
                    Device device = new Device();
                    device.ip = client;
                    device.name = "WEB";
                    device.type = Device.WEB;
                    // Repeated polls from a known client do not add duplicate entries.
                    if (!Devices.hasDevice(client)) {
                        Devices.add(device);
                    }

                    if (!RemoteService.connected) {
                        Devices.setCurrentDevice(device);
                        RemoteService.scanning = false;
                        RemoteService.connected(true);
                    }
                    // Only the current device exchanges actions; other web clients get an empty
                    // actions array.
                    if (Devices.getCurrentDevice().ip.equals(client)) {
                        String actions_str = parameters.get("actions");
                        try {
                            if (actions_str != null && actions_str.length() > 0) {
                                JSONArray arr = new JSONArray(actions_str);
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject actionJson = arr.getJSONObject(i);
                                    int queuedAction = actionJson.getInt("action");
                                    // Only GET_PLAYLIST entries are handled, and other queued
                                    // actions are ignored; each one is posted to handlerhttp so
                                    // that the playlist sync runs on that thread and not on the
                                    // request thread.
                                    switch (queuedAction) {
                                        case Remote.GET_PLAYLIST:
                                            handlerhttp.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RemoteService.sync_playlist_data(actionJson);
                                                }
                                            });
                                            break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A malformed actions string stops the parsing, but the status update
                            // below still runs.
                            Log.e("youtube", "parser actions on json " + e);

                        }
                        try {
                            RemoteService.changeStatus(current, duration, duration_current);
                        } catch (Exception e) {
                            Log.e("youtube", "changeStatus actions on json " + e);
                        }
                        // Hands over every pending action and starts a new queue, so each queued
                        // action goes out in one poll reply.
                        out_json.put("actions", RemoteService.last_actions);
                        RemoteService.last_actions = new JSONArray();
                    } else {
                        out_json.put("actions", new JSONArray());
                    }
                    break;
                case Remote.PLAYER_STATUS:
                    if (Devices.getCurrentDevice().ip.equals(client)) {
                        if (!RemoteService.connected) {
                            RemoteService.connected(true);
                        }
                        RemoteService.changeStatus(current, duration, duration_current);
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("youtubecontrol", "error remote_service: " + e.getMessage());
        }
        // Every request gets a reply, even after an exception, carrying whatever out_json held by
        // then.
        return new NanoHTTPD2.Response(out_json.toString());
    }

    @Override
    public String serveWebSock(Map<String, String> headers, String message, int sockid) {
        JSONObject out_json = new JSONObject();
        try {
            // A message that is not JSON, or that has no integer action, throws before actionout
            // is set, so the reply is {}.
            final JSONObject json = new JSONObject(message.trim());
            final int action = json.getInt("action");
            final String current = json.has("current") ? json.getString("current") : "";
            final long duration = json.has("duration") ? json.getLong("duration") : 0;
            final long duration_current = json.has("duration_current") ? json.getLong("duration_current") : 0;
            String client = headers.get("http-client-ip");
            if (json.has("volumn")) {
                Remote.current_volumn = json.getInt("volumn");
            }
            // Echoes the request's action so that the client can match the reply to its message.
            out_json.put("actionout", action);
            switch (action) {
                case Remote.PLAYER_STATUS:
                    // && binds tighter than ||, so the socket client takes over when there is no
                    // current IP, or when the current device has another IP and is not a socket
                    // device; it does not displace another socket client.
                    if (Devices.getCurrentDevice().ip == null || !Devices.getCurrentDevice().ip.equals(client) && Devices.getCurrentDevice().type != Device.WEBSOCK) {
                        Device sockDevice = new Device();
                        sockDevice.ip = client;
                        sockDevice.name = "WEB Sock: "+sockid;
                        sockDevice.type = Device.WEBSOCK;
                        sockDevice.sockid = sockid;
                        // Replaces any older entry for the same IP so that the stored socket id is
                        // the current one.
                        if (Devices.hasDevice(client)) {
                            Devices.remove(client);
                        }
                        Devices.add(sockDevice);
                        Devices.setCurrentDevice(sockDevice);
                        RemoteService.connected(true);
                    }
                    if (Devices.getCurrentDevice().ip.equals(client)) {
                        if (!RemoteService.connected) {
                            RemoteService.connected(true);
                        }
                        RemoteService.changeStatus(current, duration, duration_current);
                    }
                    break;
                case Remote.GET_PLAYLIST:
                    if (Devices.getCurrentDevice().ip.equals(client)) {
                        handlerhttp.post(new Runnable() {
                            @Override
                            public void run() {
                                RemoteService.sync_playlist_data(json);
                            }
                        });
                    }
                    break;
                // Always registers the socket client, replacing any entry for its IP, but makes it
                // current and clears the queued actions only when nothing is connected.
                case Remote.WEBTELEVISION:
                    Device device = new Device();
                    device.ip = client;
                    device.name = "WEB Sock";
                    device.type = Device.WEBSOCK;
                    device.sockid = sockid;
                    if (Devices.hasDevice(client)) {
                        Devices.remove(client);
                    }
                    Devices.add(device);
                    if (!RemoteService.connected) {
                        Devices.setCurrentDevice(device);
                        RemoteService.connected(true);
                        RemoteService.last_actions = new JSONArray();
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("youtube2serveWebSock", e.toString());
        }
        return out_json.toString();
    }

    @Override
    public void serveWebSockDisconnected(int sid) {
        try {
            // Only the closing of the current device's socket ends the connection; a null current
            // device throws, and the exception is ignored.
            if ( Devices.getCurrentDevice().sockid == sid){
                Devices.setCurrentDevice(null);
                RemoteService.connected = false;
                Log.e("youtube2serveWebSock", "disconnected: "+sid);

            }
        } catch (Exception e) {
        }
    }
}
