package trinh.youremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import trinh.youremote.io.RemoteService;

/**
 * Does the host's part of running the app under Robolectric, as Android would: starts the
 * activities the app asks for, creates ServerService when something binds or starts it, and
 * closes activities that finish, handing their result to the one that started them for it. The
 * activity on top has the window focus.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final List<Intent> outside = new ArrayList<>();
    private final ServiceController<ServerService> server;
    private boolean serverCreated;
    /** Activities started for a result, and the one that started each. */
    private final Map<Activity, ActivityController<? extends Activity>> resultTo = new HashMap<>();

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
        MainActivity main = (MainActivity) start(intent, -1).get();
        pump();
        return main;
    }

    /** Installs another app: its package with a launcher activity PACKAGE.Main in the device's package manager. */
    public ComponentName install(String pkg) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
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
                Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
                IntentForResult started = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult");
                start(next, started.requestCode);
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = activities.get(i);
                if (c.get().isFinishing()) {
                    changed = true;
                    activities.remove(i);
                    c.pause();
                    ActivityController<? extends Activity> starter = resultTo.remove(c.get());
                    ActivityController<? extends Activity> below = i == activities.size() && i > 0 ? activities.get(i - 1) : null;
                    if (below != null && !below.get().isFinishing()) below.restart();
                    if (starter != null && activities.contains(starter)) {
                        shadowOf(starter.get()).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    }
                    if (below != null && !below.get().isFinishing()) below.resume().windowFocusChanged(true);
                    c.stop().destroy();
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

    private ActivityController<? extends Activity> start(Intent intent, int requestCode) {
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
            return null;
        }
        ActivityController<? extends Activity> starter = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (starter != null) starter.pause().windowFocusChanged(false).stop();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        activities.add(c);
        if (requestCode >= 0 && starter != null) resultTo.put(c.get(), starter);
        c.setup().windowFocusChanged(true);
        return c;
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
