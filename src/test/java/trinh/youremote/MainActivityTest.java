package trinh.youremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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
        assertTrue(trinh.youremote.io.Remote.remote_started);
    }
}
