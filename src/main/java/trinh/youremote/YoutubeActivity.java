/*
 * Entry screen that prepares shared settings, then routes the user either to the local player or
 * to the remote-control screen. onCreate initializes Config, Remote and the YouTube key, and
 * accepts text shared from other apps as a video. It also binds to ServerService through a
 * Messenger and reopens whichever mode the Remote started flags record. The player is launched for
 * a result under code 104, and a successful return closes this screen too.
 */
package trinh.youremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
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

import trinh.youremote.content.YouTubeVideo;
import trinh.youremote.io.Config;
import trinh.youremote.io.Remote;
import trinh.youremote.io.YoutubeCall;

public class YoutubeActivity extends Activity {
	public static YoutubeActivity this_activity;
	
	
	/**
	 * Kept in step with the binding by mConnection; onDestroy uses it to decide whether to unbind.
	 */
	boolean mBound = false;
	Button button_server; 
	Button button_scan;

    
	/**
	 * A shared video still waiting to be sent; when it is set at the end of onCreate, the remote
	 * screen opens.
	 */
	YouTubeVideo video_need=null;

	Intent player_intent; 
	Intent service_intent;
	Intent control_intent;

	Messenger mService = null;
	
	private ServiceConnection mConnection = new ServiceConnection() {

	    public void onServiceConnected(ComponentName className,
	            IBinder service) {
	        mBound = true;
	        mService=new Messenger(service);
	    }

		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
			mService=null;
		}
	};

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        this_activity=this;
        
        try
        {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
	    // Lifts the main-thread disk and network restrictions for this thread.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.main);
        Config.Init(this);
        Remote.Init(this);
        
        Remote.getConfig();
        
        YoutubeCall.packageName=getApplicationContext().getPackageName();
        YoutubeCall.YoutubeKey=getString(R.string.DEVELOPER_KEY);
        // A non-empty stored key replaces the built-in one and sets usenewkey.
        String newkey=Config.getString("YOUTUBE_API_KEY", "");
        if(newkey.length()>0)
        {
        	YoutubeCall.YoutubeKey=newkey;
        	YoutubeCall.usenewkey=true;
        }
        }catch(Exception e){}
        
        player_intent=new Intent(this, PlayerActivity.class);
		service_intent=new Intent(this, ServerService.class);
		control_intent=new Intent(this, YoutubeControllerActivity.class);
        
        button_server=(Button) findViewById(R.id.button_server);
        button_scan=(Button) findViewById(R.id.button_scan);
        
        // Handle text shared from other apps
        Intent intent = getIntent();
	    String action = intent.getAction();
	    String type = intent.getType();
	    video_need=null;
	    
	    try{
	    if (Intent.ACTION_SEND.equals(action) && type != null) 
	    {
		    if ("text/plain".equals(type)) 
		    {
		    	String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		    	Log.i("youtubea", sharedText);
               YouTubeVideo video=Remote.parse_video(sharedText);               
               
               // With a known address the video is sent on its own thread, so a slow or unreachable
               // device does not hold up this screen, which closes once it is sent; a failed send
               // keeps it in video_need and opens the remote screen. Without an address it is kept
               // and the remote screen opens below.
               if(Remote.current_ip!=null)
               {
            	 new Thread(new Runnable() {
            	    public void run() {
            	    	try{
            	    	Remote.sendAction(4, video.getPostData());
            	    	runOnUiThread(new Runnable() {
            	    		public void run() { finish(); }
            	    	});
            	    	}catch(Exception e)
            	    	{
            	    	runOnUiThread(new Runnable() {
            	    		public void run() {
            	    		Toast.makeText(YoutubeActivity.this, getResources().getString(R.string.cant_connect),
                	    		Toast.LENGTH_SHORT).show();
            	    		video_need=video;
            	    		show_remote();
            	    		}
            	    	});
            	    	}
            	    }
            	 }).start();
               }
               else
               {
            	   video_need=video;
               }
		    }
	    }
	   }catch(Exception e){}
        
		try{
			// Binds only in server mode or when the app is not configured as a remote;
			// BIND_AUTO_CREATE creates the service if it is not running.
			if (Config.getBoolean("IS_REMOTE", false)==false || Remote.server_started)
			{
				try{
				bindService(service_intent, mConnection, Context.BIND_AUTO_CREATE);
				}catch(Exception e){Log.w("youtube", "bindservice: "+e);}
			}

			// Server mode wins over remote mode when both flags are set.
			if(Remote.server_started)
			{
				start_service();
				startActivityForResult(player_intent,104);			
			}
			else if(Remote.remote_started)
			{
				show_remote();
			}				
		}catch(Exception e){}

		button_scan.setOnClickListener(new View.OnClickListener() 
		{			
			public void onClick(View view) 
			{	
				show_remote();				
			}
		});
		
		button_server.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// start_service only sets flags, so a tap while bound just reopens the player.
				if(!mBound)
				{
					start_service();				
				}
				startActivityForResult(player_intent,104);
			}
		});
		
		try{
		// Opens the remote screen for a shared video that was kept because no address was known.
		if(video_need!=null) show_remote();
		
		// Help opens only on the first launch outside server mode. The flag is saved even in
		// server mode, so in that case help is skipped for good.
		if(!Config.getBoolean("showed_help", false))
		{
			Config.setBoolean("showed_help", true);
			if(!Remote.server_started)
			{
				Intent help=new Intent(this, HelpActivity.class);
				startActivity(help);
			}
		}
		}catch(Exception e){}
    }
    
    
    public void onDestroy()
    {
    	try{
    	// Unbinds whenever the service is bound, whatever the server flag became after binding.
    	if(mBound) unbindService(mConnection);    	
    	}catch(Exception e){}
    	super.onDestroy();
    }
    
   
    
    /**
     * Marks server mode and stops scanning; it does not call startService itself.
     */
    public void start_service()
    {		
		 Remote.set_server_started(true);        
		 Remote.scanning=false;
    }
    
    /**
     * Sends message 1 to the bound service before unbinding and stopping it. The server flag is
     * cleared even when nothing was bound.
     */
    public void stop_service()
    {
    	 if(mBound)
    	 {
    		try{
    			Message msg = Message.obtain(null, 1);
    	         mService.send(msg);
    	         
    	         unbindService(mConnection);
    			stopService(service_intent);
    		}catch(Exception e){Log.w("youtube","stopservice: "+e);}
    		mBound = false;
    	}
         Remote.set_server_started(false);
    }
    
    /**
     * Records remote mode and clears server mode, so a later launch of this screen reopens the
     * remote screen.
     */
    public void show_remote()
    {
        startActivity(control_intent);
        
        
        Remote.set_remote_started(true);
        Remote.set_server_started(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data)
    {
    	// Only a successful return from the player started under 104 closes this screen.
    	if(requestCode==104 && resultCode==RESULT_OK)
    	{
    		Log.i("youtube", "closed main activity");
            finish();
    	}
    }	
}
