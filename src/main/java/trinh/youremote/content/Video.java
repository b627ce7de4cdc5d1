/*
 * Models one YouTube result, which may be a video, playlist or channel according to type, and
 * converts it to and from JSON objects and string form fields. Setters normalise raw input:
 * setDuration turns ISO 8601 durations such as PT4M13S into clock text plus milliseconds,
 * setCreatedDate reformats dates with the formats held by Remote, and setType strips a youtube#
 * prefix. getJson and setJson share keys, so a saved queue round-trips.
 */
package trinh.youremote.content;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import trinh.youremote.io.Remote;

public class Video {
	public String videoId = "";
	public String title = "";
	/**
	 * videoId holds a video, playlist or channel id, depending on this type.
	 */
	public String type = TYPE_VIDEO;
	public String thumbnail = "";
	public String channelThumbnail = "";
	public long duration_num = 0;
	public String duration = "";
	public String chanelId = "";
	public String chanelTitle = "";
	public long view_count = 0;
	public String view_count_str = "";
	public long like_count = 0;
	public String created_date = "";
	public String playListID = "";
	public String description = "";
	public String published = "";


	public Video() {

	}

	public Video(JSONObject json) {
		setJson(json);
	}

	public Video(String videoid, String title) {
		this.videoId = videoid;
		this.title = title;
	}
	public void setVideoId(String videoId) {
		// Resets type to video, so a later setType call is needed when a stored type must win.
		this.videoId = videoId;
		type = TYPE_VIDEO;
	}
	public void setListId(String videoId) {
		this.videoId = videoId;
		type = TYPE_LIST;
	}

	public String getId() {
		return videoId;
	}
	public void setPlaylistId(String id) {
		playListID = id;
	}
	public String getPlayListID(){
		return playListID;
	}

