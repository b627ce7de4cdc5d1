/*
 * Holds one YouTube item (a video, playlist or channel, told apart by type) and converts it to and
 * from JSON and a string map for posting. Values arrive through the JSONObject constructor or
 * through setters, several of which normalize their input. setDuration turns ISO 8601 text into
 * display text plus milliseconds, setCreatedDate reformats dates with Remote's shared formats, and
 * setType strips the "youtube#" prefix. getJson writes the same eight keys the JSON constructor
 * reads. The getters build display text for duration, views and likes.
 */
package trinh.youremote.content;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONObject;

import trinh.youremote.io.Remote;

public class YouTubeVideo {
	/**
	 * Values for type; parseType turns API kinds such as "youtube#playlist" into these.
	 */
	public final static String TYPE_VIDEO 		= "video";
	public final static String TYPE_LIST 		= "playlist";
	public final static String TYPE_CHANNEL 	= "channel";

	public String videoId	= "";
	public String title 	= "";
	public String type 		= TYPE_VIDEO;
	public String thumbnail	= "";	
	public String channelThumbnail = "";	
	/**
	 * Milliseconds, kept in step with the display text in duration by setDuration.
	 */
	public long duration_num= 0;
	public String duration= "";		
	public String author	= "";
	public String chanelId	= "";	
	public long view_count	= 0;
	public String view_count_str ="";
	public long like_count 	= 0;
	public String created_date= "";	
	public String playListItemID 	= "";	
	
	public YouTubeVideo() {}
	public YouTubeVideo(String videoId, String title) {  this.videoId = videoId;  this.title = title;}
	/**
	 * Each key is optional and a missing one keeps its default. Any exception, such as a value of
	 * the wrong JSON type, is swallowed, so fields read before it stay set and later ones keep
	 * their defaults.
	 */
	public YouTubeVideo(JSONObject jobj){
		try {
			if(jobj.has("videoId")) 	videoId =  jobj.getString("videoId");    		
			if(jobj.has("title"))   	title   = jobj.getString("title");
			if(jobj.has("thumbnail"))	thumbnail = jobj.getString("thumbnail");
			if(jobj.has("type"))   		type = jobj.getString("type");
			if(jobj.has("duration"))   	duration = jobj.getString("duration");
			if(jobj.has("duration_num"))duration_num = jobj.getInt("duration_num");
			if(jobj.has("author"))   	author = jobj.getString("author");
			if(jobj.has("chanelId"))    chanelId = jobj.getString("chanelId");			

		}catch (Exception e) { }
	}

	/**
	 * videoId also carries playlist and channel ids; which setter is called decides type.
	 */
	public void setVideoId( String videoId) {this.videoId = videoId; type = TYPE_VIDEO;}	
	/**
	 * It doesn't has video, but a list
	 * @param videoId
	 */
	public void setListId( String videoId) {this.videoId = videoId; type = TYPE_LIST;}	
	public void setplayListItemID( String playListItemID) {this.playListItemID = playListItemID; }	
	/**
	 * It doesn't has video, but a channel
	 * @param videoId
	 */
	public void setChannel(String videoId) {this.videoId = videoId; type = TYPE_CHANNEL;}
	
	
	public void setTitle( String title) {this.title = title;}	
	public void setViewCount(long view_count) {this.view_count = view_count;}
	/**
	 * The text is not parsed. view_count becomes 1 only when the text is longer than one
	 * character, and getViewCountString prefers any non-empty text.
	 */
	public void setViewCount(String view_count) {
		this.view_count_str = view_count;
		if(view_count.length()>1)
			this.view_count = 1;
	}
	public void setLikeCount(long like_count) {this.like_count = like_count;}
	public void setCreatedDate(String created_date) { 

		// Text containing "published:" is kept with that marker removed. Other text is parsed with
		// Remote.dateformatyoutube and re-formatted with Remote.dateFormat. On failure the error
		// is logged and created_date keeps its old value.
		try{
			if(created_date.indexOf("published:")>-1)
				this.created_date = created_date.replace("published:","");
			else
				this.created_date = Remote.dateFormat.format(Remote.dateformatyoutube.parse(created_date)).toString();
		}catch (Exception e) {
			Log.e("youtube", "setCreatedDate: "+e.getMessage());
		}
	}
	public void setAuthor(String author) {this.author = author;}
	public void setChanelId(String chanelId) {this.chanelId = chanelId;}
	
