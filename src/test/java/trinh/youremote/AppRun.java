package trinh.youremote;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
 * Commands: tap ID_NAME, type ID_NAME TEXT, back, screen, quit. As the TV it says each command
 * the player is sent (what, data, the page call) and the playlist after it.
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

    @Test
    public void run() throws Exception {
        OutsideServers.start(new File("target/stubs"));
        OutsideServers.useFromThisJvm();
        LoopbackHost.use(System.getProperty("run.ip", "127.0.0.2"));
        host = new AppHost();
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
                if (line != null && !line.trim().isEmpty()) command(line.trim());
                if (line == null) host.run(Duration.ofMillis(200));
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
        String[] words = line.split(" ", 3);
        Activity top = host.top();
        View root = root(top);
        switch (words[0]) {
            case "tap": view(root, words[1]).performClick(); break;
            case "type": ((TextView) view(root, words[1])).setText(words.length > 2 ? words[2] : ""); break;
            case "back": top.onBackPressed(); break;
            case "screen": screen(true); break;
            default: System.out.println("RUN: unknown command");
        }
        host.run(Duration.ofMillis(500));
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
                post(() -> post(() -> {
                    PlayerActivity p = host.find(PlayerActivity.class);
                    String page = p == null ? "" : org.robolectric.Shadows.shadowOf(p.webView).getLastEvaluatedJavascript();
                    System.out.println("TV: player ran " + command + "\nTV:   page: " + page + "\nTV:   playlist: "
                            + PlaylistStatic.getStringIds() + " (current " + PlaylistStatic.getCurrentPos() + ")");
                }));
            }
        });
        field.set(null, watched);
        System.out.println("TV: player registered; answering on TCP 1987 and UDP 1986");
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
        }
    }

    private View root(Activity top) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top.getWindow().getDecorView();
    }

    private View view(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        View view = root.findViewById(id);
        if (view == null) view = host.top().getWindow().getDecorView().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + name + " on this screen");
        return view;
    }

    /** Saves the screen when it changed (another activity or dialog), or when asked. */
    private void screen(boolean asked) throws Exception {
        Activity top = host.top();
        if (top == null) return;
        View root = root(top);
        if (!asked && root == shown) return;
        shown = root;
        if (root.getWidth() == 0) return;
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
