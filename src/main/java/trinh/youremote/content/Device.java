/*
 * Plain holder describing one device: its kind, socket id, address and name.
 */
package trinh.youremote.content;

public class Device {
	public int type = ANDROID;
	public static final int ANDROID = 1;
	public static final int WEB = 2;
	public static final int WEBSOCK= 3;
	public int sockid;
	
	public String ip;
	public String name;
}
