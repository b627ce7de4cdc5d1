package trinh.youremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.OutsideServers;
import trinh.youremote.content.Device;
import trinh.youremote.content.Devices;
import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.io.RemoteService;

/**
 * The app's start (run.sh): runs it from its launcher intent until stopped, does the host's part
 * (AppHost) with the outside servers' stand-in (stubs/), takes a user's taps and typing from
 * target/run.in (run.sh forwards standard input there; property run.in) and saves every screen it
 * shows under target/screens/ (run.screens). Not part of the test suite.
 * Commands (README, Start): tap ID_NAME, tap N, tap LIST_ID N [VIEW_ID], type ID_NAME TEXT, enter ID_NAME,
 * seek ID_NAME VALUE, scroll LIST_ID, back, share TEXT, launch, hear TEXT, page ready|status JSON|stopped,
 * screen, quit. As the TV it says each command the player is sent (what, data, the page call) and the
 * playlist after it. Permission requests are granted, as the user accepts them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    private AppHost host;
    private int shots;
    private Object shown;
    private Messenger watched;
    private int toasts;
    private String link = "";
    private boolean closed;
    private final Set<PermissionsRequest> answered = new HashSet<>();

    @Test
    public void run() throws Exception {
        OutsideServers.start(new File("target/stubs"));
        OutsideServers.useFromThisJvm();
        String ip = System.getProperty("run.ip", "127.0.0.2");
        LoopbackHost.use(ip);
        host = new AppHost();
        // every device has one; the remote's search and account calls carry it
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", ip.hashCode()));
        // the YouTube app is another program: a launcher activity of its package stands in for it (drawer's Open YouTube)
        host.install("com.google.android.youtube.tv");
        host.launch(null);
        String mode = System.getProperty("run.mode", "");
        if (mode.equals("tv")) command("tap button_server");
        if (mode.equals("remote")) command("tap button_scan");
        File input = new File(System.getProperty("run.in", "target/run.in"));
        input.getParentFile().mkdirs();
        input.createNewFile();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(input), StandardCharsets.UTF_8))) {
            while (true) {
                String line = in.readLine();
                if (line != null && line.trim().equals("quit")) break;
                if (line != null && !line.trim().isEmpty()) {
                    try {
                        command(line.trim());
                    } catch (Exception e) {
                        System.out.println("RUN: cannot do \"" + line.trim() + "\": " + (e.getMessage() == null ? e : e.getMessage()));
                    }
                }
                if (line == null) host.run(Duration.ofMillis(200));
                grantPermissions();
                startBroadcastAgain();
                watchPlayer();
                screen(false);
                report();
            }
        } finally {
            host.close();
        }
    }

    private void command(String line) throws Exception {
        System.out.println("RUN> " + line);
        String[] words = line.split(" +");
        if (words.length < (words[0].matches("tap|type|enter|scroll|share|hear|page") ? 2 : words[0].equals("seek") ? 3 : 1)) {
            throw new IllegalArgumentException("too few words (README, Start)");
        }
        switch (words[0]) {
            case "tap":
                if (words.length == 2 && words[1].matches("\\d+")) tapRow(list(top(), null), Integer.parseInt(words[1]), null);
                else if (words.length > 2) tapRow(list(null, words[1]), Integer.parseInt(words[2]), words.length > 3 ? words[3] : null);
                else tap(words[1]);
                break;
            case "type":
                TextView field = (TextView) view(words[1]);
                field.requestFocus();
                field.setText(rest(line, 2));
                break;
            case "enter":
                // the keyboard's action key: the field's own action, or Done for a field that names none
                TextView input = (TextView) view(words[1]);
                int action = input.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                input.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                break;
            case "seek": seek((SeekBar) view(words[1]), Integer.parseInt(words[2])); break;
            case "scroll":
                AdapterView<?> scrolled = list(null, words[1]);
                scrolled.setSelection(scrolled.getCount() - 1);
                break;
            case "back": back(); break;
            case "share":
                host.launch(new Intent(Intent.ACTION_SEND).setClass(host.app, MainActivity.class)
                        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest(line, 1)));
                break;
            case "launch": host.launch(null); break;
            case "hear": hear(rest(line, 1)); break;
            case "page": page(words[1], rest(line, 2)); break;
            case "screen": screen(true); break;
            default: throw new IllegalArgumentException("unknown command (README, Start)");
        }
        host.run(Duration.ofMillis(500));
    }

    /** The text after the first words of a line. */
    private static String rest(String line, int words) {
        String[] parts = line.split(" +", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    /** The windows that show (activities, dialogs, pop-ups), in the window manager's order: the one on top last. */
    private static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            if (root.isShown()) shown.add(root);
        }
        return shown;
    }

    private static View top() {
        List<View> windows = windows();
        if (windows.isEmpty()) throw new IllegalStateException("no window shows");
        return windows.get(windows.size() - 1);
    }

    private int id(String name) {
        int id = host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no view id " + name);
        return id;
    }

    /** Where a user's views are looked for: the window on top, then the activity under it. */
    private List<View> lookIn() {
        List<View> roots = new ArrayList<>(List.of(top()));
        if (host.top() != null) roots.add(host.top().getWindow().getDecorView());
        return roots;
    }

    /** What match gives for the first view, depth first, for which it gives something. */
    private static <T> T find(View view, Function<View, T> match) {
        T found = match.apply(view);
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), match);
        }
        return found;
    }

    private View view(String name) {
        int id = id(name);
        for (View root : lookIn()) {
            View view = root.findViewById(id);
            if (view != null) return view;
        }
        throw new IllegalArgumentException("no view " + name + " on this screen");
    }

    /** A view by its id, or else an item with that id in a menu on the screen (the drawer's, the toolbar's). */
    private void tap(String name) {
        try {
            view(name).performClick();
        } catch (IllegalArgumentException noView) {
            int id = id(name);
            for (View root : lookIn()) {
                Menu menu = find(root, view -> {
                    Menu shown = view instanceof NavigationView ? ((NavigationView) view).getMenu()
                            : view instanceof Toolbar ? ((Toolbar) view).getMenu() : null;
                    return shown != null && shown.findItem(id) != null ? shown : null;
                });
                if (menu != null) {
                    menu.performIdentifierAction(id, 0);
                    return;
                }
            }
            throw noView;
        }
    }

    /** A list by its id, or the first list in a window (an AlertDialog's items, a suggestion drop-down). */
    private AdapterView<?> list(View window, String name) {
        View view = name == null ? find(window, v -> v instanceof AdapterView && v.isShown() ? v : null) : view(name);
        if (!(view instanceof AdapterView)) throw new IllegalArgumentException((name == null ? "no list" : name + " is no list") + " on this screen");
        return (AdapterView<?>) view;
    }

    /**
     * Clicks row n (header rows counted, as Android counts them), or a view in it: by its id, or for the actions
     * button, whose id the adapters set to the row's position in their own list, by that position.
     */
    private void tapRow(AdapterView<?> list, int n, String name) {
        if (n >= list.getCount()) throw new IllegalArgumentException("no row " + n + ": the list has " + list.getCount());
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        if (row == null) row = list.getAdapter().getView(n, null, list);
        if (name == null) {
            list.performItemClick(row, n, list.getItemIdAtPosition(n));
            return;
        }
        int headers = list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() : 0;
        View view = row.findViewById(id(name));
        if (view == null) view = row.findViewById(n - headers);
        if (view == null) throw new IllegalArgumentException("no view " + name + " in row " + n);
        view.performClick();
    }

    /** The user drags the bar's thumb to value and lets go. */
    private static void seek(SeekBar bar, int value) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        if (listener != null) listener.onStartTrackingTouch(bar);
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal", ClassParameter.from(int.class, value),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        if (listener != null) listener.onStopTrackingTouch(bar);
    }

    /** Android's back key: the dialog or pop-up on top first, then the activity. */
    private void back() {
        View window = top();
        for (ActivityController<? extends Activity> c : host.activities) {
            if (c.get().getWindow().getDecorView() == window) {
                c.get().onBackPressed();
                return;
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getWindow().getDecorView() == window) {
                dialog.onBackPressed();
                return;
            }
        }
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The platform's speech recognizer is ready, then hears text. */
    private void hear(String text) throws Exception {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null) throw new IllegalStateException("no speech recognizer listens");
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        host.run(Duration.ofMillis(500));
        screen(false);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        shadowOf(recognizer).triggerOnResults(results);
    }

    /** Calls the player page's bridge as the page does, from a thread of its own. */
    private void page(String call, String json) throws Exception {
        PlayerActivity player = host.find(PlayerActivity.class);
        if (player == null) throw new IllegalStateException("no player page");
        PlayerActivity.YoutubeWebInterface bridge = (PlayerActivity.YoutubeWebInterface) shadowOf(player.webView).getJavascriptInterface("YoutubeWebInterface");
        Runnable run;
        switch (call) {
            case "ready": run = bridge::ready; break;
            case "status": run = () -> bridge.status(json); break;
            case "stopped": run = bridge::stopped; break;
            default: throw new IllegalArgumentException("the page calls ready, status JSON or stopped");
        }
        Thread page = new Thread(run, "page");
        page.start();
        page.join();
        host.run(Duration.ofSeconds(1));
        sayPlayer("page called " + call);
    }

    /**
     * A new RemoteActivity (a share, say) stops the remote's UDP service and starts another on the same port. Android
     * lets go of a closed socket's port at once; this JVM only once the socket's receiving thread has left, so that
     * start fails here. The host does the start that failed again once the port is free, as it had worked on Android.
     */
    private void startBroadcastAgain() {
        RemoteActivity remote = host.find(RemoteActivity.class);
        if (remote == null || remote.isFinishing() || RemoteService.bcservice == null || RemoteService.bcservice.wasStarted()) return;
        try {
            RemoteService.bcservice.start();
        } catch (java.io.IOException portNotFreeYet) {
            // tried again on the next round
        }
    }

    /** Answers the app's permission requests as a user who accepts them. */
    private void grantPermissions() {
        for (ActivityController<? extends Activity> c : host.activities) {
            PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
            if (request == null || !answered.add(request)) continue;
            shadowOf(host.app).grantPermissions(request.requestedPermissions);
            c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            System.out.println("RUN: permission granted: " + String.join(", ", request.requestedPermissions));
        }
    }

    /** Puts itself between the service and the registered player, to say what the player runs. */
    private void watchPlayer() throws Exception {
        Field field = ServerService.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        Messenger player = (Messenger) field.get(null);
        if (player == null || player == watched) return;
        watched = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String command = msg.what + " " + (msg.obj instanceof Bundle ? text((Bundle) msg.obj) : "");
                try {
                    player.send(Message.obtain(msg));
                } catch (Exception e) {
                    System.out.println("TV: " + e);
                }
                // after the player's handler and the page call it posts
                post(() -> post(() -> sayPlayer("player ran " + command)));
            }
        });
        field.set(null, watched);
        System.out.println("TV: player registered; answering on TCP 1987 and UDP 1986");
    }

    private void sayPlayer(String what) {
        PlayerActivity p = host.find(PlayerActivity.class);
        String page = p == null ? "" : shadowOf(p.webView).getLastEvaluatedJavascript();
        System.out.println("TV: " + what + "\nTV:   page: " + page + "\nTV:   playlist: "
                + PlaylistStatic.getStringIds() + " (current " + PlaylistStatic.getCurrentPos() + ")");
    }

    private static String text(Bundle b) {
        StringBuilder s = new StringBuilder();
        for (String key : b.keySet()) if (b.get(key) != null) s.append(key).append('=').append(b.get(key)).append(' ');
        return s.toString().trim();
    }

    /** Says what the app tells its user (toasts) and when the remote connects (RemoteService's connected callback) and to what. */
    private void report() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("RUN: toast " + ShadowToast.getTextOfLatestToast());
        }
        Device tv = RemoteService.connected ? Devices.getCurrentDevice() : null;
        String now = tv == null ? "" : (tv.name == null ? "" : tv.name + " ") + "at " + tv.ip + " (type " + tv.type + ")";
        if (!now.equals(link)) {
            link = now;
            System.out.println(now.isEmpty() ? "RUN: remote not connected" : "RUN: remote connected to " + now);
            if (!now.isEmpty() && !tv.ip.equals("127.0.0.1")) {
                System.out.println("RUN: the TV's status packets come from 127.0.0.1 on loopback; for the remote to take them,"
                        + " pick that TV: tap nav_show_devices, tap device_list 0");
            }
        }
        if (closed != host.activities.isEmpty()) {
            closed = !closed;
            if (closed) System.out.println("RUN: no activity is left, the app is closed (launch starts it again)");
        }
    }

    /** Saves the screen when it changed (another activity, dialog or pop-up on top), or when asked. */
    private void screen(boolean asked) throws Exception {
        Activity top = host.top();
        List<View> windows = windows();
        if (top == null || windows.isEmpty()) {
            if (asked) System.out.println("RUN: no window shows");
            return;
        }
        View root = windows.get(windows.size() - 1);
        if (!asked && root == shown) return;
        shown = root;
        if (root.getWidth() == 0) return;
        root.jumpDrawablesToCurrentState(); // state animations (a check box's tick) end, as they have on a device by now
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(String.format("%s/%02d-%s.png", System.getProperty("run.screens", "target/screens"), ++shots, top.getClass().getSimpleName()));
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("RUN: screen " + out);
    }
}
