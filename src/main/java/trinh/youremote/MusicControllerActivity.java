/*
 * Lists audio files on the device and works as a remote control for playing them through a
 * listener held in the static field ctrl, sending numbered actions with post data for play, pause,
 * seek, volume and item selection. Status objects come back through the static onStatus, which
 * moves the seek bar, updates the time text and moves to the next item when a stop is reported.
 * ThisActivity and Audioadapter are static and shared with that callback, which still advances the
 * list after the screen is closed. The control bar is a popup built in ControlsWindowInit and
 * shown 300 ms after creation.
 */
package trinh.youremote;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

import trinh.youremote.adapter.MediaAdapter;
import trinh.youremote.content.Media;
import trinh.youremote.io.Config;
import trinh.youremote.io.Remote;

public class MusicControllerActivity extends AppCompatActivity {
    static final String TAG = "youtubeAudio";
    /**
     * Set in onCreate and cleared in onDestroy. The static status callback checks it to choose
     * between updating this screen and advancing the list on its own.
     */
    public static MusicControllerActivity ThisActivity = null;
    /**
     * Static, so it outlives the activity. onStatus still reads it to pick the next item after
     * ThisActivity is null, and each onCreate replaces it with a new adapter.
     */
    public static MediaAdapter Audioadapter;
    ListView audioListView;
    public static boolean showing_alert = false;
    /**
     * Minimum server_hide_version that suppresses the update prompt in checkServerPlayer. A
     * server_version of 13 or more suppresses it as well.
     */
    public static final int REQUIRED_HIDE_VERSION = 1;
    /**
     * Every control sends through this listener without a null check. setOnVControlListener must
     * therefore run before the user taps a control or a status with "stoped" arrives.
     */
    public static Remote.OnVControlListener ctrl;

    LayoutInflater inflater;
    PopupWindow window_controls;
    SeekBar seekBar_play;
    TextView textView_showtime;
    public boolean playing = false;
    LinearLayout control_controls;
    LinearLayout control_connecting;
    public int time_delay = 0;
    TextView textViewCount;

    public static void setOnVControlListener(Remote.OnVControlListener _ctrl) {
        ctrl = _ctrl;
    }

    public static void onError(int what, int extra) {
        try {
            MusicControllerActivity act = MusicControllerActivity.ThisActivity;
        } catch (Exception ex) {
        }
    }

    /**
     * Requires the "duration" and "duration_current" keys. If either is missing, getLong throws,
     * the exception is only logged and nothing is updated. "stoped" is optional and is read as 0
     * when absent.
     */
    public static void onStatus(JSONObject json) {
        try {
            long duration = json.getLong("duration");
            long duration_current = json.getLong("duration_current");
            int stoped_Audio = json.has("stoped") ? json.getInt("stoped") : 0;

            if (MusicControllerActivity.ThisActivity != null) {
                // The duration > 0 check guards the division. The product is computed in long
                // before the cast, so large positions do not overflow an int. Example: duration
                // 240000 and duration_current 60000 give 1000*60000/240000 = 250.
                if (duration > 0) {
                    // progress is scaled to the seek bar range 0..1000
                    int progress = (int) ((1000 * duration_current) / duration);
                    Log.i("youtubeplayer", "duration: " + duration + "|progress: " + progress + "|duration_current: " + duration_current);
                    // Values outside 0..1000 leave the bar as it is but still update the time
                    // text. This happens if the current position is negative or past the duration.
                    // While the user drags the bar it is left as it is too.
                    if (progress >= 0 && progress <= 1000 && !MusicControllerActivity.ThisActivity.seekBar_play.isPressed())
                        MusicControllerActivity.ThisActivity.seekBar_play.setProgress(progress);

                    MusicControllerActivity.ThisActivity.textView_showtime.setText(Remote.parseTime(duration_current) + "/" + Remote.parseTime(duration));
                }

                // Any positive "stoped" value advances the list. playNext sends nothing when
                // getNext returns null.
                if (stoped_Audio > 0) {
                    MusicControllerActivity.ThisActivity.playNext();
                }
            } else {
                // With no live activity, only the static adapter is used. It moves to the next
                // item and that item's post data is sent as action 43, so the list keeps going
                // after the screen is closed. No views are touched in this branch.
                if (stoped_Audio > 0 && MusicControllerActivity.Audioadapter != null) {
                    Media media = MusicControllerActivity.Audioadapter.getNext();
                    if (media != null) {
                        MusicControllerActivity.ctrl.send_action(43, media.getPostData(), null);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("onStatus", ex.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_music_controller);

        ThisActivity = this;

        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        textViewCount = (TextView) findViewById(R.id.textViewCount);

        audioListView = (ListView) findViewById(R.id.list_photos);
        Audioadapter = new MediaAdapter(this, R.layout.main_music_controller);
        audioListView.setAdapter(Audioadapter);

        // Tapping a row marks it current and updates the counter. It clears the progress and time
        // so old values do not show until the next status, then sends action 43 with the item's
        // post data.
        audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    Media media = Audioadapter.getItem(position);

                    if (media != null) {
                        Audioadapter.setCurrent(position, audioListView);
                        textViewCount.setText(Audioadapter.getPosition_Count());
                        seekBar_play.setProgress(0);
                        textView_showtime.setText("");
                        ctrl.send_action(43, media.getPostData(), null);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "play item: " + ex.getMessage());
                }
            }
        });

        // Read from Config, falling back to 3000 when the key is absent.
        time_delay = Config.getInt("gallery_play_delaytime", 3000);

        ImageButton button_back = (ImageButton) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Assigns seekBar_play and textView_showtime, which onStatus and the row click use, so it
        // must run before either can fire.
        ControlsWindowInit();

        listAudios();
        checkServerPlayer();

        textViewCount.setText(Audioadapter.getPosition_Count());

    }