	// Converts an ISO 8601 duration (e.g. PT1H2M3S) to h:mm:ss text and milliseconds
	public void setDuration(String duration) {
		// Only non-empty text with no colon, or a colon at position 0, is parsed; text like "3:05"
		// is stored as given.
		if(duration.length()>0 && duration.indexOf(":")<1)
		{
			try {
				// A unit left out counts as 0, so PT2M reads as PT2M0S and PT1H as PT1H0M0S.
				String iso 		= duration.replace("PT","");
				if(iso.contains("H") && !iso.contains("M")) iso = iso.replace("H","H0M");
				if(iso.endsWith("H") || iso.endsWith("M")) iso += "0S";
				// Example: "PT1H5S" becomes "1H5S", then "1H0M5S", then parts 1, 0 and 5, giving
				// "1:00:05" and 3,605,000 ms. "PT45S" gives a single part: "00:45" and 45,000 ms.
				String[] parts 		= iso.replace("H",":").replace("M",":").replace("S","").split(":");
				if(parts.length == 3)
				{
					duration 	= String.format("%d:%02d:%02d", Integer.parseInt(parts[0]),Integer.parseInt(parts[1]),Integer.parseInt(parts[2]));
					duration_num= (Integer.parseInt(parts[0])*3600 + Integer.parseInt(parts[1])*60 + Integer.parseInt(parts[2]))*1000;
				}
				else if(parts.length == 2)
				{
					duration 	= String.format("%d:%02d", Integer.parseInt(parts[0]),Integer.parseInt(parts[1]));
					duration_num = (Integer.parseInt(parts[0])*60 + Integer.parseInt(parts[1]) )*1000;
				}else
				{
					duration 	= String.format("00:%02d", Integer.parseInt(parts[0]));
					duration_num= Integer.parseInt(parts[0])*1000;
				}				
				
			} catch (Exception e) {
				// After a parse failure, the raw input is still stored below and duration_num
				// keeps its previous value.
				Log.e("youtube", "setDuration: "+e.getMessage());
			}
			

		}
		
		this.duration = duration;
	}
	
	/**
	 * Null or one-character types are ignored, so the current type stays.
	 */
	public void setType(String type) {
		if(type != null && type.length()>1)
			this.type= parseType(type);
	}
	
	
	public void setThumbnail(String thumbnail) {this.thumbnail = thumbnail;}	
	public void setchannelThumbnail(String thumbnail) {channelThumbnail = thumbnail;}
	/**
	 * Falls back to the item's own thumbnail when no channel thumbnail was set.
	 */
	public String getchannelThumbnail() {return channelThumbnail.length()>0 ? channelThumbnail : thumbnail;	}
	
	public boolean isType(String type) { return type.equals(this.type); }	
	/**
	 * Ids of zero or one character count as absent.
	 */
	public boolean hasVideo() { return (videoId!=null && videoId.length()>1); }

	public JSONObject getJson() throws Exception
	{
		JSONObject jo = new JSONObject();
		jo.put("videoId", videoId);
		jo.put("title", title);
		jo.put("thumbnail", thumbnail);
		jo.put("type",type);
		jo.put("duration", duration);
		jo.put("duration_num", duration_num);
		jo.put("author", author);
		jo.put("chanelId",chanelId);
		
		return jo;
	}
	
	/**
	 * Same fields as getJson except that every value is text, so duration_num is sent as its
	 * decimal string.
	 */
	public HashMap<String, String> getPostData()
	{
		HashMap<String, String> data = new HashMap<String, String>();
    	data.put("videoId", videoId);
    	data.put("type", type);
    	data.put("thumbnail", thumbnail);
    	data.put("title", title);
    	data.put("duration", duration);
    	data.put("duration_num", duration_num + "");
    	data.put("author", author + "");
    	data.put("chanelId", chanelId + "");
		
		return data;
		
	}
	public static String parseType( String type) {return  type.replace("youtube#", "");}
	public static long parseDuration( String duration) {
		Log.i("youtubevideo", "duration:"+duration);
		return 0;
		
	}
	@Override
	public String toString() { return "videoid: " + videoId + " | type: "+ type + " | title: "+ title + " | thumbnail: "+ thumbnail;}

	public boolean hasDuration() {
		return !duration.equals("");
	}
	public String getStringDuration() {
		// A zero duration, which setDuration gives for "PT0S", is overwritten in the field with
		// "live", so later calls also return "live".
		if(duration.equals("00:00"))duration="live";
		return duration;
	}
	public long getNumDuration() {
		return duration_num;
	}
	public String getViewCountString() {
		if(view_count_str.length()>0)
			return view_count_str;
		else
		{
			String count = view_count + "";
			// The tests are strict, so 1,500 shows as "1.5K views", 1,234,567 as "1.2M views", and
			// exactly 1000 as "1000 views".
			if(view_count >1000000)
				count = customFormat("###.#", view_count/1000000.0) + "M";
			else if(view_count >1000)
				count = customFormat("###.#", view_count/1000.0) + "K";

			return count + " views";
		}
	}
	  /**
	   * A new DecimalFormat is built on each call and uses the default locale's decimal separator.
	   */
	  public static String customFormat(String pattern, double value ) {

		  DecimalFormat myFormatter = new DecimalFormat(pattern);
		  return myFormatter.format(value);
		}
		 
	public String getLikeCountString() {
		return like_count + " likes";
	}
	public String getCreatedDate() {
		return created_date;
	}
}
