/*
 * Holds one process-wide video queue with a cursor, current, pointing at the selected entry. add,
 * insert and putItems skip videos whose id is already queued; add and clear save the queue as JSON
 * in Config under savelistid, and loadDB replays that JSON through putItems and add. Navigation
 * keeps the cursor inside the list, while getCurrent resets an out-of-range cursor to 0. The
 * NotifyChange listener runs only when notifyChanged is called.
 */
package trinh.youremote.content;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import trinh.youremote.io.Config;

public class PlaylistStatic {
	public static ArrayList<Video> videos = new ArrayList<Video>();
	public static int current = 0;
	public static boolean hasAutoPlay = false;
	/**
	 * Read from Config once, when the class is initialised, defaulting to true.
	 */
	public static boolean auto_play = Config.getBoolean("auto_play", true);

	public static void add(Video video, boolean select) {
		try {
			if (video.videoId.length() == 0)
				return;
			int videopos = getVideoPosition(video.videoId);
			if (videopos == -1) {
				videos.add(video);
				saveDB();
			}
			if (select) {
				// An existing video is selected at its old index, a new one at the end: with 3
				// entries a new video lands at 3.
				current = videopos == -1 ? videos.size() - 1 : videopos;
			}
		} catch (Exception ex) {
			Log.e("youtube", "PlaylistStatic:" + ex.getMessage());
		}
	}

	public static void insert(Video video, boolean select) {
		try {
			if (video.videoId.length() == 0)
				return;
			int videopos = getVideoPosition(video.videoId);
			// index the new video ends up at; appended by default
			int insertpos = videos.size();
			if (videopos == -1) {
				if (videos.size() > 0) {
					// A new video goes right after the current one, so with current 2 in a list of
					// 5 it lands at 3; an out-of-range cursor falls back to appending.
					if (current >= 0 && current < videos.size()) {
						insertpos = current + 1;
						videos.add(current + 1, video);
					} else
						videos.add(video);
				} else
					videos.add(video);
			}
			if (select) {
				current = videopos == -1 ? insertpos : videopos;
			}
		} catch (Exception ex) {
			Log.e("youtube", "PlaylistStatic:" + ex.getMessage());
		}
	}

	public static void remove(int position) {
		videos.remove(position);
		// Removing before the cursor shifts it to keep the same entry; removing the current entry
		// moves it to the one before. Removing index 0 with current 0 leaves -1, which getCurrent
		// resets to 0.
		if (position <= current)
			current--;
	}

	public static void removeVideoId(String videoId) {
		int pos = getVideoPosition(videoId);
		if (pos > -1)
			remove(pos);
	}

	public static int size() {
		return videos.size();
	}

	public static void clear() {
		videos.clear();
		current = 0;
		saveDB();
	}

	public static boolean hasVideo() {
		return !videos.isEmpty();
	}

	public static Video getNext() {
		// Advances and returns the new entry, or returns null and leaves the cursor on the last
		// entry.
		if (current + 1 < videos.size()) {
			return videos.get(++current);
		}
		return null;
	}

	public static Video getPrev() {
		if (current > 0) {
			return videos.get(--current);
		}
		return null;
	}

	public static void prev() {
		if (current > 0) {
			--current;
		}
	}

	public static void next() {
		if (current < videos.size() - 1)
			++current;
	}

	public static boolean hasPrev() {
		return current > 0;
	}

	public static boolean hasNext() {
		return current < videos.size() - 1;
	}

	public static Video getCurrent() {
		// On an empty list the get below throws and a blank Video is returned, so callers never
		// receive null.
		if (current < 0 || current >= videos.size())
			current = 0;
		try {
			return videos.get(current);
		} catch (Exception ex) {
			return new Video();
		}
	}

	public static int getCurrentPos() {
		return current;
	}

	public static boolean isCurrent(String VideoId) {
		Video v = getCurrent();
		return v.videoId.equals(VideoId);
	}

	public static void setVideoPosition(String videoId) {
		for (int i = 0; i < videos.size(); i++) {
			Video video = videos.get(i);
			if (video.videoId.equals(videoId)) {
				current = i;
				break;
			}
		}
	}

	public static int getVideoPosition(String videoId) {
		for (int i = 0; i < videos.size(); i++) {
			Video video = videos.get(i);
			if (video.videoId.equals(videoId)) {
				return i;
			}
		}
		return -1;
	}

	public static void setCurrent(int current) {
		PlaylistStatic.current = current;
	}

	public static List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < videos.size(); i++) {
			Video video = videos.get(i);
			ids.add(video.videoId);
		}
		return ids;
	}

	public static String getStringIds() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < videos.size(); i++) {
			Video video = videos.get(i);
			ids.add(video.videoId);
		}
		return TextUtils.join(",", ids);
	}

	public static JSONArray getItems() {
		JSONArray arr = new JSONArray();
		try {

			for (Video video : videos) {
				arr.put(video.getJson());
			}

		} catch (Exception ex) {

		}
		return arr;
	}

	public static void putItems(JSONArray arr) {
		try {

			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				// A missing videoId, type, thumbnail or title key throws and stops the loop,
				// keeping items already added.
				if (item.getString("videoId").length() == 0)
					continue;
				Video video = new Video();
				video.setVideoId(item.getString("videoId"));
				// setVideoId forces the type to video, then setType replaces it with the stored
				// type.
				video.setType(item.getString("type"));
				video.setThumbnail(item.getString("thumbnail"));
				video.setTitle(item.getString("title"));

				if (item.has("duration")) {
					video.setDuration(item.getString("duration"));
				}
				// Select false leaves the cursor alone, but each new item still triggers a saveDB.
				add(video, false);
			}
		} catch (Exception ex) {
			Log.e("youtubeplaylist", "error putItems: " + ex.getMessage());
		}

	}

	public static void setAutoPlay(boolean auto_play) {
		PlaylistStatic.auto_play = auto_play;
		try {
			Config.setBoolean("auto_play", auto_play);
		} catch (Exception ex) {
		}
	}

	public static String savelistid = "playliststatic";

	public static void saveDB() {
		try {
			JSONArray arr = new JSONArray();
			for (Video video : videos) {
				// Entries whose id is shorter than two characters are left out.
				if (!video.hasVideo())
					continue;
				arr.put(video.getJson());
			}

			Config.setString(savelistid, arr.toString());
		} catch (Exception ex) {
			Log.e("videolistadapter1", ex.toString());
		}
	}

	public static void loadDB() {
		if (savelistid.length() == 0)
			return;
		try {
			String str = Config.getString(savelistid, "");
			// An empty or malformed stored string makes the JSONArray constructor throw; this is
			// swallowed and the queue stays unchanged.
			putItems(new JSONArray(str));
		} catch (Exception ex) {

		}
	}

	private static NotifyChange listenChanged;

	public static void notifyChanged() {
		if (listenChanged != null) {
			listenChanged.changed();
		}
	}

	public static void setNotifyChange(NotifyChange notify) {
		listenChanged = notify;
	}

	public static interface NotifyChange {
		public void changed();
	}
}
