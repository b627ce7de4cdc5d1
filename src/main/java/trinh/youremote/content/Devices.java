/*
 * Keeps one process-wide list of known devices and one current device, storing the current
 * device's address in Config under "current_ip". add and remove match devices by address, skip
 * duplicates and misses, and call the single registered OnChange listener after each real change.
 * getCurrentDevice rebuilds the current device from the stored address when none is set or its
 * address is empty.
 */
package trinh.youremote.content;

import android.util.Log;

import java.util.ArrayList;

import trinh.youremote.io.Config;

public class Devices {
	public static ArrayList<Device> devices = new ArrayList<Device>();
	private static Device current_device;
	public static void setCurrentIp(String ip) {
		current_device = new Device();
		current_device.ip = ip;
		Config.setString("current_ip", ip);
	}

	public static String getCurrentIp() {
		return getCurrentDevice().ip;
	}

	public static void setCurrentDevice(Device device) {
		current_device = device;
		if (current_device!=null)
			Config.setString("current_ip", current_device.ip);
	}
	public static Device getCurrentDevice() {
		// If nothing was stored, the rebuilt device keeps a null ip, which this check does not
		// treat as empty.
		if (current_device == null || "".equals(current_device.ip)) {
			current_device = new Device();
			current_device.ip = Config.getString("current_ip", null);
		}
		return current_device;
	}

	public static boolean hasCurrentDevice() {
		// Reads only the field and never consults Config, so it stays false until a setter or
		// getCurrentDevice has filled it.
		return current_device != null && !"".equals(current_device.ip);
	}

	public static void add(Device device) {
		try {
			// An empty address is ignored; a null address throws here and is caught and logged
			// below.
			if (device.ip.length() == 0)
				return;
			boolean exist = hasDevice(device.ip);
			if (!exist) {
				devices.add(device);
				changed_devices();
			}

		} catch (Exception ex) {
			Log.e("youtube", "PlaylistStatic:" + ex.getMessage());
		}
	}
	public static boolean hasDevice(String ip) {
		for (int i = 0; i < devices.size(); i++) {
			Device device = devices.get(i);
			if (device.ip != null && device.ip.equals(ip)) {
				return true;
			}
		}
		return false;
	}
	public static int getPosbyIP(String ip){
		for (int i = 0; i < devices.size(); i++) {
			Device device = devices.get(i);
			if (device.ip != null && device.ip.equals(ip)) {
				return i;
			}
		}
		// Returns 0, not -1, on no match, so callers check hasDevice first, as remove does.
		return 0;
	}
	public static boolean remove(String ip) {
		try {
			if (!hasDevice(ip)) return false;
			int pos = getPosbyIP(ip);
			devices.remove(pos);
			changed_devices();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	public static ArrayList<Device> list() {
		return devices;
	}

	public static void changed_devices() {
		if (onchange != null) {
			Log.e("changed", "changed devices");
			onchange.changed();
		}
	}

	private static OnChange onchange;

	public static void setOnChangeListener(OnChange listener) {
		onchange = listener;
	}

	public static interface OnChange {
		public void changed();
	}
}
