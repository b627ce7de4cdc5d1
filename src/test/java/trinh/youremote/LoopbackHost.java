package trinh.youremote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import trinh.youremote.io.Config;
import trinh.youremote.io.Remote;

/** Keeps tests and runs on this machine: the Wi-Fi address and hotspot broadcast are loopback ones, outside hosts go to a local proxy. */
public final class LoopbackHost {
    private LoopbackHost() {}

    public static void use(String ip) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        // a new process for the app: it reads this Wi-Fi address and these settings, not a former test's
        Remote.mcontext = null;
        Config.settings = null;
        Config.Init(RuntimeEnvironment.getApplication());
        // RemoteBroadCastService.scan's hotspot broadcast (192.168.43.255 on a phone) stays on loopback
        Config.setString("hotspot_broadcast", "127.255.255.255");
        if (System.getProperty("https.proxyHost") == null) {
            // nothing listens on the discard port: calls to outside hosts fail at once, on loopback
            for (String scheme : new String[] {"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", "9");
            }
        }
    }

    /** Fails unless the UDP port is free again: a closed socket lets go once its receiving thread has. */
    public static void assertUdpFree(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                new DatagramSocket(port).close();
                return;
            } catch (BindException e) {
                if (i == 40) throw e;
                Thread.sleep(50);
            }
        }
    }
}
