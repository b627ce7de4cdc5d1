/*
 * Describes one local media item and flattens it into string form fields, adding a url built from
 * its path by Remote.getMediaLocalUrl.
 */
package trinh.youremote.content;

import java.util.HashMap;

import trinh.youremote.io.Remote;

public class Media {
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_AUDIO = 2;
	public static final int TYPE_VIDEO= 3;
	public String path="";
	public String title="";
	public String author="";
	public long album_id=0;
	public int type = TYPE_IMAGE;
	public HashMap<String, String> getPostData() {
		HashMap<String, String> postHashMap = new HashMap<String, String>();

		postHashMap.put("path", path);
		// Numeric fields become strings by concatenation with an empty string.
		postHashMap.put("type", type+"");
		postHashMap.put("title", title+"");
		postHashMap.put("author", author+"");
		postHashMap.put("album_id", album_id+"");
		postHashMap.put("url", Remote.getMediaLocalUrl(path));
		
		return postHashMap;
	}
}
