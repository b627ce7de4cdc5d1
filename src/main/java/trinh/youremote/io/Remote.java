/*
 * Static helpers shared by a phone-to-device remote: message-code constants, process-wide flags,
 * device identity, parsing helpers and HTTP calls. Init must run first, because it stores the
 * Context that getLocalIpAddress and getDeviceID read and restores the started flags from Config.
 * Every network helper (getServerStatus, getConfig, sendPaid, sendToRemote_Error) starts its own
 * thread and goes through request, which keeps one cookie store for all calls and raises the
 * sending flag while a call is in progress. getConfig copies a remote JSON reply into Config,
 * counts failures, and may then call sendPaid.
 */
package trinh.youremote.io;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import trinh.youremote.ServerService;
import trinh.youremote.content.Devices;
import trinh.youremote.content.Video;

public class Remote {
	/**
	 * TCP port of the server, used both by getServerStatus for its HTTP status call and by
	 * is_server for its plain connect check.
	 */
	public static final int PORT = 1987;
	public static final String SKIN_PLAYLIST = "playlist";

	public static final int BROADCAST_REMOTE_PORT = 1985;
	public static final int BROADCAST_SERVER_PORT = 1986;
	public static final int HTTP_REMOTE_PORT = 1988;

	/**
	 * Codes within a group are distinct, but values repeat across groups (PLAYER_PLAY and
	 * STATUS_PLAYED are both 5, STOP_SERVER and ERROR_PLAY are both 1), so a code only has meaning
	 * together with the context it is sent in.
	 */
	public static final int PLAYER_VIDEO = 4;
	public static final int PLAYER_PLAY = 5;
	public static final int PLAYER_PAUSE = 6;
	public static final int PLAYER_SEEK = 7;
	public static final int PLAYER_STOP = 8;
	public static final int PLAYER_START = 9;
	public static final int PLAYER_CONNECT = 2;
	public static final int PLAYER_ERROR = 11;
	public static final int PLAYER_NEXT = 21;
	public static final int PLAYER_PREV = 20;
	public static final int PLAYER_ADD = 22;
	public static final int PLAYER_STATUS = 23;
	public static final int PLAYER_DISCONNECT = 3;
	public static final int PLAYER_INSERT = 38;
	public static final int PLAYER_IMAGE_LOADED = 44;

	public static final int ADD_PLAYLIST = 25;
	public static final int GET_PLAYLIST = 24;
	public static final int CLEAR_PLAYLIST = 26;
	public static final int GET_VOLUMN = 13;
	public static final int SET_VOLUMN = 12;

	public static final int GO_UPDATE_PAGE = 27;
	public static final int GO_INSTALL_PAGE = 31;

	public static final int REMOTE_SCAN = 28;
	public static final int REMOVE_PLAYLIST = 29;
	public static final int WEBTELEVISION = 30;
	public static final int LVIDEO_PLAY = 34;
	public static final int LVIDEO_PAUSE = 32;
	public static final int LVIDEO_SEEK = 33;

	public static final int LAUDIO_PLAY = 35;
	public static final int LAUDIO_PAUSE = 36;
	public static final int LAUDIO_SEEK = 37;
	public static final int LVIDEO_PLAY_STATUS = 45;
	public static final int LAUDIO_PLAY_STATUS = 46;

	public static final int STOP_SERVER = 1;
	public static final int STATUS_PLAYED = 5;

	public static final int ERROR_PLAY = 1;
	public static final int ERROR_YOUTUBE_CONNECT = 2;
	public static final int ERROR_YOUTUBE_PLAYER = 3;
	public static final int ERROR_SERVICE = 4;
	public static final int ERROR_VIDEO_PLAYER = 6;
	public static final int ERROR_PLAY_OLD = 8;
	public static final int ERROR_SEEK = 7;
	public static final int SET_AUTO_PLAY = 39;

	public final static int MEDIA_PLAY_IMAGE = 40;
	public final static int MEDIA_GET = 41;
	public final static int MEDIA_PLAY_VIDEO = 42;
	public final static int MEDIA_PLAY_AUDIO = 43;

	public final static int CUSTOM_ACTIVITY = 47;

	/**
	 * Response header whose values request parses into msCookieManager; COOKIE is the request
	 * header that sends them back.
	 */
	final static String COOKIES_HEADER = "Set-Cookie";
	final static String COOKIE = "Cookie";

