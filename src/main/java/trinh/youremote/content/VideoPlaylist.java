/*
 * Plain value object for one playlist shown in a list, with string constants naming list kinds;
 * has() tells whether an id was assigned.
 */
package trinh.youremote.content;

public class VideoPlaylist {
	public static final String TYPE_PLAYING = "playing";
	public static final String TYPE_FAVORITE = "favorite";
	public static final String TYPE_SUBSCRIBE = "subscribe";
	public static final String TYPE_LIKE = "like";
	public static final String TYPE_NEW = "new";
	public String id = "";
	public String subscriptionID = "";
	public String title = "";
	public int count = 0;
	public String thumbnail = "";
	public int icon = 0;

	public void setId(String id) {
		this.id = id;

	}
	public void setsubscriptionID(String subscriptionID) {
		this.subscriptionID = subscriptionID;
	}

	public void setTitle(String title) {
		this.title = title;

	}

	public void setIcon(int icon) {
		this.icon = icon;

	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setThumbnail(String thumb) {
		this.thumbnail = thumb;
	}

	/**
	 * Only a non-null, non-empty id counts, so a freshly built object reports false.
	 */
	public boolean has() {
		return id != null && id.length() > 0;
	}

}
