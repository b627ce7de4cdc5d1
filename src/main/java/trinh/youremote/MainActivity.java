/*
 * Main launch screen that decides whether the app acts as a player/server or as a remote, and
 * passes on videos shared to it as plain text. onCreate first initialises Config and Remote. It
 * then parses any shared link and sends it on a worker thread to the current device, or opens the
 * remote screen. Finally it binds to ServerService and routes by the static flags held in Remote.
 * The ServiceConnection keeps mBound and mService in step, and both onDestroy and stop_service
 * rely on them before unbinding. The player is started with request code 104, and its RESULT_OK
 * finishes this activity too.
 */
package trinh.youremote;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import trinh.youremote.content.Devices;
import trinh.youremote.content.Video;
import trinh.youremote.io.Config;
import trinh.youremote.io.Remote;
import trinh.youremote.io.RemoteService;

public class MainActivity extends Activity {
    boolean mBound = false;
    Button button_scan;
    Button button_server;
    Intent control_intent;
    Intent player_intent;
    Video video_need = null;
    /**
     * Static reference to the most recently created instance, set at the start of onCreate.
     */
    public static MainActivity this_activity;
    Intent service_intent;
    Messenger mService = null;
    /**
     * Once connected, the binder is wrapped in a Messenger so stop_service can send it a message;
     * on disconnect both fields are reset.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBound = true;
            mService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this_activity = this;
        // A single try covers the whole setup, so if Config.Init throws, Remote.Init and getConfig
        // are skipped silently and onCreate carries on.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // permitAll lifts the StrictMode thread checks, so the setup calls below, on the main
            // thread, are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
            setContentView(R.layout.activity_main);
            Config.Init(this);
            Remote. Init(this);
            Remote.getConfig();
        } catch (Exception e) {
        }
        player_intent = new Intent(this, PlayerActivity.class);
        service_intent = new Intent(this, ServerService.class);
        control_intent = new Intent(this, RemoteActivity.class);
        button_server = findViewById(R.id.button_server);
        button_scan = findViewById(R.id.button_scan);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        video_need = null;
        try {
            // Only ACTION_SEND with type text/plain is handled; any other launch leaves video_need
            // null.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    String share_text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    Log.i("youtubea", share_text);
                    Video new_video = Remote.parse_video(share_text);
                    // With no current device the video is kept in video_need and the remote screen
                    // opens further down. The send runs on its own thread, so a slow or unreachable
                    // device does not hold up this screen; if it fails, the video is kept and the
                    // remote screen opens then.
                    if (Devices.getCurrentDevice() != null) {
                        new Thread(() -> {
                            try {
                                // send the shared video straight to the connected device
                                RemoteService.sendAction(4, new_video.getPostData());
                                // finish must run on the UI thread, so it is posted back from the
                                // worker thread after a successful send.
                                runOnUiThread(this::finish);
                            } catch (Exception e) {
                                runOnUiThread(() -> {
                                    Toast.makeText(this, getResources().getString(R.string.cant_connect), Toast.LENGTH_SHORT).show();
                                    video_need = new_video;
                                    show_remote();
                                });
                            }
                        }).start();
                    }
                    else
                        video_need = new_video;
                }
            }
        } catch (Exception e) {
            Log.e("youtube", e.toString());
        }
        try {
            // Binds unless the config marks this device as a remote, with false as the default. It
            // also binds when the server flag is already set. For example, with IS_REMOTE true and
            // no server started, nothing is bound.
            if (!Config.getBoolean("IS_REMOTE", false) || Remote.server_started) {
                try {
                    bindService(service_intent, mConnection, BIND_AUTO_CREATE);
                } catch (Exception e) {
                    Log.w("youtube", "bindservice: " + e);
                }
            }
            // The server flag is checked first, so when both flags are set the player opens rather
            // than the remote screen.
            if (Remote.server_started) {
                start_service();
                // Request code 104 is the one onActivityResult checks before finishing.
                startActivityForResult(player_intent, 104);
            } else if (Remote.remote_started) {
                show_remote();
            }
        } catch (Exception e) {
        }
        button_scan.setOnClickListener(v -> {
            show_remote();
        });
        button_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start_service is called only when no service is bound yet; the player opens
                // either way.
                if (!mBound)
                    start_service();
                startActivityForResult(player_intent, 104);
            }
        });
        try {
            // Here video_need is set only when there was no current device. A failed send on the
            // worker thread opens the remote screen by itself later.
            if (video_need != null) {
                show_remote();

            }
        } catch (Exception e) {
        }
    }


    @Override
    public void onDestroy() {
        try {
            if (mBound) {
                // Unbinds whenever the service is bound, whatever the server flag became after
                // binding.
                unbindService(mConnection);
            }

        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Only updates flags: it marks the server as started through Remote and clears
     * RemoteService.scanning. Binding is done in onCreate.
     */
    public void start_service() {
        Remote.set_server_started(true);
        RemoteService.scanning = false;
    }

    /**
     * Sends message 1 to the service, then unbinds and stops it. If any step throws, the rest is
     * skipped, but mBound and the server flag are still cleared.
     */
    public void stop_service() {
        if (mBound) {
            try {
                Message msg = Message.obtain(null, 1);
                mService.send(msg);
                unbindService(mConnection);
                stopService(service_intent);
            } catch (Exception e) {
                Log.w("youtube", "stopservice: " + e);
            }
            mBound = false;
        }

        Remote.set_server_started(false);
    }

    /**
     * Marks remote mode and clears the server flag, so the next onCreate takes the remote branch.
     */
    public void show_remote() {
        startActivity(control_intent);
        Remote.set_remote_started(true);
        Remote.set_server_started(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the player activity finished with RESULT_OK
        if ((requestCode == 104) && (resultCode == RESULT_OK)) {
            Log.i("youtube", "closed main activity");
            finish();
            return;
        }
    }


}