	/**
	 * Default level until getServerStatus reads "volumn" from the server's reply.
	 */
	public static int current_volumn = 50;

	/**
	 * sending is raised and lowered by request; the two started flags mirror Config through the
	 * set_ methods so Init can restore them.
	 */
	public static boolean sending, server_started, remote_started;

	/**
	 * -1 until Init sets the local value; getServerStatus later replaces both values with the
	 * server's reported ones unless onlycheck is set.
	 */
	public static int server_version = -1;
	public static int server_hide_version = -1;

	/**
	 * One cookie store shared by every request call, so a cookie set by one host is sent with
	 * every later request while use_cookie is on.
	 */
	static CookieManager msCookieManager = new CookieManager();
	public static Context mcontext;
	public static DateFormat dateformatyoutube, dateFormat;
	public static boolean loaded_config, loadedshowads;

	/**
	 * Runs once per process: a later call returns at once because mcontext is already set, even if
	 * it passes a different Context.
	 */
	public static void Init(Context context) {
		if (mcontext != null) return;
		mcontext = context;
		server_version = 23;
		Config.Init(context);
		server_started = Config.getBoolean("server_started", false);
		// remote_started is restored only when the server was not started, so the two modes are
		// never both restored as on.
		if (!server_started) remote_started = Config.getBoolean("remote_started", false);
		// If a formatter cannot be built the exception is swallowed and the field stays null, so
		// callers must expect null formatters.
		try {
			dateformatyoutube = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat = android.text.format.DateFormat.getDateFormat(mcontext);
		} catch (java.lang.Exception e) {
		}
	}

	/**
	 * The getX parsers return the default for null, empty or malformed text instead of throwing,
	 * e.g. getInteger("12a", 0) returns 0.
	 */
	public static int getInteger(String data, int defaultvalue) {
		try {
			return Integer.parseInt(data);
		} catch (java.lang.Exception e) {
		}
		return defaultvalue;
	}

	public static long getLong(String data, long defaultvalue) {
		try {
			return Long.parseLong(data);
		} catch (java.lang.Exception e) {
		}
		return defaultvalue;
	}

	public static float getFloat(String data, float defaultvalue) {
		try {
			return Float.parseFloat(data);
		} catch (java.lang.Exception e) {
		}
		return defaultvalue;
	}