    void ControlsWindowInit() {
        View layout = inflater.inflate(R.layout.controls_bar, (ViewGroup) findViewById(R.id.search_layout));

        // The popup spans the full width and wraps its height. update() applies the flags set just
        // before it.
        window_controls = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window_controls.setOutsideTouchable(false);
        // Not focusable, so key events such as Back keep reaching the activity instead of the
        // popup.
        window_controls.setFocusable(false);
        window_controls.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        window_controls.update();

        // Delayed so the activity window is attached before the popup is anchored to its decor
        // view.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ShowControlsPopup();
            }
        }, 300);

        ImageButton button_play = (ImageButton) layout.findViewById(R.id.button_play);
        ImageButton button_pause = (ImageButton) layout.findViewById(R.id.button_pause);
        ImageButton button_prev = (ImageButton) layout.findViewById(R.id.button_prev);
        ImageButton button_next = (ImageButton) layout.findViewById(R.id.button_next);
        ImageButton button_list = (ImageButton) layout.findViewById(R.id.button_list);
        ImageButton button_volumn = (ImageButton) layout.findViewById(R.id.button_volumn);

        seekBar_play = (SeekBar) layout.findViewById(R.id.seekBar_play);
        textView_showtime = (TextView) layout.findViewById(R.id.textView_showtime);

        control_controls = (LinearLayout) layout.findViewById(R.id.layout_controls);
        control_connecting = (LinearLayout) layout.findViewById(R.id.layout_connect);

        // Hides the list button and the connecting panel, so only the control row shows.
        button_list.setVisibility(View.GONE);
        control_connecting.setVisibility(View.GONE);


        button_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playing = true;
                ctrl.send_action(35, null, null);
            }
        });

        button_pause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playing = false;
                ctrl.send_action(36, null, null);
            }
        });

        button_prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Skipped while Remote.sending is true, so a tap during a pending send does
                    // not move the list again.
                    if (!Remote.sending) {
                        Media media = Audioadapter.getPrev();
                        if (media != null) {
                            // Same steps as playNext, but the item comes from getPrev. The
                            // adapter's current field is used as the row to mark.
                            Audioadapter.setCurrent(Audioadapter.current, audioListView);
                            textViewCount.setText(Audioadapter.getPosition_Count());
                            seekBar_play.setProgress(0);
                            textView_showtime.setText("");
                            ctrl.send_action(43, media.getPostData(), null);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });


        button_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (!Remote.sending) {
                        playNext();
                    }
                } catch (Exception ex) {
                }
            }
        });

        // The maximum of 1000 matches the scale used in onStatus and the value sent on release.
        seekBar_play.setMax(1000);
        seekBar_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Holds the last value the user dragged to, with -1 meaning none. The seek is sent
            // once, on release. A programmatic setProgress resets it to -1; onStatus makes none
            // while the bar is held, so a drag's value lasts until it is released.
            int progess_ed = -1;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    progess_ed = progress;
                } else {
                    progess_ed = -1;
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progess_ed > -1) {
                    try {
                        HashMap<String, String> post_data = new HashMap<String, String>();
                        // The value is sent in the 0..1000 scale, so releasing at mid-bar sends
                        // "500". It is reset before sending, so a throwing send cannot leave it to
                        // fire again on the next release.
                        post_data.put("progress", "" + progess_ed);
                        progess_ed = -1;
                        ctrl.send_action(37, post_data, null);
                    } catch (Exception ex) {
                    }
                }
            }
        });

        button_volumn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A new dialog is built on each tap. Its bar starts from
                    // Remote.current_volumn, which the buttons and the drag both write.
                    final Dialog dialog = new Dialog(MusicControllerActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.controls_volumn);

                    final SeekBar seekBar_volumn = (SeekBar) dialog.findViewById(R.id.seekBar_volumn);
                    TextView up = (TextView) dialog.findViewById(R.id.button_up);
                    TextView down = (TextView) dialog.findViewById(R.id.button_down);

                    down.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Steps are 10 and the result is clamped to 0..100, so 5 becomes -5
                            // and then 0. Setting the bar here is programmatic, so its listener
                            // drops any pending drag value.
                            Remote.current_volumn -= 10;

                            if (Remote.current_volumn < 0)
                                Remote.current_volumn = 0;

                            seekBar_volumn.setProgress(Remote.current_volumn);

                            HashMap<String, String> post_data = new HashMap<String, String>();
                            post_data.put("progress", "" + Remote.current_volumn);
                            ctrl.send_action(12, post_data, null);
                        }
                    });

                    up.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Example of the upper clamp: 95 becomes 105 and is cut to 100 before
                            // being shown and sent as action 12.
                            Remote.current_volumn += 10;

                            if (Remote.current_volumn > 100)
                                Remote.current_volumn = 100;

                            seekBar_volumn.setProgress(Remote.current_volumn);

                            HashMap<String, String> post_data = new HashMap<String, String>();
                            post_data.put("progress", "" + Remote.current_volumn);
                            ctrl.send_action(12, post_data, null);
                        }
                    });

                    seekBar_volumn.setMax(100);
                    seekBar_volumn.setProgress(Remote.current_volumn);
                    seekBar_volumn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        int progess_ed = -1;

                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                progess_ed = progress;
                            } else {
                                progess_ed = -1;
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                            if (progess_ed > -1) {
                                // On release the dragged value becomes the shared volume, so the
                                // next +/- tap steps from it.
                                Remote.current_volumn = progess_ed;
                                HashMap<String, String> post_data = new HashMap<String, String>();
                                post_data.put("progress", "" + Remote.current_volumn);

                                ctrl.send_action(12, post_data, null);
                                progess_ed = -1;
                            }
                        }
                    });

                    dialog.show();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Dismisses first, so a second call re-shows the popup instead of failing on an already shown
     * window. The popup is anchored to the bottom of the decor view.
     */
    public void ShowControlsPopup() {
        try {
            if (window_controls.isShowing())
                window_controls.dismiss();
            int bheight = 0;

            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

            // leave room for an on-screen navigation bar
            if (!hasBackKey || !hasHomeKey)
                bheight = 100;

            // The y offset lifts the bar above the bottom edge by bheight pixels, which is 0 when
            // the device has both hardware keys.
            window_controls.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, bheight);
        } catch (Exception ex) {
            Log.e(TAG, "show_controls_popup: " + ex.getMessage());
        }
    }

    /**
     * Audio is listed when at least one of the two storage permissions is granted. When neither is
     * granted, both are requested with code 102, unless a rationale is due for both; in that case
     * nothing is listed or asked. The result arrives in onRequestPermissionsResult.
     */
    public void listAudios() {
        try {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
                }
            } else {
                Audioadapter.listAllAudios();
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Offers an update only to servers below both version limits. The Handler is built on the
     * calling thread, the main thread when called from onCreate, so the dialog is shown there
     * wherever the reply arrives. onFail shows nothing.
     */
    public void checkServerPlayer() {
        try {
            final Handler handler = new Handler();
            if (Remote.server_version >= 13 || Remote.server_hide_version >= REQUIRED_HIDE_VERSION)
                return;

            Remote.getServerStatus(new Remote.RemoteHander() {
                public void onSuccess(final JSONObject json_result) {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                // The version fields are read again when the reply is handled.
                                // json_result itself is not consulted.
                                if (Remote.server_version < 13 && Remote.server_hide_version < REQUIRED_HIDE_VERSION) {
                                    new AlertDialog.Builder(MusicControllerActivity.this)
                                            .setTitle(getResources().getString(R.string.update_app_alert))
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Yes sends action 27 with no data, and No only
                                                    // closes the dialog.
                                                    ctrl.send_action(27, null, null);
                                                }
                                            })
                                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            } catch (Exception ex) {
                                Log.e("youtube", "getServerStatus error: " + ex.getMessage());
                            }
                        }
                    });
                }

                public void onFail() {
                }
            }, null, false);
        } catch (Exception ex) {
        }
    }

    /**
     * Shared by the next button and onStatus. It clears the progress and time, then sends action
     * 43. Nothing is sent when getNext returns null, and any exception is swallowed.
     */
    public void playNext() {
        try {
            Media media = Audioadapter.getNext();
            if (media != null) {
                Audioadapter.setCurrent(Audioadapter.current, audioListView);
                textViewCount.setText(Audioadapter.getPosition_Count());
                seekBar_play.setProgress(0);
                textView_showtime.setText("");
                ctrl.send_action(43, media.getPostData(), null);
            }
        } catch (Exception ex) {
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each entry of grantResults is handled on its own. Every granted entry calls listAudios
        // and every denied one shows a toast. An empty array, as from an interrupted request, does
        // neither.
        switch (requestCode) {
            case 102:
                try {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            listAudios();
                        } else {
                            Toast.makeText(this, "Media need permision", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception ex) {
                }
                break;
        }
    }


    @Override
    public void onDestroy() {
        this.playing = false;

        // After this, onStatus no longer touches views and only advances the static adapter.
        ThisActivity = null;
        // The popup is dismissed before the activity window goes away, so the popup window is not
        // leaked.
        window_controls.dismiss();
        super.onDestroy();
    }
}
