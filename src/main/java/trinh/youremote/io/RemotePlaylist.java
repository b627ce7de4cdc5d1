/*
 * Wraps the playlist and subscription calls of a remote web API. Each method builds a string map
 * of form fields holding the device id and the email stored in Config, then passes it to
 * Remote.request with a skin query value that picks the operation. Write calls report success as a
 * boolean by looking for "ok" in the response text. List calls parse the response as a JSON array.
 * Every exception is caught inside, so a failure comes back as "", false or an empty array, and
 * nothing is kept between calls.
 */
package trinh.youremote.io;

import java.util.HashMap;

import org.json.JSONArray;

import trinh.youremote.content.Video;

public class RemotePlaylist {

    /**
     * Falls back to an empty string when no email is stored, so requests still go out, just with
     * an empty email field.
     */
    public static String getEmail() {
        return Config.getString("email", "");
    }

    /**
     * Returns the raw response text, or "" when building or sending the request throws.
     */
    public static String createPlaylist(String title, boolean is_private) {
        try {
            String email = getEmail();
            HashMap<String, String> data = new HashMap<>();
            // Appending "" turns the device id into the string the form map needs.
            data.put("DEVICE_ID", Remote.getDeviceID() + "");
            // This call and insertSubscribe send the upper-case EMAIL key, while the other calls
            // send lower-case email, so each key has to match what its endpoint reads.
            data.put("EMAIL", email);
            data.put("TITLE", title);
            // The private flag goes out as "1" or "0".
            data.put("private", is_private ? "1" : "0");
            return Remote.request("https://api.remote-app.example/atremote.php?controller=Playlist&skin=createplaylist", data, null);
        } catch (Exception ex) {

        }
        return "";
    }

    public static boolean insertSubscribe(String channelId, String title, String thumbnail) {
        boolean response = false;
        try {
            String email = getEmail();
            HashMap<String, String> data = new HashMap<>();
            data.put("DEVICE_ID", Remote.getDeviceID() + "");
            data.put("EMAIL", email);
            data.put("chanelId", channelId);
            data.put("TITLE", title);
            data.put("thumbnail", thumbnail);
            String html = Remote.request("https://api.remote-app.example/atremote.php?controller=Playlist&skin=insertSubscribe", data, null);
            // Any response that contains "ok" anywhere counts as success. A null response throws
            // here, inside the try, and so yields false.
            if (html.indexOf("ok") > -1) {
                response = true;
            }
        } catch (Exception ex) {

        }
        return response;
    }

    public static boolean insertPlaylistItem(String playlistId, Video video) {
        boolean response = false;
        try {
            String email = getEmail();
            // The video's own post data is the base map, and the list, device and email keys are
            // put into it, replacing any entries with the same names.
            HashMap<String, String> data = video.getPostData();
            data.put("listID", playlistId);
            data.put("DEVICE_ID", Remote.getDeviceID() + "");
            data.put("email", email);
            String html = Remote.request("https://api.remote-app.example/atremote.php?controller=Playlist&skin=insertplaylistitem", data, null);
            if (html.indexOf("ok") > -1) {
                response = true;
            }
        } catch (Exception ex) {

        }
        return response;
    }

    /**
     * Always false, so callers never ask for a further page of items.
     */
    public static boolean hasMoreplaylistItems() {

        return false;
    }

    /**
     * The request does not depend on loadMore. A failed request or unparsable reply leaves the
     * empty array built first as the result.
     */
    public static JSONArray playlistItems(String playlistId, boolean loadMore) throws Exception {
        JSONArray response = new JSONArray();
        try {
            String email = getEmail();
            HashMap<String, String> data = new HashMap<>();
            data.put("listID", playlistId);
            data.put("DEVICE_ID", Remote.getDeviceID() + "");
            data.put("email", email);
            String html = Remote.request("https://api.remote-app.example/atremote.php?controller=Playlist&skin=playlistItems", data, null);
            // The reply must be JSON array text. An object or plain error text makes this
            // constructor throw, which is caught below.
            response = new JSONArray(html);


        } catch (Exception ex) {

        }
        return response;
    }

    public static JSONArray playList() throws Exception {
        JSONArray response = new JSONArray();
        try {
            String email = getEmail();
            HashMap<String, String> data = new HashMap<>();
            data.put("DEVICE_ID", Remote.getDeviceID() + "");
            data.put("email", email);
            String html = Remote.request("https://api.remote-app.example/atremote.php?controller=Playlist&skin=playList", data, null);
            response = new JSONArray(html);
        } catch (Exception ex) {

        }
        return response;
    }

    public static JSONArray subscriptions() throws Exception {
        JSONArray response = new JSONArray();

        try {
            String email = getEmail();
            HashMap<String, String> data = new HashMap<>();
            data.put("DEVICE_ID", Remote.getDeviceID() + "");
            data.put("email", email);
            String html = Remote.request("https://api.remote-app.example/atremote.php?controller=Playlist&skin=subscriptions", data, null);
            response = new JSONArray(html);
        } catch (Exception ex) {

        }
        return response;
    }

    /**
     * The subscription id is sent under the SubscribeId key, along with device and email.
     */
    public static boolean deleteSubscription(String subId) {
        boolean response = false;
        try {
            String email = getEmail();
            HashMap<String, String> data = new HashMap<>();
            data.put("SubscribeId", subId);
            data.put("DEVICE_ID", Remote.getDeviceID() + "");
            data.put("email", email);
            String html = Remote.request("https://api.remote-app.example/atremote.php?controller=Playlist&skin=deleteSubscription", data, null);
            if (html.indexOf("ok") > -1) {
                response = true;
            }
        } catch (Exception ex) {

        }
        return response;
    }

    public static boolean deletePlaylist(String playId) {
        boolean response = false;
        try {
            String email = getEmail();
            HashMap<String, String> data = new HashMap<>();
            data.put("listID", playId);
            data.put("DEVICE_ID", Remote.getDeviceID() + "");
            data.put("email", email);
            String html = Remote.request("https://api.remote-app.example/atremote.php?controller=Playlist&skin=deletePlaylist", data, null);
            if (html.indexOf("ok") > -1) {
                response = true;
            }
        } catch (Exception ex) {

        }
        return response;
    }

    /**
     * A single video is removed by sending both the list id and the video id.
     */
    public static boolean deletePlaylistItem(String playListId, String videoId) {
        boolean response = false;
        try {
            String email = getEmail();
            HashMap<String, String> data = new HashMap<>();
            data.put("listID", playListId);
            data.put("videoID", videoId);
            data.put("DEVICE_ID", Remote.getDeviceID() + "");
            data.put("email", email);
            String html = Remote.request("https://api.remote-app.example/atremote.php?controller=Playlist&skin=deletePlaylistItem", data, null);
            if (html.indexOf("ok") > -1) {
                response = true;
            }
        } catch (Exception ex) {

        }
        return response;
    }
}