	public void setChannel(String videoId) {
		this.videoId = videoId;
		type = TYPE_CHANNEL;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setViewCount(long view_count) {
		this.view_count = view_count;
	}
	
	public void setViewCount(String count) {
		this.view_count_str = count;
		// Text of two or more characters sets view_count to 1; getViewCountString then shows the
		// text itself.
		if (view_count_str.length() > 1) {
			this.view_count = 1;
		}
	}

	public long getViewCount() {
		return this.view_count;
	}

	public String getViewCountString() {
		// Without text, the number is scaled: 1534000 gives 1.5M views, 2500 gives 2.5K views, and
		// 1000 or less prints as is.
		if (view_count_str.length() > 0)
			return this.view_count_str;
		String str = this.view_count + "";
		if (view_count > 1000000)
			str = customFormat("###.#", (view_count / 1000000.0)) + "M";
		else if (view_count > 1000)
			str = customFormat("###.#", (view_count / 1000.0)) + "K";

		return str + " views";
	}

	public void setLikeCount(long like_count) {
		this.like_count = like_count;
	}

	public void setCreatedDate(String date) {
		try {
			// A published: label is just stripped; other text is parsed with
			// Remote.dateformatyoutube and reformatted with Remote.dateFormat, and a parse failure
			// leaves created_date unchanged.
			if (date.indexOf("published:") > -1) {
				this.created_date = date.replace("published:", "");
			} else {
				Date date_picked = Remote.dateformatyoutube.parse(date);
				this.created_date = Remote.dateFormat.format(date_picked).toString();
			}
		} catch (Exception ex) {
			Log.e("youtube", "setCreatedDate: " + ex.getMessage());

		}
	}

	public void setChannelId(String id) {
		this.chanelId = id;
	}

	public void setChannelTitle(String title) {
		this.chanelTitle = title;
	}
	
	public void setDuration(String durationtext) {
		String duration = durationtext;
		// Only text with no colon, or one at the very start, is parsed; clock text such as 4:13 is
		// stored as is.
		if (duration.length() > 0 && duration.indexOf(":") < 1) {

			try {
				// A unit left out counts as 0, so "PT4M" reads as "PT4M0S" and "PT1H5S" as "PT1H0M5S".
				String iso = duration.replace("PT", "");
				if (iso.contains("H") && !iso.contains("M")) iso = iso.replace("H", "H0M");
				if (iso.endsWith("H") || iso.endsWith("M")) iso += "0S";
				// PT1H2M3S becomes 1:2:3, giving 1:02:03 and 3723000 ms; PT4M13S gives 4:13 and
				// 253000 ms; PT45S leaves one part, giving 00:45 and 45000 ms.
				String[] dura = iso
						.replace("H", ":").replace("M", ":").replace("S", "")
						.split(":");
				if (dura.length == 3) {
					duration = String.format("%d:%02d:%02d",
							Integer.parseInt(dura[0]),
							Integer.parseInt(dura[1]),
							Integer.parseInt(dura[2]));
					// Computed in int before widening to long, so the result wraps past 2147483647
					// ms, about 596 hours.
					this.duration_num = (((Integer.parseInt(dura[0])) * 3600
							+ Integer.parseInt(dura[1]) * 60 + Integer
								.parseInt(dura[2])) * 1000);
				} else if (dura.length == 2) {
					duration = String.format("%d:%02d",
							Integer.parseInt(dura[0]),
							Integer.parseInt(dura[1]));
					this.duration_num = (((Integer.parseInt(dura[0])) * 60 + Integer
							.parseInt(dura[1])) * 1000);
				} else {

					duration = String.format("00:%02d",
							Integer.parseInt(dura[0]));
					this.duration_num = (Integer.parseInt(dura[0])) * 1000;
				}
			} catch (Exception ex) {
				Log.e("youtube", "setDuration: " + ex.getMessage());
			}
		}
		this.duration = duration;
	}

	public void setType(String type) {
		// Null or one-character values are ignored and the previous type kept.
		if (type != null && type.length() > 1) {
			this.type = Video.parseType(type);
		}

	}

	public String getType() {
		return this.type;
	}

	public void setThumbnail(String thumb) {
		this.thumbnail = thumb;
	}

	public String getThumbnail() {
		return this.thumbnail;
	}
	
	public void setchannelThumbnail(String thumb){
		this.channelThumbnail = thumb;
	}
	 
	public String getchannelThumbnail(){
		return channelThumbnail.length()>0 ? channelThumbnail : thumbnail;
	}

	public String getChannelTitle() {
		return this.chanelTitle;
	}

	public boolean isType(String typestring) {
		return typestring.equals(this.type);
	}

	public boolean hasVideo() {
		// Ids shorter than two characters count as no video; saveDB drops such entries.
		return videoId != null && videoId.length() > 1;
	}

	public final static String TYPE_VIDEO = "video";
	public final static String TYPE_LIST = "playlist";
	public final static String TYPE_CHANNEL = "channel";

	public static String parseType(String type) {
		return type.replace("youtube#", "");
	}

	public static long parseDuration(String duration) {
		Log.i("youtubevideo", "duration:" + duration);
		return 0;
	}

	@Override
	public String toString() {
		return "videoid: " + this.videoId + " | type: " + this.type
				+ " | title: " + this.title + " | thumbnail: " + this.thumbnail
				+ " | chanelID: " + this.chanelId;
	}

	public boolean hasDuration() {
		return !duration.equals("");
	}

	public String getStringDuration() {
		// Zero length is shown as live, and the field itself is overwritten, so later getJson
		// calls store live too.
		if (duration.equals("00:00"))
			duration = "live";
		return duration;
	}

	public long getNumDuration() {
		return this.duration_num;
	}

	public JSONObject getJson() throws Exception {
		JSONObject json = new JSONObject();
		json.put("videoId", videoId);
		json.put("title", title);
		json.put("thumbnail", thumbnail);
		json.put("type", type);
		json.put("duration", duration);
		json.put("duration_num", duration_num);
		json.put("author", chanelTitle);
		json.put("chanelId", chanelId);

		return json;
	}

	public void setJson(JSONObject json) {
		try {
			if (json.has("videoId"))
				videoId = json.getString("videoId");
			if (json.has("title"))
				title = json.getString("title");
			if (json.has("thumbnail"))
				thumbnail = json.getString("thumbnail");
			if (json.has("type"))
				type = json.getString("type");
			if (json.has("duration"))
				duration = json.getString("duration");
			if (json.has("duration_num"))
				duration_num = json.getInt("duration_num");
			if (json.has("author")) {
				chanelTitle = json.getString("author");
			}
			if (json.has("chanelId")) {
				chanelId = json.getString("chanelId");
			}
			// Read after author, so chanelTitle wins when both keys exist.
			if (json.has("chanelTitle")) {
				chanelTitle = json.getString("chanelTitle");
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Same keys as getJson, but every value is a string.
	 */
	public HashMap<String, String> getPostData() {
		HashMap<String, String> postHashMap = new HashMap<String, String>();

		postHashMap.put("videoId", videoId);

		postHashMap.put("type", type);
		postHashMap.put("thumbnail", thumbnail);
		postHashMap.put("title", title);
		postHashMap.put("duration", duration);
		postHashMap.put("duration_num", duration_num + "");
		postHashMap.put("author", chanelTitle + "");
		postHashMap.put("chanelId", chanelId + "");
		return postHashMap;
	}

	public static String customFormat(String pattern, double value) {
		// Built per call with the default locale's symbols, so the decimal separator follows the
		// device locale.
		DecimalFormat myFormatter = new DecimalFormat(pattern);
		return myFormatter.format(value);
	}

	public String getLikeCountString() {
		return this.like_count + " likes";
	}

	public String getCreatedDate() {
		return this.created_date;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setPublished(String published) {
		this.published = published;
	}

	public String getPublished() {
		return this.published;
	}

}
