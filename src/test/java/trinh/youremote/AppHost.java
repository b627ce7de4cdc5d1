package trinh.youremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import trinh.youremote.io.RemoteService;

/**
 * Does the host's part of running the app under Robolectric, as Android would: starts the
 * activities the app asks for, creates ServerService when something binds or starts it, and
 * closes activities that finish.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final List<Intent> outside = new ArrayList<>();
    private final ServiceController<ServerService> server;
    private boolean serverCreated;

    public AppHost() {
        Intent bind = new Intent(app, ServerService.class);
        server = Robolectric.buildService(ServerService.class, bind);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServerService.class), server.get().onBind(bind));
    }

    /** Starts the app from its launcher intent, or from the given one (a share, say). */
    public MainActivity launch(Intent intent) {
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent);
        activities.add(main);
        main.setup();
        pump();
        return main.get();
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> type) {
        for (ActivityController<? extends Activity> c : activities) {
            if (type.isInstance(c.get())) return (T) c.get();
        }
        return null;
    }

    public ServerService server() {
        return serverCreated ? server.get() : null;
    }

    /** Runs what is due on the main thread, then answers the app's requests to the host. */
    public void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            if (!serverCreated && (!shadowOf(app).getBoundServiceConnections().isEmpty()
                    || shadowOf(app).peekNextStartedService() != null)) {
                serverCreated = true;
                server.create();
                changed = true;
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (serverCreated) server.withIntent(service).startCommand(0, 1);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                changed = true;
                start(next);
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = activities.get(i);
                if (c.get().isFinishing()) {
                    changed = true;
                    activities.remove(i);
                    c.pause().stop().destroy();
                }
            }
            if (!changed) return;
        }
    }

    /** Lets time pass on the main thread, at most as fast as real time passes for the app's own threads. */
    public void run(Duration time) throws InterruptedException {
        for (long step = 0; step < time.toMillis(); step += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pump();
        }
    }

    /** Lets time pass until done holds, for 20 seconds at most. */
    public void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) run(Duration.ofMillis(100));
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type = null;
        try {
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            }
        } catch (ClassNotFoundException e) {
            type = null;
        }
        if (type == null) {
            outside.add(intent);
            System.out.println("HOST: intent for another app: " + intent);
            return;
        }
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause().stop();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        activities.add(c);
        c.setup();
    }

    /** Closes the app: every activity, the servers and the remote's scans and threads. */
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("HOST: closing " + e);
            }
        }
        activities.clear();
        RemoteService.stop();
        if (serverCreated) {
            try {
                // what=1, as MainActivity.stop_service sends it: the service stops its servers
                new Messenger(server.get().onBind(null)).send(Message.obtain(null, 1));
            } catch (RemoteException e) {
                System.out.println("HOST: stopping the servers " + e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            server.destroy();
        }
    }
}
