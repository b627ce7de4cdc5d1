/*
 * Shows the device's images in a grid and keeps a remote in step with the selection. Each change,
 * whether from a tap, the previous/next buttons, play or the slideshow timer, moves the adapter's
 * current position, refreshes the count text and sends action 40 with the item's post data through
 * the static listener ctrl. A bottom popup bar, shown shortly after creation, holds play/pause,
 * previous/next, a volume dialog and a dialog for the slideshow delay. Play starts a background
 * thread that sleeps time_delay ms and posts each advance to the UI thread through a Handler; the
 * playing flag and the slideshow field stop it. ctrl must be set through setOnVControlListener
 * first, or each send throws inside a swallowed try block.
 */
package trinh.youremote;

import android.app.Dialog;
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

public class GalleryControllerActivity extends AppCompatActivity {

    static final String  TAG="youtubegallery";
    /**
     * Set to the newest instance in onCreate and set back to null in onDestroy.
     */
    public static GalleryControllerActivity ThisActivity;

    /**
     * Bounds in milliseconds for time_delay: startload clamps to them, and the delay dialog maps
     * its seek bar onto this range.
     */
    static final int MIN_DELAY=3000;
    static final int MAX_DELAY=30000;

    LayoutInflater inflater;
    GridView imagesgrid;
    MediaAdapter galleryadapter;
    TextView textViewCount;



    /**
     * Static receiver of every send_action call made here, shared by all instances; it stays null
     * until setOnVControlListener is called.
     */
    public static Remote.OnVControlListener ctrl;
    public static void setOnVControlListener(Remote.OnVControlListener ctrler){
        ctrl=ctrler;
    }

    public static void onLoadImage(JSONObject event_data) {
        try {
            GalleryControllerActivity activity = ThisActivity;
        } catch (Exception e) {
        }
    }

    /*
    * remote controls
    * */
    PopupWindow window_controls;

