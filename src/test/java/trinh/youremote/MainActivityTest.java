/*
 * Tests of the launch screen, run against a loopback Wi-Fi address. The first test checks the two
 * mode buttons and that the Remote button opens the remote screen. The second shares a link while
 * a local HTTP server plays the current TV and holds its answer back. It checks that the screen
 * finishes anyway and that the request it sent carried the link's video id.
 */
package trinh.youremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import trinh.youremote.content.Device;
import trinh.youremote.content.Devices;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs before each test, so every test reads a fresh Wi-Fi address and settings rather than
     * what an earlier test left.
     */
    @Before
    public void loopback() throws Exception {
        LoopbackHost.use("127.0.0.2");
    }

    @Test
    public void launchShowsBothButtonsAndRemoteButtonOpensRemote() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button remote = activity.findViewById(R.id.button_scan);
        Button tv = activity.findViewById(R.id.button_server);
        assertEquals(View.VISIBLE, remote.getVisibility());
        assertEquals(View.VISIBLE, tv.getVisibility());
        assertEquals("Remote", remote.getText().toString());
        assertEquals("TV", tv.getText().toString());

        remote.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), started.getComponent().getClassName());
        // The click also records remote mode in a static, and the launcher reads that static.
        assertTrue(trinh.youremote.io.Remote.remote_started);
    }

    @Test
    public void sharedLinkGoesToTheCurrentTvWithoutHoldingUpTheScreen() throws Exception {
        // a TV that answers only once the screen is up: a screen that waited for it would time out
        CountDownLatch screenUp = new CountDownLatch(1);
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 1987 on its own loopback address; the handler blocks for up to 20 seconds until the
        // screen is up, then answers success.
        HttpServer tv = HttpServer.create(new InetSocketAddress("127.0.0.5", 1987), 0);
        tv.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getQuery());
            try {
                screenUp.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            byte[] answer = "{\"status\":\"success\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        tv.start();
        Device current = new Device();
        current.ip = "127.0.0.5";
        // The shared link is sent to this device, so it must be set before the activity is built.
        Devices.setCurrentDevice(current);
        try {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://youtu.be/dQw4w9WgXcQ");
            // setup() returns before screenUp is counted down. A screen that blocked on the TV's
            // answer would therefore stall here.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
            screenUp.countDown();
            // This polls for up to 100 × 50 ms = 5 s, idling the main looper so that callbacks
            // posted from the sending thread can run and finish the activity.
            for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("closed once sent", activity.isFinishing());
            // The query must carry the video id taken from the youtu.be path.
            assertTrue(asked.toString(), asked.get(0).contains("videoid=dQw4w9WgXcQ"));
        } finally {
            // This restores the static current device so that later tests don't send to this
            // closed server.
            Devices.setCurrentDevice(null);
            tv.stop(0);
        }
    }
}
