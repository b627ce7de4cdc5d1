package trinh.youremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import stubs.OutsideServers;
import trinh.youremote.content.Device;
import trinh.youremote.content.Devices;
import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.io.Config;
import trinh.youremote.io.Remote;
import trinh.youremote.io.RemoteService;

/**
 * A remote started as a user would (launcher, remote mode remembered), in the state connecting
 * leaves it in (current device 127.0.0.1, RemoteService.connected), with an instance in TV mode
 * in the same JVM and the outside servers' stand-in. The TV's player is a recorder registered
 * with the service as the player page registers (what=2), so the commands the TV passes on can be
 * read. The remote reports 127.0.0.3.
 */
final class ConnectedRemote {
    final AppHost host;
    final RemoteActivity remote;
    /** What the TV passed to its player: one bundle per command, with "what". */
    final List<Bundle> played = new ArrayList<>();

    ConnectedRemote() throws Exception {
        awaitFreePorts();
        OutsideServers.start(new File("target/stubs"));
        OutsideServers.useFromThisJvm();
        LoopbackHost.use("127.0.0.3");
        reset();
        host = new AppHost();
        Config.Init(host.app);
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Config.setBoolean("IS_REMOTE", true);
        Config.setBoolean("remote_started", true);
        Config.setString("current_ip", "127.0.0.1");
        host.app.startService(new Intent(host.app, ServerService.class));
        host.pump();
        Handler player = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.obj instanceof Bundle ? (Bundle) msg.obj : new Bundle();
                b.putInt("what", msg.what);
                played.add(b);
            }
        };
        Message register = Message.obtain(null, 2);
        register.replyTo = new Messenger(player);
        new Messenger(host.server().onBind(null)).send(register);
        try {
            // connecting is the remote-mode job: no scan here, the state after connecting is set
            RemoteService.scanning = true;
            host.launch(null);
            remote = host.find(RemoteActivity.class);
            if (!"127.0.0.3".equals(Remote.getLocalIpAddress())) throw new AssertionError("not on loopback");
            Device tv = new Device();
            tv.ip = "127.0.0.1";
            Devices.setCurrentDevice(tv);
            RemoteService.connected(false);
            host.await(() -> !Remote.sending);
        } catch (Exception | AssertionError e) {
            close();
            throw e;
        }
    }

    /** Other runs on this machine use the same fixed ports: wait until they are free. */
    static void awaitFreePorts() throws Exception {
        for (int i = 0; i < 600; i++) {
            try (java.net.ServerSocket a = new java.net.ServerSocket(1987); java.net.ServerSocket b = new java.net.ServerSocket(1988);
                 java.net.DatagramSocket c = new java.net.DatagramSocket(1985); java.net.DatagramSocket d = new java.net.DatagramSocket(1986)) {
                return;
            } catch (java.io.IOException busy) {
                Thread.sleep(100);
            }
        }
    }

    /** The app keeps its state in statics; every test starts from a fresh install. */
    static void reset() {
        Config.settings = null;
        Remote.mcontext = null;
        RemoteService.connected = false;
        RemoteService.scanning = false;
        RemoteService.called_stop_service = false;
        RemoteService.my_ip = null;
        Devices.setCurrentDevice(null);
        Devices.devices.clear();
        PlaylistStatic.videos.clear();
        PlaylistStatic.current = 0;
        ServerService.last_sendtime = 0;
        ServerService.remote_ip = "";
    }

    void close() {
        try {
            // the recorder leaves as the player does (what=3), so a later TV starts a player of its own
            new Messenger(host.server().onBind(null)).send(Message.obtain(null, 3));
            host.pump();
        } catch (Exception e) {
            System.out.println("closing: " + e);
        }
        host.close();
        OutsideServers.stop();
        reset();
    }

    /** Opens a tab from the bottom navigation and returns its fragment. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T tab(int id) throws Exception {
        remote.findViewById(id).performClick();
        host.run(Duration.ofMillis(300));
        return (T) remote.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    Bundle awaitPlayed(int what) throws Exception {
        host.await(() -> played.stream().anyMatch(b -> b.getInt("what") == what));
        for (Bundle b : played) if (b.getInt("what") == what) { played.remove(b); return b; }
        return null;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static <T extends View> T inDialog(int id) {
        return dialog().findViewById(id);
    }

    /** Taps row position of a list as the user would. */
    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Requests to the outside servers wait on a socket that never answers; closing it fails them. */
    static java.net.ServerSocket stall() throws Exception {
        java.net.ServerSocket held = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        for (String s : new String[]{"http", "https"}) System.setProperty(s + ".proxyPort", "" + held.getLocalPort());
        return held;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
