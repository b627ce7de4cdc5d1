/*
 * Uses the UDP channel to find remote devices and to follow the chosen one. scan() starts a
 * background thread that keeps sending a REMOTE_SCAN message to broadcast addresses and to every
 * host on the local subnet, until stopScan() or a newer scan stops it. Replies arrive through
 * onJson, which ignores this device's own packets, adds answering devices to Devices, connects to
 * the first one while nothing is connected, and forwards player status and errors from the current
 * device. The shared connection state lives in RemoteService and Devices.
 */
package trinh.youremote.io;

import android.util.Log;

import org.json.JSONObject;

import trinh.youremote.content.Device;
import trinh.youremote.content.Devices;

/**
 * UDP broadcast
 */
public class RemoteBroadCastService extends JsonBroadCast {
    /**
     * Set to true by PLAYER_ERROR codes 3 and 4; nothing in this class sets it back to false.
     */
    boolean showing_alert = false;
    /**
     * Keeps scan() from starting a second loop while one is running; cleared when the loop ends or
     * by stopScan().
     */
    boolean scanning = false;
    /**
     * volatile so that the scan thread sees a stopScan() request made from another thread.
     */
    volatile boolean break_scan = false;

    public RemoteBroadCastService(int p) {
        super(p);
    }

    /**
     * Returns at once if a scan is already running; any exception during setup is swallowed.
     */
    public void scan() {
        try {
            if (scanning) return;
            scanning = true;
            break_scan = false;
            String ip = Remote.getLocalIpAddress();
            final String prefix = ip.substring(0, ip.lastIndexOf("."));
            // A second broadcast target, read from the hotspot_broadcast setting, with a fixed
            // default.
            final String hotspot = Config.getString("hotspot_broadcast", "192.168.43.255");
            final JSONObject json = new JSONObject();
            json.put("action", Remote.REMOTE_SCAN);
            json.put("deviceID", Remote.getDeviceID());
            hellothread = new Thread(() -> {
                try {
                    // The thread-identity check ends an older scan thread once a newer scan() has
                    // replaced hellothread.
                    while (!break_scan && hellothread == Thread.currentThread()) {
                        send(json, Remote.BROADCAST_SERVER_PORT);
                        send(json, hotspot, Remote.BROADCAST_SERVER_PORT);
                        // Sends 254 probes 30 ms apart, about 7.6 seconds per sweep, before the
                        // two 2-second pauses.
                        for (int i = 2; i <= 255; i++) {
                            String address = prefix + "." + i;
                            Log.i("youtubescan2", "ip:" + address);
                            send(json, address, Remote.BROADCAST_SERVER_PORT);
                            try {
                                Thread.sleep(30);
                            } catch (Exception e) {
                            }
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                        }
                        send(json, Remote.BROADCAST_SERVER_PORT);
                        send(json, hotspot, Remote.BROADCAST_SERVER_PORT);
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                        }
                    }
                    // Reached only when the loop exits normally.
                    scanning = false;


                } catch (Exception e) {
                }
            });
            hellothread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Static, so a single scan thread reference is shared by all instances of this class.
     */
    static volatile Thread hellothread;

    /**
     * Sets the stop flag so that the loop exits at its next check, then also halts the thread
     * directly; a null hellothread throws, and the exception is ignored.
     */
    public void stopScan() {
        try {
            break_scan = true;
            scanning = false;
            hellothread.stop();
        } catch (Exception e) {

        }
    }

    @Override
    public void onJson(final String client, final JSONObject json) {
        try {
            // A message without an integer action throws, and the catch at the end logs it.
            int action_in = json.getInt("action");
            String remote_ip = json.has("remote_ip") ? json.getString("remote_ip") : "";
            String deviceID = json.has("deviceID") ? json.getString("deviceID") : "";
            boolean send_all = json.has("send_all");

            // Caches the local address on first use so that this device's own packets can be
            // recognised.
            if (RemoteService.my_ip == null) {
                RemoteService.my_ip = Remote.getLocalIpAddress();
            }
            // Drops echoes of this device's own messages, matched by sender IP or by device ID.
            if (client.equals(RemoteService.my_ip) || deviceID.equals(Remote.getDeviceID())) {
                return;
            }
            // Apart from scan replies, only messages from the current device's IP are handled.
            if (action_in != Remote.REMOTE_SCAN && !Devices.getCurrentIp().equals(client)) {
                return;
            }
            if (action_in != Remote.REMOTE_SCAN) {
                // A send_all message whose remote_ip is this device's own address is dropped.
                if (send_all && remote_ip.length() > 0 && RemoteService.my_ip.length() > 0 && remote_ip.equals(RemoteService.my_ip)) {
                    return;
                }
            }

            switch (action_in) {
                case Remote.PLAYER_STATUS:
                    String current = json.getString("current");
                    long duration = json.getLong("duration");
                    long duration_current = json.getLong("duration_current");
                    RemoteService.changeStatus(current, duration, duration_current);
                    break;
                // Each scan reply adds the sender to Devices; the first reply that arrives while
                // disconnected becomes the current device and starts the connection.
                case Remote.REMOTE_SCAN:
                    Device device = new Device();
                    device.ip = client;
                    device.name = json.getString("name");
                    Devices.add(device);

                    if (!RemoteService.connected) {
                        RemoteService.scanning = false;
                        Devices.setCurrentDevice(device);
                        RemoteService.connected(false);
                    }
                    break;

                case Remote.PLAYER_ERROR:
                    // Maps the error name to a numeric code, e.g. NOT_SUPPORT_SEEK gives 3 and an
                    // unknown name gives -1.
                    String error = json.getString("errorReason");
                    int errorType = 0;
                    switch (error) {
                        case "NOT_PLAYABLE":
                            errorType = 4;
                            break;
                        case "NOT_SUPPORT_SEEK":
                            errorType = 3;
                            break;
                        case "SERVICE_DISABLED":
                            errorType = 1;
                            break;
                        case "SERVICE_INVALID":
                            errorType = 2;
                            break;
                        case "SERVICE_MISSING":
                            errorType = 0;
                            break;
                        default:
                            errorType = -1;
                            break;
                    }
                    // Only codes 3 and 4 change any state here.
                    switch (errorType) {
                        case 3:
                            if (!showing_alert) {
                                showing_alert = !showing_alert;
                            }
                            break;
                        case 4:
                            if (!showing_alert) {
                                showing_alert = !showing_alert;
                            }
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("youtubeserver", "onjson: error: " + e.getMessage());
        }
    }
}