	/**
	 * Prefers the Wi-Fi address and falls back to the network interfaces. Returns null when both
	 * paths fail, and callers pass that on as is.
	 */
	public static String getLocalIpAddress() {
		String ip = null;
		try {
			WifiManager wifiManager = (WifiManager) mcontext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int address = wifiInfo.getIpAddress();
			// The Wi-Fi address int holds the first octet in its low byte, so it is unpacked low
			// byte first: 0x0101A8C0 gives 192.168.1.1.
			ip = String.format("%d.%d.%d.%d", (address & 0xff), (address >> 8 & 0xff), (address >> 16 & 0xff), (address >> 24 & 0xff));

		} catch (java.lang.Exception e) {
			Log.e("youtubeRemote", e.toString());
		}
		// Falls back to scanning interfaces when Wi-Fi gives no address or throws; the first
		// non-loopback IPv4 address of each interface overwrites ip, so the last interface scanned
		// wins.
		if (ip == null || ip.equals("0.0.0.0")) {
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
							ip = inetAddress.getHostAddress();
							Log.i("ip", "***** IP=" + ip);
							break;
						}
					}
				}
				// After the scan, any address containing this prefix is replaced with a fixed
				// address.
				if (ip != null && ip.indexOf("203.0.113") > -1) ip = "192.168.1.1";
			} catch (java.lang.Exception ex) {
				Log.e("youtubeRemote", ex.toString());
			}
		}
		return ip;
	}

	/**
	 * Formats milliseconds as [h:]mm:ss, truncating partial seconds. Anything under 1000 ms
	 * returns an empty string instead of "00:00".
	 */
	public static String parseTime(long mill) {
		long total = mill / 1000;
		if (total == 0) return "";
		int sec = (int) total;
		// Trace for 3725000 ms: total 3725, h=1, sec=125, m=2, sec=5, result "1:02:05"; for 59000
		// ms h=0 and the result is "00:59".
		int h = sec / 3600;
		sec -= h * 3600;
		int m = sec / 60;
		sec -= m * 60;
		String hs = "", ms = "", ss = "";
		if (h > 0) hs = h + ":";
		if (m == 0) ms = "00";
		else
			ms = m < 10 ? "0" + m : m + "";
		if (sec < 10) ss = "0" + sec;
		else
			ss = sec + "";
		return hs + ms + ":" + ss;
	}

	/**
	 * Returns a Video in every case, never null. Input that holds "http" but no "youtu" leaves the
	 * Video empty.
	 */
	public static Video parse_video(String dat) {
		if (dat == null) dat = "";
		Video video = new Video();
		Matcher m;
		try {
			if (dat.length() != 0 && dat.indexOf("youtu") > -1) {
				if (dat.indexOf(": ") != -1) dat = dat.split(": ")[1];
				Pattern compiledPattern = Pattern.compile(".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*");
				m = compiledPattern.matcher(dat);
				if (m.find()) video.videoId = m.group(1);
				// Done as a separate match so a link with both a video and a list= parameter fills
				// both fields.
				compiledPattern = Pattern.compile(".*(?:list=)([^#\\&\\?]*).*");
				m = compiledPattern.matcher(dat);
				if (m.find()) video.setListId(m.group(1));
			} else {
				// Text with no link is used as a raw id, and an id longer than 30 characters is
				// typed as a playlist.
				if (dat.indexOf("http") == -1) {
					if (dat.length() > 30) video.setType("playlist");
					video.videoId = dat;
				}
			}
		} catch (java.lang.Exception ex) {
			Log.e("youtubeRemote", "error parse_video: " + ex);
		}
		return video;
	}

	/**
	 * Asks the server at remote_ip, or at the current device's ip when remote_ip is null, for its
	 * status. The callbacks run on the background thread, not the caller's. An empty ip returns at
	 * once without calling either callback.
	 */
	public static void getServerStatus(final RemoteHander hander, final String remote_ip, final boolean onlycheck) {
		final String ip = remote_ip == null ? Devices.getCurrentDevice().ip : remote_ip;
		if (ip == null || ip.length() == 0) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, String> ps = new HashMap<>();
					ps.put("ip", Remote.getLocalIpAddress());
					String url = "http://" + ip + ":" + Remote.PORT + "/?ajax=1&v=23&action=23";
					// Sent as POST because ps is non-null; request also puts "ip" into ps,
					// overwriting the same value here.
					String response = request(url, ps, null);
					if (response != null && response.length() > 0) {
						JSONObject data = new JSONObject(response);
						if (!onlycheck) {
							// A reply without "version" throws JSONException, which ends up in
							// onRemoteFail. A missing "volumn" is ignored, and a missing
							// "hide_version" counts as 0.
							Remote.server_version = data.getInt("version");
							try {
								Remote.current_volumn = data.getInt("volumn");
							} catch (java.lang.Exception e) {
							}
							if (data.has("hide_version")) Remote.server_hide_version = data.getInt("hide_version");
							else Remote.server_hide_version = 0;
						}
						if (hander != null) {
							try {
								// Tags the reply with the address that was queried, so a handler
								// that probes several devices can tell which one answered.
								data.put("ip", ip);
							} catch (java.lang.Exception e) {
							}
							hander.onRemoteSuccess(data);
						}
					} else if (hander != null) hander.onRemoteFail();
				} catch (org.json.JSONException e) {
					Log.e("youtuberemote", "getServerStatus error: " + e.getMessage());
					if (hander != null) hander.onRemoteFail();
				}
			}
		}).start();
	}

	/**
	 * Avoids a doubled brand when the model already starts with the manufacturer. The check is
	 * case-sensitive, so only an exact prefix is dropped.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Upper-cases only the first character and leaves the rest unchanged. Null or empty input
	 * gives "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Builds a URL on this phone's own address and HTTP_REMOTE_PORT so another device can fetch
	 * the media through the MEDIA_GET action.
	 */
	public static String getMediaLocalUrl(String url) {
		return "http://" + getLocalIpAddress() + ":" + HTTP_REMOTE_PORT + "/?action=" + MEDIA_GET + "&media=" + url;
	}

	/**
	 * Keeps only the ASCII letters and digits that appear after decoding 256 random bytes as
	 * UTF-8. The result therefore has at most n characters and may be shorter when too few such
	 * bytes come up.
	 */
	static String getAlphaNumericString(int n) {
		byte[] array = new byte[256];
		new Random().nextBytes(array);
		String randomStr = new String(array, Charset.forName("UTF-8"));
		StringBuffer r = new StringBuffer();
		for (int k = 0; k < randomStr.length(); k++) {
			char ch = randomStr.charAt(k);
			if (((ch >= 'a' && ch <= 'z')
					|| (ch >= 'A' && ch <= 'Z')
					|| (ch >= '0' && ch <= '9'))
					&& (n > 0)) {
				r.append(ch);
				n--;
			}
		}
		return r.toString();
	}

	/**
	 * Uses ANDROID_ID. Only if that lookup throws does it use a random 30-character id, stored in
	 * Config under "deviceID" so the same id is used on later calls.
	 */
	public static String getDeviceID() {
		String id = "noid";
		try {
			id = Settings.Secure.getString(mcontext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (java.lang.Exception e) {
			try {
				id = Config.getString("deviceID", "");
				if (id.length() == 0)
					id = getAlphaNumericString(30);
				Config.setString("deviceID", id);
			} catch (java.lang.Exception ex) {
			}
		}
		return id;
	}

	/**
	 * Reports a paid state in the background. An "ok" status clears update_removeads, which stops
	 * getConfig from sending it again; any failure is silent and leaves the value for the next
	 * getConfig run.
	 */
	public static void sendPaid(final String msg) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, String> ps = new HashMap<>();
					ps.put("DEVICE_NAME", "" + getDeviceName());
					ps.put("DEVICE_ID", "" + getDeviceID());
					ps.put("VERSION", "23");
					ps.put("ADS_NUMBER", "1");
					ps.put("PAID", msg);
					ps.put("LANG", Locale.getDefault().getLanguage());
					String url = "https://api.remote-service.example/atremote.php?skin=paid";
					String re = request(url, ps, null);
					JSONObject json = new JSONObject(re);
					if (json.getString("status").equals("ok")) {
						Config.setString("update_removeads", "");
					}
				} catch (java.lang.Exception e) {
				}
			}
		}).start();
	}

	/**
	 * loaded_config is set on every call, but the fetch runs only until one reply has been parsed
	 * (loadedshowads). Each run reads count_fail before the request so both failure paths can
	 * compare against the earlier count.
	 */
	public static void getConfig() {
		loaded_config = true;
		if (loadedshowads) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int count_fail = Config.getInt("count_fail", 0);
				try {
					HashMap<String, String> ps = new HashMap<>();
					ps.put("DEVICE_NAME", "" + getDeviceName());
					ps.put("DEVICE_ID", "" + getDeviceID());
					ps.put("VERSION", "23");
					ps.put("HIDE_VERSION", "23");
					ps.put("SDK_INT", "" + Build.VERSION.SDK_INT);
					ps.put("ADS_NUMBER", "1");
					ps.put("LANG", Locale.getDefault().getLanguage());
					ps.put("count_overlay_error", Config.getInt("count_overlay_error", 0) + "");
					ps.put("needplay_old", Config.getBoolean("needplay_old", false) ? "1" : "0");
					ps.put("LAN_IP", getLocalIpAddress());
					if (Config.getBoolean("rated", false)) ps.put("RATED", "1");
					else ps.put("RATED", "0");
					String url = "https://api.remote-service.example/atremote.php?skin=showads";
					String respose = request(url, ps, null);
					// A null reply (the connection or read failed) is retried once; an empty reply
					// is not retried.
					if (respose == null)
						respose = request(url, ps, null);
					if (respose != null && respose.length() > 0) {

						JSONObject json = new JSONObject(respose);
						// The three banner keys are read with getInt, so a reply that lacks any of
						// them throws into the JSONException path and the optional keys below are
						// never applied.
						Config.setInt("showads_banner", json.getInt("showads_banner"));
						Config.setInt("showads_banner_search", json.getInt("showads_banner_search"));
						Config.setInt("showads_banner_playlist", json.getInt("showads_banner_playlist"));

						if (json.has("remove_ads_paid")) Config.setBoolean("remove_ads_paid", json.getBoolean("remove_ads_paid"));
						if (json.has("autoplay")) Config.setBoolean("autoplay", json.getBoolean("autoplay"));

						if (json.has("default_video")) Config.setString("default_video", json.getString("default_video"));
						if (json.has("home_key")) Config.setString("home_key", json.getString("home_key"));
						// Delay values under 3000 are ignored, so the stored setting never drops
						// below that.
						if (json.has("delaytime") && json.getInt("delaytime") >= 3000) Config.setInt("delaytime", json.getInt("delaytime"));
						if (json.has("delay_end_old") && json.getInt("delay_end_old") >= 3000) Config.setInt("delay_end_old", json.getInt("delay_end_old"));
						if (json.has("gallery_play_delaytime") && json.getInt("gallery_play_delaytime") >= 3000) Config.setInt("gallery_play_delaytime", json.getInt("gallery_play_delaytime"));

						if (json.has("need_update_version")) Config.setInt("need_update_version", json.getInt("need_update_version"));
						// Only positive required_hide_version values and non-negative
						// count_overlay_error values are stored; other values keep the previous
						// setting.
						if (json.has("required_hide_version") && json.getInt("required_hide_version") > 0) Config.setInt("required_hide_version", json.getInt("required_hide_version"));
						if (json.has("count_overlay_error")) {
							int count = json.getInt("count_overlay_error");
							if (count >= 0) Config.setInt("count_overlay_error", json.getInt("count_overlay_error"));
						}
						if (json.has("YOUTUBE_API_KEY_DURA")) Config.setString("YOUTUBE_API_KEY_DURA", json.getString("YOUTUBE_API_KEY_DURA"));
						if (json.has("YOUTUBE_API_KEY_PLAYER")) Config.setString("YOUTUBE_API_KEY_PLAYER", json.getString("YOUTUBE_API_KEY_PLAYER"));

						if (json.has("LIMITKEY")) Config.setString("LIMITKEY", json.getString("LIMITKEY"));

						if (json.has("you_have_msg")) Config.setString("you_have_msg", json.getString("you_have_msg"));

						if (json.has("show_rate")) Config.setBoolean("show_rate", json.getBoolean("show_rate"));
						if (json.has("use_search_old")) Config.setBoolean("use_search_old", json.getBoolean("use_search_old"));

						if (json.has("needplay_old")) Config.setBoolean("needplay_old", json.getBoolean("needplay_old"));
						if (json.has("needplay_web")) Config.setBoolean("needplay_web", json.getBoolean("needplay_web"));
						if (json.has("dontfullscreen")) Config.setBoolean("dontfullscreen", json.getBoolean("dontfullscreen"));
						if (json.has("hide_control_bar")) Config.setBoolean("hide_control_bar", json.getBoolean("hide_control_bar"));
						if (json.has("auto_release")) Config.setBoolean("auto_release", json.getBoolean("auto_release"));
						if (json.has("web_release")) Config.setBoolean("web_release", json.getBoolean("web_release"));
						if (json.has("getdurationplayer")) Config.setBoolean("getdurationplayer", json.getBoolean("getdurationplayer"));
						if (json.has("use_search_web")) Config.setBoolean("use_search_web", json.getBoolean("use_search_web"));
						if (json.has("use_cookie")) Config.setBoolean("use_cookie", json.getBoolean("use_cookie"));
						if (json.has("next_notplayable")) Config.setBoolean("next_notplayable", json.getBoolean("next_notplayable"));
						if (json.has("old_notplayable")) Config.setBoolean("old_notplayable", json.getBoolean("old_notplayable"));
						if (json.has("finish_old")) Config.setBoolean("finish_old", json.getBoolean("finish_old"));
						if (json.has("can_update")) Config.setBoolean("can_update", json.getBoolean("can_update"));
						if (json.has("hide_control_insearch")) Config.setBoolean("hide_control_insearch", json.getBoolean("hide_control_insearch"));
						if (json.has("playlocal_disabled")) Config.setBoolean("playlocal_disabled", json.getBoolean("playlocal_disabled"));

						if (json.has("web_url")) Config.setString("web_url", json.getString("web_url"));
						if (json.has("web_key_json")) Config.setJsonArray("web_key_json", json.getJSONArray("web_key_json"));
						if (json.has("web_keys")) Config.setJsonArray("web_keys", json.getJSONArray("web_keys"));
						if (json.has("web_keys_more")) Config.setJsonArray("web_keys_more", json.getJSONArray("web_keys_more"));
						if (json.has("web_video_keys_more")) Config.setJsonArray("web_video_keys_more", json.getJSONArray("web_video_keys_more"));
						if (json.has("watch_keys")) Config.setJsonArray("watch_keys", json.getJSONArray("watch_keys"));
						if (json.has("playlistkeys")) Config.setJsonArray("playlistkeys", json.getJSONArray("playlistkeys"));
						if (json.has("chanel_keys")) Config.setJsonArray("chanel_keys", json.getJSONArray("chanel_keys"));
						if (json.has("chanel_keys_more")) Config.setString("chanel_keys_more", json.getString("chanel_keys_more"));
						// A reply without "ips" clears the stored list instead of keeping the old
						// one.
						if (!json.has("ips")) Config.setJsonArray("remote_ips", new JSONArray());
						else Config.setJsonArray("remote_ips", json.getJSONArray("ips"));

						if (json.has("debug")) YoutubeCall.debug = json.getBoolean("debug");
						// A full parse resets the failure streak and sets loadedshowads, so later
						// getConfig calls make no new request in this process.
						Config.setInt("count_fail", 0);
						// the response carries API keys, so only its size is logged
						Log.i("youtuberemoteads", "config loaded, length " + respose.length());
						loadedshowads = true;

					} else {
						// Stores count_fail + 1 but tests the earlier value, so banners are forced
						// on once more than 10 failures came before this one, unless ads were paid
						// off.
						Config.setInt("count_fail", count_fail + 1);
						if (count_fail > 10) {
							if (!Config.getBoolean("remove_ads_paid", false)) {
								Config.setInt("showads_banner", 1);
								Config.setInt("showads_banner_search", 1);
								Config.setInt("showads_banner_playlist", 1);
							}
						}
						// no response: skip the pending paid report
						return;
					}
				} catch (org.json.JSONException e) {
					// Settings written before the failing key stay stored. This path uses a lower
					// threshold than the no-reply path and also reports the error through
					// ServerService.
					Config.setInt("count_fail", count_fail + 1);
					if (count_fail > 8) {
						if (!Config.getBoolean("remove_ads_paid", false)) {
							Config.setInt("showads_banner", 1);
							Config.setInt("showads_banner_search", 1);
							Config.setInt("showads_banner_playlist", 1);
						}
					}
					Log.e("youtuberemoteads", "error getshowAds: " + e.getMessage());
					ServerService.sendToRemote_Error(Remote.ERROR_SERVICE, "getshowAds: " + e.getMessage());
				}
				// Reached after a successful parse or a JSON error, but not after the no-reply
				// return above.
				if (Config.getString("update_removeads", "").length() > 0 && Config.getBoolean("remove_ads_paid", false))
					sendPaid(Config.getString("update_removeads", ""));
			}
		}).start();
	}

	/**
	 * Sends the error report without waiting and ignores the reply. Failures are swallowed, so a
	 * report can be lost silently.
	 */
	public static void sendToRemote_Error(final int errorcode, final String error) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HashMap<String, String> ps = new HashMap<>();
						ps.put("VERSION", "23");
						ps.put("HIDE_VERSION", "23");
						ps.put("SDK_INT", "" + Build.VERSION.SDK_INT);
						ps.put("ERROR", "" + error);
						ps.put("ERROR_CODE", "" + errorcode);
						ps.put("DEVICE_NAME", "" + getDeviceName());
						ps.put("DEVICE_ID", "" + getDeviceID());
						String url = "https://api.remote-service.example/atremote.php?skin=error";
						request(url, ps, null);
					} catch (java.lang.Exception e) {
					}
				}
			}).start();
		} catch (java.lang.Exception e) {
		}
	}

	/**
	 * Any non-null postDataParams, even an empty map, makes the call a POST, and request adds "ip"
	 * to that map. Returns null when the connection or read fails, and otherwise the body with its
	 * line breaks removed.
	 */
	public static String request(String requestURL, HashMap<String, String> postDataParams, HashMap<String, String> headerParams) {
		sending = true;
		Log.i("youtubeRemote", requestURL);
		String reponse = null;
		HttpURLConnection urlConnection = null;
		String method = postDataParams == null ? "GET" : "POST";
		// Read once per call, so a use_cookie change in Config applies from the next request on.
		boolean use_cookie = Config.getBoolean("use_cookie", true);
		try {
			URL url = new URL(requestURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(15 * 1000);
			urlConnection.setConnectTimeout(15 * 1000);
			urlConnection.setRequestMethod(method);
			urlConnection.setRequestProperty("Accept", "text/html");
			urlConnection.setRequestProperty("Connection", "close");
			urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
			String userAgent = Config.getString("user_agent", "");
			if (userAgent.length() == 0) {
				// A fixed mobile browser string is used unless Config holds a non-empty
				// user_agent.
				userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 11_4_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.0 Mobile/15E148 Safari/604.1";
			}
			urlConnection.setRequestProperty("User-Agent", userAgent);
			if (use_cookie) {
				try {
					if (msCookieManager.getCookieStore().getCookies().size() > 0)
						urlConnection.setRequestProperty(COOKIE, TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
				} catch (java.lang.Exception e) {
				}
			}
			// Caller headers are applied last, so they can replace Accept, User-Agent or the
			// Cookie header set above.
			if (headerParams != null && headerParams.size() > 0) {
				for (Map.Entry<String, String> entry : headerParams.entrySet()) {
					urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			if (postDataParams != null) {
				try {
					postDataParams.put("ip", getLocalIpAddress());
				} catch (java.lang.Exception e) {
				}
				try {
					urlConnection.setDoOutput(true);
					// A write failure is only logged. The code then goes on to read a response,
					// which is then likely to fail and give null.
					OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
					out.write(getPostDataString(postDataParams));
					out.flush();
					out.close();
				} catch (java.lang.Exception e) {
					Log.e("youtubeRemote", "Remote.request error put json: " + e.getMessage());
				}
			}

			if (use_cookie) {
				try {
					// Reading the header fields sends the request and waits for the response, so
					// this must come after the body has been written. Only the first cookie parsed
					// from each Set-Cookie value is stored.
					List<String> cookiesHeader = urlConnection.getHeaderFields().get(COOKIES_HEADER);
					if (cookiesHeader != null) {
						for (String cookie : cookiesHeader) {
							msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
						}
					}
				} catch (java.lang.Exception e) {

				}
			}

			try {
				// getInputStream throws for error status codes, so error pages come back as null,
				// not as their body.
				reponse = readStream(urlConnection.getInputStream());
			} catch (IOException e) {
				Log.e("youtubeRemote", "Remote.request readStream: " + e.getMessage());
			} finally {
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			Log.e("youtubeRemote", "Remote.request error: " + e.getMessage());
		}
		// Reached on every path, because all exceptions are caught above.
		sending = false;
		return reponse;
	}

	/**
	 * Produces key=value pairs joined by "&" and URL-encoded as UTF-8, in HashMap iteration order.
	 * A null value makes encode throw, and the pairs built before it are returned.
	 */
	public static String getPostDataString(HashMap<String, String> params) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (first)
					first = false;
				else
					result.append("&");
				result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (java.lang.Exception e) {
		}
		return result.toString();
	}

	/**
	 * Reads with the platform default charset and joins the lines without separators, e.g. "a\nb"
	 * becomes "ab". On an IOException the text read so far is returned.
	 */
	public static String readStream(InputStream is) {
		StringBuffer buffer = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
		} catch (IOException e) {
			Log.e("Remote.readStream", e.getMessage());
		}
		return buffer.toString();
	}

	/**
	 * True only if a TCP connect to PORT succeeds within timeout milliseconds. The socket is
	 * closed right away and nothing is sent.
	 */
	public static Boolean is_server(String dest, int timeout) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(dest, PORT), timeout);
			socket.close();
			return true;
		} catch (Exception ex) {
			try {
				socket.close();
			} catch (Exception e) {
			}
			return false;
		}
	}

	/**
	 * Sets the static flag and persists it, so the next process start restores it in Init.
	 */
	public static void set_server_started(boolean server_started) {
		Remote.server_started = server_started;
		Config.setBoolean("server_started", server_started);
	}

	/**
	 * Persisted like server_started, but Init restores it only when server_started was false.
	 */
	public static void set_remote_started(boolean remote_started) {
		Remote.remote_started = remote_started;
		Config.setBoolean("remote_started", remote_started);
	}
}