    /**
     * Written on the UI thread and read by the slideshow thread's loop condition; startload sets
     * it, while pause and onDestroy clear it.
     */
    public boolean playing=false;
    /**
     * The slideshow thread play started last. An older one, still asleep when pause and then play
     * are tapped, wakes to find it is not this thread and ends without advancing.
     */
    volatile Thread slideshow;
    /**
     * Slideshow interval in milliseconds, loaded from Config in onCreate and changed by the delay
     * dialog; the slideshow thread reads it again before each sleep, so a change applies from the
     * next interval.
     */
    public int time_delay=0;
    LinearLayout control_controls;
    LinearLayout control_connecting;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThisActivity = GalleryControllerActivity.this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_gallery_controller);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);


        textViewCount=(TextView) findViewById(R.id.textViewCount);
        imagesgrid = (GridView) findViewById(R.id.list_photos);
        galleryadapter = new MediaAdapter(GalleryControllerActivity.this,R.layout.main_gallery_controller);
        imagesgrid.setAdapter(galleryadapter);
        imagesgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    Media item=galleryadapter.getItem(position);
                    // setCurrent is given the grid along with the position, and the count text is
                    // read afterwards so it reflects the new position.
                    galleryadapter.setCurrent(position,imagesgrid);
                    textViewCount.setText(galleryadapter.getPosition_Count());
                    // Action code 40 carries the selected item's post data; the prev, next, play
                    // and slideshow paths send the same code.
                    ctrl.send_action(40, item.getPostData(),null);
                }catch (Exception e){}
            }
        });

        // 5000 is the fallback passed to Config; the value is not clamped here, only when play
        // starts.
        time_delay= Config.getInt("gallery_play_delaytime",5000);

        /*
        * Controls init
        * */

        ImageButton button_back=(ImageButton) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ControlsWindowInit();
        listImages();

        // Set after listImages so the count reflects any images it listed.
        textViewCount.setText(galleryadapter.getPosition_Count());
    }

    /**
     * Starts the slideshow unless playing is already true. Example: a stored delay of 1000 becomes
     * 3000 and 45000 becomes 30000 before the thread first sleeps.
     */
    void startload(){
        if(playing==false) {
            playing = true;
            if (time_delay < MIN_DELAY) time_delay = MIN_DELAY;
            else if (time_delay > MAX_DELAY) time_delay = MAX_DELAY;

            // Created on the calling UI thread, so each posted advance runs there and may touch
            // the adapter and views.
            final Handler handler = new Handler();
            slideshow = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The thread ends once playing is false or a newer thread has replaced it in
                    // slideshow.
                    while (playing && slideshow == Thread.currentThread()) {
                        try {
                            Thread.sleep(time_delay);
                            // Checked again after the sleep so an outdated thread posts nothing,
                            // even if playing was set back to true in the meantime.
                            if (slideshow == Thread.currentThread()) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // setCurrent below uses the adapter's own current field,
                                        // so the grid follows whatever index getNext left there; a
                                        // null result sends and redraws nothing, and the loop
                                        // keeps waiting.
                                        Media item=galleryadapter.getNext();
                                        if(item!=null) {
                                            galleryadapter.setCurrent(galleryadapter.current, imagesgrid);
                                            textViewCount.setText(galleryadapter.getPosition_Count());

                                            ctrl.send_action(40, item.getPostData(),null);
                                        }
                                    } catch (Exception e) {}
                                }
                            });
                        } catch (Exception e) {
                            // An interrupted sleep is only logged; the loop continues while
                            // playing is true and play has started no newer thread.
                            Log.e(TAG, "error: " + e.getMessage());
                        }
                    }
                }
            });
            slideshow.start();
        }
    }

    /**
     * create play controller popup window
     */
    void ControlsWindowInit() {

        // Builds the control bar popup and wires its buttons. Every listener swallows its
        // exceptions, so a failed lookup or send stops that handler partway with no message.
        final View layout = inflater.inflate(R.layout.controls_bar,
                (ViewGroup) findViewById(R.id.search_layout));
        // Full screen width, with the height of the bar's content.
        window_controls = new PopupWindow(layout,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        window_controls.setOutsideTouchable(false);
        // Not focusable, so key events such as back keep going to the activity while the bar is
        // shown.
        window_controls.setFocusable(false);
        window_controls.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        window_controls.update();

        // Shown after a 300 ms delay because during onCreate the decor view is not yet attached to
        // a window, and showAtLocation needs its window token.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ShowControlsPopup();
            }
        }, 300);

        /*
        * controls
        * */

        final ImageButton button_play=(ImageButton) layout.findViewById(R.id.button_play);
        final ImageButton button_pause=(ImageButton) layout.findViewById(R.id.button_pause);
        ImageButton button_prev=(ImageButton) layout.findViewById(R.id.button_prev);
        ImageButton button_next=(ImageButton) layout.findViewById(R.id.button_next);
        final ImageButton button_list=(ImageButton) layout.findViewById(R.id.button_list);
        ImageButton button_volumn=(ImageButton) layout.findViewById(R.id.button_volumn);

        final SeekBar seekBar_play=(SeekBar) layout.findViewById(R.id.seekBar_play);
        TextView textView_showtime=(TextView) layout.findViewById(R.id.textView_showtime);

        control_controls=(LinearLayout) layout.findViewById(R.id.layout_controls);
        control_connecting=(LinearLayout) layout.findViewById(R.id.layout_connect);

        // The list button opens the slideshow delay dialog below; pause stays hidden until play is
        // tapped.
        button_list.setImageResource(android.R.drawable.ic_menu_recent_history);
        seekBar_play.setVisibility(View.GONE);
        textView_showtime.setVisibility(View.GONE);
        control_connecting.setVisibility(View.GONE);
        button_pause.setVisibility(View.GONE);

        button_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // If getCurrent returns null, getPostData throws and the catch swallows it, so
                    // the buttons do not swap and no slideshow starts.
                    Media item=galleryadapter.getCurrent();
                    galleryadapter.setCurrent(galleryadapter.current, imagesgrid);
                    textViewCount.setText(galleryadapter.getPosition_Count());

                    ctrl.send_action(40, item.getPostData(),null);

                    button_play.setVisibility(View.GONE);
                    button_pause.setVisibility(View.VISIBLE);
                    // The current item is sent at once, and startload then waits a full delay
                    // before the first advance; it does nothing if already playing.
                    startload();
                }catch (Exception e){}
            }
        });

        button_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Only clears the flag. The thread sees it after its current sleep, and that
                    // sleep still posts one advance before the loop exits, unless play has
                    // started a newer thread by then.
                    playing=false;
                    button_play.setVisibility(View.VISIBLE);
                    button_pause.setVisibility(View.GONE);
                }catch (Exception e){}
            }
        });

        button_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Taps are dropped while Remote.sending is true.
                    if(Remote.sending==false) {

                        // On a null result nothing is redrawn or sent.
                        Media item=galleryadapter.getPrev();
                        if(item!=null) {
                            galleryadapter.setCurrent(galleryadapter.current, imagesgrid);
                            textViewCount.setText(galleryadapter.getPosition_Count());
                            ctrl.send_action(40, item.getPostData(),null);

                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same check as previous; the timed slideshow path does not make it.
                    if(Remote.sending==false) {

                        Media item=galleryadapter.getNext();
                        if(item!=null) {
                            galleryadapter.setCurrent(galleryadapter.current, imagesgrid);
                            textViewCount.setText(galleryadapter.getPosition_Count());
                            ctrl.send_action(40, item.getPostData(),null);

                        }
                    }
                } catch (Exception e) {

                }
            }
        });

        button_volumn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // A new dialog is built on each tap, while the level lives in the shared
                    // Remote.current_volumn, so it carries over between dialogs.
                    final Dialog dialog = new Dialog(GalleryControllerActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.controls_volumn);

                    final SeekBar seekBar_volumn = (SeekBar) dialog.findViewById(R.id.seekBar_volumn);

                    TextView up = (TextView) dialog.findViewById(R.id.button_up);
                    TextView down = (TextView) dialog.findViewById(R.id.button_down);
                    down.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Steps of 10 clamped to 0..100, so 5 goes to 0. The setProgress call
                            // fires onProgressChanged with fromUser false, which clears progess_ed
                            // so no stale drag value is sent later.
                            Remote.current_volumn -= 10;
                            if (Remote.current_volumn < 0) Remote.current_volumn = 0;
                            seekBar_volumn.setProgress(Remote.current_volumn);
                            HashMap<String, String> postdata = new HashMap<String, String>();
                            postdata.put("progress", "" + Remote.current_volumn);
                            // Action code 12 sends the new level as the string value of progress.
                            ctrl.send_action(12, postdata,null);

                        }
                    });
                    up.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Remote.current_volumn += 10;
                            if (Remote.current_volumn > 100) Remote.current_volumn = 100;

                            seekBar_volumn.setProgress(Remote.current_volumn);
                            HashMap<String, String> postdata = new HashMap<String, String>();
                            postdata.put("progress", "" + Remote.current_volumn);
                            ctrl.send_action(12, postdata,null);

                        }
                    });

                    seekBar_volumn.setMax(100);
                    seekBar_volumn.setProgress(Remote.current_volumn);
                    seekBar_volumn.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {
                                // Holds the last drag value, or -1 when the latest change came
                                // from code, so the level is sent once on release rather than on
                                // every move.
                                int progess_ed = -1;

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    if (fromUser) {
                                        progess_ed = progress;
                                    } else {
                                        progess_ed = -1;
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {


                                    if (progess_ed > -1) {
                                        Remote.current_volumn = progess_ed;
                                        HashMap<String, String> postdata = new HashMap<String, String>();
                                        postdata.put("progress", "" + Remote.current_volumn);
                                        ctrl.send_action(12, postdata,null);

                                        progess_ed = -1;
                                    }
                                }
                            }
                    );


                    dialog.show();

                } catch (Exception e) {

                }
            }
        });


        button_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Reuses the volume dialog layout with a new title to edit time_delay in
                    // seconds.
                    final Dialog dialog = new Dialog(GalleryControllerActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.controls_volumn);

                    final SeekBar seekBar_volumn = (SeekBar) dialog.findViewById(R.id.seekBar_volumn);
                    final TextView status = (TextView) dialog.findViewById(R.id.textViewStatus);

                    TextView up = (TextView) dialog.findViewById(R.id.button_up);
                    TextView down = (TextView) dialog.findViewById(R.id.button_down);

                    TextView title = (TextView) dialog.findViewById(R.id.title);
                    title.setText(R.string.time_delay);

                    down.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // One-second steps kept within MIN_DELAY..MAX_DELAY: at 3000, down
                            // does nothing, and at 29500, up does nothing because 30500 is over
                            // the limit.
                            if (time_delay - 1000 >= MIN_DELAY) {
                                time_delay -= 1000;
                                // setProgress triggers onProgressChanged, which writes MIN_DELAY
                                // plus progress back into time_delay, giving the same value.
                                seekBar_volumn.setProgress(time_delay-MIN_DELAY);
                                status.setText((time_delay/1000)+" "+getResources().getString(R.string.seconds));
                            }
                        }
                    });
                    up.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (time_delay + 1000 <= MAX_DELAY) {
                                time_delay += 1000;
                                seekBar_volumn.setProgress(time_delay-MIN_DELAY);
                                status.setText((time_delay/1000)+" "+getResources().getString(R.string.seconds));
                            }
                        }
                    });

                    // Integer division drops part seconds, so 5500 shows as 5 seconds.
                    status.setText((time_delay/1000)+" "+getResources().getString(R.string.seconds));
                    // The seek bar runs 0..27000, offset by MIN_DELAY: time_delay 5000 is progress
                    // 2000, and progress 27000 is 30000.
                    seekBar_volumn.setMax(MAX_DELAY-MIN_DELAY);
                    seekBar_volumn.setProgress(time_delay-MIN_DELAY);
                    seekBar_volumn.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Every change, by drag or by code, sets time_delay at once,
                                    // and a running slideshow picks it up at its next sleep.
                                    time_delay=MIN_DELAY+progress;
                                    status.setText((time_delay/1000)+" "+getResources().getString(R.string.seconds));
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }
                            }
                    );

                    dialog.show();

                } catch (Exception e) {
                }
            }
        });
    }

    /*
     * show remote control popup
     * */
    public void ShowControlsPopup() {

        try {
            // showAtLocation fails on a popup that is already showing, so it is dismissed first.
            if (window_controls.isShowing()) {
                window_controls.dismiss();
            }
            int bheight = 0;

            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
            // When either the back key or the home key is not a hardware key, the bar is raised
            // 100 pixels above the bottom edge; otherwise it sits on the edge.
            if(hasBackKey==false||hasHomeKey==false){
                bheight=100;
            }
            window_controls.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, bheight);
        } catch (Exception e) {
            Log.e(TAG, "show_controls_popup: " + e.getMessage());
        }
    }


    public void listImages() {
        try {

            // Permission is requested only when both read and write are missing; if either one is
            // granted, the images are listed.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // The request is made unless the system advises a rationale for both permissions,
                // and in that case nothing is requested or listed.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,  android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || !ActivityCompat.shouldShowRequestPermissionRationale(this,  android.Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    // Request code 102 is matched in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this,
                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE }, 102);
                }

            } else {
                galleryadapter.listAllImages();

            }
        } catch (Exception e) { }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 102: {
                try {
                    // Each granted entry reruns listImages, which lists only once its permission
                    // check passes, and each refused entry shows a toast; an empty result array
                    // does neither.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            listImages();
                        } else {
                            Toast.makeText(GalleryControllerActivity.this, "Media need permision", Toast.LENGTH_LONG).show();
                        }
                    }
                }catch (Exception e){}
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing playing ends the slideshow thread after its current sleep, and the popup is
        // dismissed so its window does not outlive the activity.
        playing=false;
        // Dropped so the static field holds no destroyed activity.
        ThisActivity=null;
        window_controls.dismiss();
        super.onDestroy();
    }
}
