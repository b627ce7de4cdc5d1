/*
 * Remote-control screen for a video player on another device. Local videos are listed in a grid
 * through a static MediaAdapter, and taps on the grid or on the play, pause, previous, next, seek
 * and volume controls become numbered actions sent through the static ctrl listener. Player
 * feedback arrives through the static onStatus and onError, which reach the views through
 * ThisActivity. ThisActivity is set in onCreate and cleared in onDestroy, so while no screen is
 * open a status is only used to advance the playlist. setOnVControlListener must supply ctrl
 * before any control or playlist step runs, and the controls live in a popup window shown shortly
 * after creation.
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
import android.view.WindowManager;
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

public class VideoControllerActivity extends AppCompatActivity {
	/**
	 * Lowest hidden server version that counts as current; checkServerPlayer offers an update only
	 * when the public version is below 13 and the hidden one is below this as well.
	 */
	public static final int REQUIRED_HIDE_VERSION=1;
	
	final static String TAG="youtubevideo";
	LayoutInflater inflater;
	
	/**
	 * The live screen, or null when none is open; the static callbacks check it before touching
	 * any view.
	 */
	static public VideoControllerActivity ThisActivity;
	
	public boolean playing=false;
	
	android.widget.PopupWindow window_controls;
	SeekBar seekBar_play;
	
	TextView textView_showtime;
	
	LinearLayout control_controls;
	LinearLayout control_connecting;	

	/**
	 * Read from Config in onCreate, with 3000 used when nothing is stored.
	 */
	public int time_delay=0;
	
	TextView textViewCount;
	
	/**
	 * Static so onStatus can still advance the playlist after the screen is gone; it keeps the
	 * last adapter built in onCreate.
	 */
	static public MediaAdapter videoadapter;
	GridView imagegridView;
	
	/**
	 * Shows one error dialog at a time, and only for the two listed error values. showing_alert
	 * blocks further dialogs until this one closes, and an exception while building it clears the
	 * flag so later errors can still be shown.
	 */
	static public void onError(int what, int extra)
	{
		try{
			if(ThisActivity!=null && (what==261 || extra==-32 ) && !showing_alert)
			{
				showing_alert=true;
				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(VideoControllerActivity.ThisActivity);

				dlgAlert.setMessage(R.string.player_not_support_this_video_format);
				dlgAlert.setTitle(R.string.error);
				dlgAlert.setPositiveButton("OK",
				    new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) 
				        {
				        	showing_alert=false;
				        }
				    });
				dlgAlert.setCancelable(true);
				// Back or a tap outside closes the dialog without the button, and clears the flag too.
				dlgAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				        public void onDismiss(DialogInterface dialog)
				        {
				        	showing_alert=false;
				        }
				    });
				
				dlgAlert.create().show();
				
				
			}
		}catch(Exception e){showing_alert=false;}
	}
	
	/**
	 * Turns a player status into the seek bar position and the time text. Progress is per mille of
	 * the duration: with duration 200000 and duration_current 50000, 1000*50000/200000 gives 250
	 * of the bar's 1000. A duration of zero or less skips the division entirely. A positive stoped
	 * value starts the next playlist item.
	 */
	static public void onStatus(JSONObject json)
	{
		try{
			long duration=json.getLong("duration");
			long duration_current=json.getLong("duration_current");
			int stoped_video_int=0;
			
			if(json.has("stoped")) stoped_video_int=json.getInt("stoped");			
			
			if(ThisActivity!=null)
			{
				if(duration>0)
				{
					int progress=(int)(1000L*duration_current/duration);
					Log.i("youtubeplayer", "duration: "+duration+"|progress: "+progress+"|duration_current: "+duration_current);
					
					// A position past the reported duration would go above 1000, so the bar keeps
					// its old value in that case, as it does while the user drags it.
					if(progress>=0 && progress<=1000 && !ThisActivity.seekBar_play.isPressed())
						ThisActivity.seekBar_play.setProgress(progress);
					ThisActivity.textView_showtime.setText(Remote.parseTime(duration_current)+"/"+Remote.parseTime(duration));
				}
				if(stoped_video_int>0) ThisActivity.playNext();
			}
			else if(stoped_video_int>0 && videoadapter!=null)
			{
				// No screen open: advance to the next video directly
				Media item=videoadapter.getNext();
				if(item!=null)
					ctrl.send_action(42, item.getPostData(), null);
			}
		}
		catch(Exception e)
		{
			Log.e("onStatus", e.getMessage());
		}
	}
	
	/**
	 * Set through setOnVControlListener; each send_action call passes an action number and an
	 * optional map of parameters.
	 */
	public static Remote.OnVControlListener ctrl;
	@Override
	public void onDestroy()
	{
		playing=false;
		ThisActivity=null;
		// The popup has its own window, so it is dismissed here rather than left attached after
		// the activity ends.
		window_controls.dismiss();
		
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_video_controller);
	
		// Set before the controls exist; if a status arrives before ControlsWindowInit sets
		// seekBar_play, the failure is caught in onStatus.
		ThisActivity=this;
				
		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		textViewCount=(TextView) findViewById(R.id.textViewCount);
		
		imagegridView=(GridView) findViewById(R.id.list_photos);		
		// A new adapter replaces any earlier static one, so the playlist belongs to the newest
		// screen.
		videoadapter=new MediaAdapter(this, R.layout.main_video_controller);
		imagegridView.setAdapter(videoadapter);
		
		// Selecting a tile marks it current, updates the count, resets the bar and time text for
		// the new video, and sends action 42 with the item's post data.
		imagegridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
				
					try
					{
						Media item=VideoControllerActivity.videoadapter.getItem(position);
						VideoControllerActivity.videoadapter.setCurrent(position, VideoControllerActivity.this.imagegridView);						
						textViewCount.setText(videoadapter.getPosition_Count());
						
						VideoControllerActivity.this.seekBar_play.setProgress(0);
						VideoControllerActivity.this.textView_showtime.setText("");
					
						ctrl.send_action(42, item.getPostData(), null);
					} catch(Exception e){Log.e(TAG, "play item: "+e.getMessage());}
				}
					
		});
		
		time_delay=Config.getInt("gallery_play_delaytime",
				3000);

		ImageButton button_back=(ImageButton) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		ControlsWindowInit();
		
		listVideos();
		
		checkServerPlayer();
		
		textViewCount.setText(videoadapter.getPosition_Count());
	}
	

	/**
	 * Builds the controls popup from controls_bar and wires its buttons. The popup is not
	 * focusable, so key presses such as Back still reach the activity.
	 */
	void ControlsWindowInit()
    {
    	final View layout = inflater.inflate(R.layout.controls_bar,
                (ViewGroup) findViewById(R.id.search_layout));

		window_controls = new PopupWindow(layout, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		
		window_controls.setOutsideTouchable(false);
		window_controls.setFocusable(false);
		window_controls.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		window_controls.update();
						
		// The activity window has no token yet during onCreate, and showing a popup then can fail,
		// so the first show is posted 300 ms later.
		new Handler().postDelayed(new Runnable() {
		    public void run() {
		    	ShowControlsPopup();
		    }
		    }, 300);
		
		ImageButton button_play=(ImageButton) layout.findViewById(R.id.button_play);
		ImageButton button_pause=(ImageButton) layout.findViewById(R.id.button_pause);
		ImageButton button_prev=(ImageButton) layout.findViewById(R.id.button_prev);
		ImageButton button_next=(ImageButton) layout.findViewById(R.id.button_next);
		ImageButton button_list=(ImageButton) layout.findViewById(R.id.button_list);
		ImageButton button_volumn=(ImageButton) layout.findViewById(R.id.button_volumn);
		
		seekBar_play=(SeekBar) layout.findViewById(R.id.seekBar_play);
		textView_showtime=(TextView) layout.findViewById(R.id.textView_showtime);
		
		control_controls=(LinearLayout) layout.findViewById(R.id.layout_controls);
		control_connecting=(LinearLayout) layout.findViewById(R.id.layout_connect);
		
		// The list button and the connecting panel are hidden, leaving only the playback controls.
		button_list.setVisibility(View.GONE);
		
		control_connecting.setVisibility(View.GONE);

		button_play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				VideoControllerActivity.this.playing=true;
								
				ctrl.send_action(34, null, null);
			}
		});
		
		button_pause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VideoControllerActivity.this.playing=false;
								
				ctrl.send_action(32, null, null);
			}
		});
		
		
		
		// Ignored while Remote.sending is set, so taps during a send do not start a second change.
		// setCurrent receives the index getPrev left in current, which keeps the highlight and
		// count in step with the item sent.
		button_prev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Remote.sending)
				{
					Media item=videoadapter.getPrev();
					if(item!=null)
					{
						videoadapter.setCurrent(videoadapter.current, VideoControllerActivity.this.imagegridView);
						textViewCount.setText(videoadapter.getPosition_Count());
						
						seekBar_play.setProgress(0);
						textView_showtime.setText("");
						ctrl.send_action(42, item.getPostData(), null);
					}						
				}
				
			}
		});
		
		button_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				if(!Remote.sending)
				{
					playNext();
				}				
			}
		});
		
		// Seek positions are per mille: onStatus writes 0 to 1000, and a released drag sends its 0
		// to 1000 value as progress with action 33.
		seekBar_play.setMax(1000);
		seekBar_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// -1 means no pending user drag. Only user changes are stored; status updates leave
			// the bar alone while it is held, so a drag's value lasts until it is released.
			int progess_ed=-1;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(progess_ed>-1)
				{
					try
					{
						HashMap<String, String> postdata=new HashMap<String, String>();
						postdata.put("progress", ""+progess_ed);
						progess_ed=-1;
						ctrl.send_action(33, postdata, null);
					}catch(Exception e){}
				}				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(fromUser)
				{
					progess_ed=progress;
				}
				else progess_ed=-1;
			}
		});
		// Opens a fresh volume dialog on each tap. The buttons step Remote.current_volumn by 10
		// and clamp it to 0 to 100, so 95 + 10 gives 100. A drag sends its value only on release,
		// and every change goes out as action 12.
		button_volumn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(VideoControllerActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.controls_volumn);
				final SeekBar seekBar_volumn=(SeekBar) dialog.findViewById(R.id.seekBar_volumn);
				TextView up=(TextView) dialog.findViewById(R.id.button_up);
				TextView down=(TextView) dialog.findViewById(R.id.button_down);

				down.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Remote.current_volumn-=10;
						if(Remote.current_volumn<0) Remote.current_volumn=0;
						seekBar_volumn.setProgress(Remote.current_volumn);
						HashMap<String, String> postdata=new HashMap<String, String>();
						postdata.put("progress", ""+Remote.current_volumn);
						ctrl.send_action(12, postdata, null);
					}
				});

				up.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Remote.current_volumn+=10;
						if(Remote.current_volumn>100) Remote.current_volumn=100;
						seekBar_volumn.setProgress(Remote.current_volumn);
						HashMap<String, String> postdata=new HashMap<String, String>();
						postdata.put("progress", ""+Remote.current_volumn);
						ctrl.send_action(12, postdata, null);
					}
				});

				seekBar_volumn.setMax(100);
				seekBar_volumn.setProgress(Remote.current_volumn);
				seekBar_volumn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Same pending-drag rule as the seek bar: -1 until the user moves the bar.
					int progess_ed=-1;
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if(progess_ed>-1)
						{							
							Remote.current_volumn=progess_ed;
							HashMap<String, String> postdata=new HashMap<String, String>();
							postdata.put("progress", ""+Remote.current_volumn);
							ctrl.send_action(12, postdata, null);
							progess_ed=-1;
						}				
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if(fromUser)
						{
							progess_ed=progress;
						}
						else progess_ed=-1;
					}
				});
				
				dialog.show();
				
			}
		});
		
    }
	
	/**
	 * Dismisses a popup that is already showing before showing it again, so repeated calls leave a
	 * single window. When either a hardware Back or Home key is missing, the bar is raised by 100
	 * pixels from the bottom.
	 */
	public void ShowControlsPopup()
	{
		try
		{
			if(window_controls.isShowing())
			{
				window_controls.dismiss();
			}	
			
			int bheight=0;
			boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
			
			// Leave room for on-screen navigation keys
			if(!hasBackKey || !hasHomeKey)
			{
				bheight=100;
			}
			
			window_controls.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0,
					bheight);
		}catch(Exception e){
			Log.e(TAG, "show_controls_popup: "+e.getMessage());
		}
	}
	
	/**
	 * Lists videos when either storage permission is granted. Otherwise it asks for both under
	 * request code 102, which onRequestPermissionsResult handles. If the system advises a
	 * rationale for both permissions, no request is made and nothing is listed.
	 */
	public void listVideos()
	{
		if( ContextCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED &&
				ContextCompat
						.checkSelfPermission(getApplicationContext(),
								Manifest.permission.READ_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED)
		{

			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) || !ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE},
						102);
			}
		}else videoadapter.listAllVideos();
	}
	
	/**
	 * Asks the server for its status only when the stored versions are old. The Handler is made
	 * here on the main thread, so the reply is handled there, and the version check is repeated
	 * before an update is offered. Yes sends action 27, and a failed request does nothing.
	 */
	public void checkServerPlayer()
    {
    	try{
    		final Handler handler = new Handler();     	
    	if(Remote.server_version<13 && Remote.server_hide_version<REQUIRED_HIDE_VERSION)
	    	Remote.getServerStatus(new Remote.RemoteHander() {
			
			@Override
			public void onSuccess(final JSONObject json) {
				handler.post(new Runnable() {	
				public void run() {
					try{
					if(Remote.server_version<13 && Remote.server_hide_version<REQUIRED_HIDE_VERSION)
					   {
						new AlertDialog.Builder(VideoControllerActivity.this)
		    		    .setTitle(VideoControllerActivity.this.getResources().getString(R.string.update_app_alert))
		    		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    		        public void onClick(DialogInterface dialog, int which) { 
	                             ctrl.send_action(27, null, null);
		    		            	   
		    		        }
		    		     })
		    		    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    		        public void onClick(DialogInterface dialog, int which) { 
		    		        	dialog.dismiss();
		    		        }
		    		     })
		    		    .show();
						}
					}catch(Exception e){Log.e("youtube", "getServerStatus error: "+e.getMessage());}
				}});
				
				}

				@Override
				public void onFail() {
					
				}
		}, null, false);
    	}catch(Exception e){}
    }
	
	/**
	 * Moves to the next playlist item and sends it with action 42; when getNext returns null
	 * nothing changes, so playback stops advancing at the end of the list.
	 */
	public void playNext()
	{
		Media item=videoadapter.getNext();
		if(item!=null)
		{
			videoadapter.setCurrent(videoadapter.current, VideoControllerActivity.this.imagegridView);
			textViewCount.setText(videoadapter.getPosition_Count());
			
			seekBar_play.setProgress(0);
			textView_showtime.setText("");
			ctrl.send_action(42, item.getPostData(), null);
		}
	}

	/**
	 * Each granted entry calls listVideos again and each denied one shows a toast, so with both
	 * permissions granted, listing runs twice.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			case 102:
				for(int i=0;i<grantResults.length;i++)
				{
					if(grantResults.length>0 && grantResults[i]== PackageManager.PERMISSION_GRANTED)
					{
						listVideos();
					}
					else
					{
						Toast.makeText(this, "Media need permision",Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Shared by all instances because onError is static.
	 */
	public static boolean showing_alert=false;
	
	/**
	 * Must be called before the user touches any control; every handler calls ctrl without a null
	 * check.
	 */
	public static void setOnVControlListener(Remote.OnVControlListener listener) {
		ctrl=listener;
	}
	
}
