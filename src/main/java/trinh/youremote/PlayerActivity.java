/*
 * Runs a full-screen player that takes numbered commands from ServerService and plays either a web
 * player page in a WebView or a local image, video or audio file. On creation it binds to the
 * service and registers mMessenger, so that commands reach IncomingHandler. Web commands are
 * passed to the page as android_action(...) JavaScript calls through sendWebdata. The page answers
 * through YoutubeWebInterface: ready, stopped and status, where status is sent on to the remote as
 * code 23. Playback order comes from PlaylistStatic, and when the list runs out findVideoRelease
 * adds a related video on a background thread. Static fields publish the running instance and the
 * playback state to other classes.
 */
package trinh.youremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.content.Video;
import trinh.youremote.io.ImageDownloaderTask;
import trinh.youremote.io.Remote;
import trinh.youremote.io.RemoteService;
import trinh.youremote.io.YoutubeCall;

public class PlayerActivity extends Activity {
	public static final String TAG = "youtubeplayer";
	private YoutubeCall youtube;
	static public boolean playing = false;
	/**
	 * Both values are overwritten from every status report of the web page and sent back to the
	 * remote.
	 */
	static public long duration=0,current_duration=0;
	static public boolean send_played = false;
	static public String last_error ="";
	static public AudioManager audioManager;
	static public PlayerActivity playerActivity;
	/**
	 * Ids already picked by findVideoRelease, so that later searches prefer videos not chosen
	 * before.
	 */
	List<String> release_list = new ArrayList<String>();
	static public boolean auto_running = false;

	boolean mBound = false;
	Messenger mService = null;
	/**
	 * Given to the service as replyTo on registration; the service's commands then arrive in
	 * IncomingHandler on the main thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	public long last_sendtime = 0;
	/**
	 * Records which player is active: 0 web page, 1 image, 2 audio, 3 video.
	 */
	static public int playinglocal = 0;

	/**
	 * Layout id of the view now shown; setCurrentView skips setContentView when asked for the same
	 * id again.
	 */
	int current_view = 0;
	View view_youtube;
	WebView webView;
	View view_webplay;
	boolean needuse_web = true;

	View view_localplay_image;
	View view_localplay_video;
	View view_localplay_audio;
	VideoView media_video;
	ImageView media_image;
	MediaPlayer media_audio;
	Intent service_intent;
	String last_video_url;
	/**
	 * Set by the completion listeners of the local players, cleared when a new item starts, and
	 * reported as "stoped" in status updates.
	 */
	static public boolean stopped_play_media = false;
	/**
	 * Created while the activity is built on the main thread, so posted runnables run on the UI
	 * thread.
	 */
	Handler hander = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Activity player onCreate++++++++++++++++");
		playerActivity = this;
		// The activity is installed as the inflater factory before super.onCreate and before any
		// layout is inflated, because a LayoutInflater accepts a factory only once.
		this.getLayoutInflater().setFactory(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			// Each window call may throw, for example when there is no action bar; the catch lets
			// the activity start anyway.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			getActionBar().hide();
		} catch (Exception e) {}

		service_intent = new Intent(this, ServerService.class);
		bindService(service_intent, mConnection, Context.BIND_AUTO_CREATE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		try {
			// WebInit inflates view_webplay and calls startWebPlayer, which already shows the web
			// layout. When that succeeds, the next call finds current_view equal and returns.
			this.WebInit();
		} catch (Exception e) {}
		this.setCurrentView(R.layout.player_web);
		// These flags tell the remote-side code that the player is up, so its scanning and hello
		// loop stop.
		Remote.set_server_started(true);
		RemoteService.scanning = false;
		RemoteService.break_hello = true;
		RemoteService.need_exist_activity = true;
		if (!Remote.loaded_config) {
			try {
				Remote.getConfig();
			} catch (Exception e) {}
		}
	}
	public void LocalPlayInit() {
		// Lazy and one-time: the three local views and both players are built on the first local
		// play request, and later calls return here.
		if (view_localplay_image != null) return;
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view_localplay_image = inflater.inflate(R.layout.player_local_image, null);
		view_localplay_video = inflater.inflate(R.layout.player_local_video, null);
		view_localplay_audio = inflater.inflate(R.layout.player_local_audio, null);

		media_image = (ImageView) view_localplay_image.findViewById(R.id.imageview);
		media_video = (VideoView) view_localplay_video.findViewById(R.id.videoView);

		MediaController mediaController = new MediaController(this);
		// The controller is anchored to the VideoView and drives it, which gives on-screen play,
		// pause and seek controls.
		mediaController.setAnchorView(media_video);
		mediaController.setMediaPlayer(media_video);
		media_video.setMediaController(mediaController);

		media_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				stopped_play_media = true;
			}
		
		});
		media_video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				try {
					if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
						// restart playback of the last url after the media server died; an unknown
						// error (a video that cannot be decoded) is only reported, as a restart
						// would fail the same way
						media_video.setVideoPath(last_video_url);
						media_video.start();
					} else if (what == 261 || extra == 0xffffffe0) {
						ServerService.sendToRemote_Error(6, "playlocalvideo: what:" + what + "|extra:" + extra);
					}
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("what", "" + what);
					data.put("extra", "" + extra);
					ServerService.sendToRemote(6, data);
				} catch (Exception e) {
				}
				// Returning true marks the error as handled, so VideoView does not show its own
				// error dialog or call the completion listener.
				return true;
			}
		});
		media_audio = new MediaPlayer();
		media_audio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				stopped_play_media = true;
			}

		});

		// Audio errors are only reported to the remote; no restart is attempted.
		media_audio.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				try {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("what", "" + what);
					data.put("extra", "" + extra);
					ServerService.sendToRemote(6, data);
				} catch (Exception e) {
				}
				return true;
			}
		});
	}
	public void WebInit() {
		try {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view_webplay = inflater.inflate(R.layout.player_web, null);
			webView = (WebView) view_webplay.findViewById(R.id.webview);
			webView.getSettings().setJavaScriptEnabled(true);
			// Lets the page start playback from script without a touch, which remote-driven
			// playback needs.
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

			this.startWebPlayer();
		} catch (Exception e) {
			Log.e(TAG, "error: web: " + e.getMessage());
		}
	}
	public void startWebPlayer() {
		try {
			needuse_web = true;
			this.setCurrentView(R.layout.player_web);
			// A plain WebViewClient keeps page navigation inside this WebView instead of handing
			// links to a browser.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl("https://tv.player.example?android=1");
			// The page reaches the Java side under the name YoutubeWebInterface.
			webView.addJavascriptInterface(new YoutubeWebInterface(), "YoutubeWebInterface");
		} catch (Exception e) {
			Log.e(TAG, "error: web: " + e.getMessage());
		}
	}
	public void sendWebdata(final int action, final String json) {
		// Posted to the UI thread because evaluateJavascript must run there, while callers include
		// binder and JavaScript bridge threads. For example, action 7 with json "{progress:40}"
		// builds "android_action('7',{progress:40});", and an empty json gives
		// "android_action('5');".
		hander.post(new Runnable() {
			public void run() {
				String javascript_func = "android_action('" + action + "'";
				if (json.length() > 0)
					javascript_func = javascript_func + "," + json;
				javascript_func = javascript_func + ");";
				PlayerActivity.this.webView.evaluateJavascript(javascript_func, null);
				Log.i("youtubejavascript", javascript_func);
			}
		});
	}
	public void setCurrentView(int viewid) {
		if (needuse_web && viewid == R.layout.player_web) {
			viewid = R.layout.player_web;
		}
		// Re-setting the same content view would detach and reattach it, so repeated requests for
		// the current view do nothing.
		if (viewid == current_view) return ;
		Log.i("playeractive", "view:" + viewid);
		switch (viewid) {
		case R.layout.player_local_audio:
			this.setContentView(view_localplay_audio);
			break;
		case R.layout.player_local_image:
			this.setContentView(view_localplay_image);
			break;
		case R.layout.player_local_video:
			this.setContentView(view_localplay_video);
			break;
		case R.layout.player_web:
			this.setContentView(view_webplay);
			// Showing the web view means no local media is active any more.
			playinglocal = 0;
			break;
		default:
			// Any other id is inflated fresh as a layout resource.
			this.setContentView(viewid);
		}
		current_view = viewid;
	}
	@Override
	protected void onDestroy() {
		playerActivity = null;
		PlayerActivity.auto_running = false;
		if (mBound) {
			try {
				// unregister this client from the service
				Message msg = Message.obtain(null, 3);
				mService.send(msg);
			} catch (Exception e) {}
			unbindService(mConnection);
			Log.i(TAG, "player:::unbind service in onStop");
			mBound = false;
		} else
			Log.i(TAG, "player:::no unbind in onStop");
		try {
			// media_audio is null if no local play ever ran; the exception that follows is caught
			// and ignored.
			media_audio.pause();
			media_audio.release();
			media_audio = null;
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	public void PlayCurrentVideo() {
		try {

			this.setCurrentView(R.layout.player_web);
			Video currentVideo = PlaylistStatic.getCurrent();
			Log.i(TAG, " play video: " + currentVideo.toString());
			// A playlist entry without a video is skipped, so the page is not given an empty item.
			if (!currentVideo.hasVideo()) {
				Log.e("youtubejavascript", "not have video");
				return;
			}
			playinglocal = 0;
			stopped_play_media = false;
			// Action 4 hands the whole current video as JSON to the page, which then plays it.
			sendWebdata(4, currentVideo.getJson().toString());
		} catch (Exception e) {
			Log.e("youtubejavascript", e.toString());
		}
	}
	public void playImage(final String url) {
		playinglocal = 1;
		try {
			PlayerActivity.this.LocalPlayInit();
			stopped_play_media = false;
			// Pausing the other local player first keeps only one local source playing.
			media_video.pause();
		} catch (Exception e) {}
		try {
			Log.i("player url1", url);
			this.setCurrentView(R.layout.player_local_image);
			new ImageDownloaderTask(media_image, new ImageDownloaderTask.OnInitializedListener() {
				@Override
				public void onInitializationSuccess(ImageView image,
						Bitmap bitmap) {
					// Once the bitmap has loaded, the remote is told (code 44, with the url), on a
					// separate thread so the UI thread does not wait.
					new Thread(
						new Runnable() {
							public void run() {
								HashMap<String, String> data = new HashMap<String, String>();
								data.put("url", url);
								ServerService.sendToRemote(44, data);
							}
						}
						).start();
				}

			}).execute(url);
		} catch (Exception e) {
			Log.e("player", e.getMessage());
		}
	}
	public void playVideo(final String url) {
		playinglocal = 3;
		try {
			PlayerActivity.this.LocalPlayInit();
			stopped_play_media = false;
			media_audio.pause();
		} catch (Exception e) {}
		try {
			this.setCurrentView(R.layout.player_local_video);
			// An empty url keeps the previous source, so the call simply resumes it.
			// last_video_url is kept for the restart in the error listener.
			if (url.length() > 0) {
				last_video_url = url;
				media_video.setVideoPath(url);
			}
			media_video.requestFocus();
			media_video.start();
		} catch (Exception e) {
			Log.e("player", e.getMessage());
		}
		Log.i(TAG, "url:" + url);
	}
	public void playAudio(final String url) {
		playinglocal = 2;
		try {
			PlayerActivity.this.LocalPlayInit();
			stopped_play_media = false;
			media_video.pause();
		} catch (Exception e) {}
		try {
			this.setCurrentView(R.layout.player_local_audio);
			if (url.length() > 0) {
				last_video_url = url;
				// reset returns the MediaPlayer to its idle state, which setDataSource requires
				// once the player has been used.
				media_audio.reset();
				media_audio.setDataSource(url);
				Log.i(TAG, "playaudio: " + url);
			}
			media_audio.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepare is synchronous; start is valid only after it completes.
			media_audio.prepare();
			media_audio.start();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	public void seekLocalVideo(int percent) {
		try {
			if (media_video == null) return ;
			int duration = media_video.getDuration();
			if (duration <= 0 || percent < 0) return;
			// The value acts in thousandths of the length: a 200000 ms video with 250 gives 200 *
			// 250 = 50000 ms. Any value that lands past the end, such as 1200 here, is ignored.
			int newpos = (duration / 1000) * percent;
			if (newpos < 0 || newpos > duration)
				return;
			media_video.seekTo(newpos);
		} catch (Exception e) {}
	}
	public void seekLocalAudio(int percent) {
		try {
			if (media_audio == null) return ;
			int duration = media_audio.getDuration();
			if (duration <= 0 || percent < 0) return;
			// Same scaling as seekLocalVideo: a 90000 ms track with 500 seeks to 90 * 500 = 45000
			// ms.
			int newpos = (duration / 1000) * percent;
			if (newpos < 0 || newpos > duration)
				return;
			media_audio.seekTo(newpos);
		} catch (Exception e) {}
	}
	public void seekVolumn(int percent) {
		try {
			AudioManager audio = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			int vlmax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Scales a 0–100 value onto the stream's range with integer division. With a maximum
			// of 15 and 50, the result is 750 / 100 = 7. The flag 0 changes the volume without
			// showing a volume panel.
			int setto = vlmax * percent / 100;
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, setto, 0);
			int now = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			Log.i(TAG, "vlmax: " + vlmax + " " + "seek: " + percent + " to: " + setto);
		} catch (Exception e) {
			Log.e(TAG, "sound: " + e.getMessage());
		}

	}


	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mBound = true;
			mService = new Messenger(service);
			try {
				// register this client with the service
				Message msg = Message.obtain(null, 2);
				msg.replyTo = mMessenger;
				mService.send(msg);
				Toast.makeText(getBaseContext(), "connected to service", Toast.LENGTH_SHORT).show();
				Log.i(TAG, "player: connected to service");
			} catch (RemoteException e) {
				Toast.makeText(getBaseContext(), "Can't connect to service", Toast.LENGTH_SHORT).show();
				Log.i(TAG, "player: Can't connect to youtube");
				// A failed registration is reported to the remote as error 2.
				ServerService.sendToRemote_Error(2, e.getMessage());
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
			mService = null;
			Toast.makeText(getBaseContext(), "Disconnected to service", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "player: disconnected to service");
			// The player cannot receive commands without the service, so it finishes.
			PlayerActivity.this.setResult(Activity.RESULT_OK, null);
			PlayerActivity.this.finish();
		}

	};
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Every command sends its arguments as a Bundle in obj. Commands that carry none never
			// read data, and a missing bundle elsewhere throws into the outer catch.
			Bundle data = (Bundle) msg.obj;
			try {
				switch (msg.what) {
				case 4: { // play video
					// Fields are copied one by one, and a failure leaves the rest unset. The
					// partly filled video is still inserted and played.
					Video v = new Video();
					try {
						v.setVideoId(data.getString("videoid"));
						v.setType(data.getString("videotype"));
						v.setTitle(data.getString("title"));
						v.setThumbnail(data.getString("thumbnail"));
						v.setDuration(data.getString("duration"));
					} catch (Exception e) {
						Log.i(TAG, "handleMessage:PLAYER_VIDEO: " + e.getMessage());
					}
					PlaylistStatic.insert(v, true);
					PlayCurrentVideo();
					Toast.makeText(getBaseContext(), " " + v.title, Toast.LENGTH_SHORT).show();
					break;
				}
				case 5: // home
					PlayerActivity.this.setCurrentView(R.layout.player_web);
					sendWebdata(5, "");
					break;
				case 20: // previous
					// Switches back to the web view first, so stepping the playlist after local
					// media shows the page.
					PlayerActivity.this.setCurrentView(R.layout.player_web);
					if (PlaylistStatic.hasPrev()) {
						PlaylistStatic.prev();
						PlayCurrentVideo();
					}
					break;
				case 6: // pause
					sendWebdata(6, "");
					Log.i("youtube", "pause");
					break;
				case 9: // play
					// Restarts the current playlist item before action 9 is sent to the page.
					PlayCurrentVideo();
					sendWebdata(9, "");
					break;
				case 21: // next
					PlayerActivity.this.setCurrentView(R.layout.player_web);
					if (PlaylistStatic.hasNext()) {
						PlaylistStatic.next();
						PlayCurrentVideo();
					}
					break;
				case 8: // close
					PlayerActivity.this.setResult(Activity.RESULT_OK, null);
					PlayerActivity.this.finish();
					break;
				case 12: // volume
					seekVolumn(data.getInt("progress", 0));
					break;
				case 7: // seek
					// Progress is sent as a JavaScript object literal, so it is inserted unquoted
					// into the call.
					sendWebdata(7, "{progress:" + data.getInt("progress", 0) + "}");
					break;
				case 40: // local image
					playImage(data.getString("url"));
					break;
				case 42: // local video
					playVideo(data.getString("url"));
					break;
				case 43: // local audio
					playAudio(data.getString("url"));
					break;
				case 34:
					// Codes 32–37 drive the local players directly. Before LocalPlayInit runs,
					// these players are null and the outer catch absorbs the failure.
					media_video.start();
					break;
				case 32:
					media_video.pause();
					break;
				case 35:
					media_audio.start();
					break;
				case 36:
					media_audio.pause();
					break;
				case 33:
					seekLocalVideo(data.getInt("progress", 0));
					break;
				case 37:
					seekLocalAudio(data.getInt("progress", 0));
					break;
				case 29: // play video id
					sendWebdata(29, "{videoid:'" + data.getString("videoid") + "'}");
					break;

				case 22: { // show youtube
					Video v = new Video();
					try {
						v.setVideoId(data.getString("videoid"));
						v.setType(data.getString("videotype"));
						v.setTitle(data.getString("title"));
						v.setThumbnail(data.getString("thumbnail"));
						v.setDuration(data.getString("duration"));
					} catch (Exception e) {
						Log.i(TAG, "handleMessage:PLAYER_VIDEO: " + e.getMessage());
					}
					// Built like case 4 but only passed to the page as action 22; the playlist is
					// left unchanged.
					sendWebdata(22, v.getJson().toString());
				}
				break;
				case 31: // rate player
					try {
						// Opens the store page through the market: scheme, and falls back to the
						// web store address when no app handles that scheme.
						Intent browse = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.google.android.youtube"));
						PlayerActivity.this.startActivity(browse);
					} catch (ActivityNotFoundException anfe) {
						Intent browse = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube"));
						PlayerActivity.this.startActivity(browse);
					}
					break;
				case 27: // rate app
					String app = PlayerActivity.this.getPackageName();
					try {
						Intent browse = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + app));
						PlayerActivity.this.startActivity(browse);
					} catch (ActivityNotFoundException anfe) {
						Intent browse = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=" + app));
						PlayerActivity.this.startActivity(browse);
					}
					break;
				default:super.handleMessage(msg);
				}
			} catch (Exception e) {
				Log.i(TAG, "handleMessage: " + e.getMessage());
			}
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the player instead of moving through any web page history.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult : " + requestCode + "|" + resultCode);
		if (requestCode == 104) {
			try {
				// For request 104, waits two seconds, then either advances the playlist or looks
				// for a related video when at the end.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						try {
							if (PlaylistStatic.hasNext()) {
								PlaylistStatic.next();
								PlayCurrentVideo();
							} else {
								Video vd = PlaylistStatic.getCurrent();
								findVideoRelease(vd.videoId);
							}
						} catch (Exception e) {
						}
					}
				}, 2000);
			} catch (Exception e) {
			}
		}
	}
	class YoutubeWebInterface {
		@JavascriptInterface
		public void ready () {
			try {
				// Bridge methods are called on a WebView background thread, so the work is posted
				// to the UI thread. Action 5 is the same home command that case 5 sends.
				hander.post(new Runnable() {
					public void run () {
						sendWebdata(5, "");
					}
				});
			} catch (Exception e) {}
		}
		@JavascriptInterface
		public void stopped () {
			try {
				hander.post(new Runnable() {
					public void run () {
						try {
							if (PlaylistStatic.hasNext()) {
								PlaylistStatic.next();
								PlayCurrentVideo();
							}
							else if (PlaylistStatic.auto_play) {
								Video vd = PlaylistStatic.getCurrent();
								findVideoRelease(vd.videoId);
							}
						} catch (Exception e) {}
					}
				});
			} catch (Exception e) {}
		}
		@JavascriptInterface
		public void status (String json) {
			try {
				JSONObject jobj = new JSONObject(json);
				Log.d("youtubejavascript_rev", jobj.toString());
				HashMap<String, String> status	= new HashMap<String, String>();
				String current = jobj.getString("current");
				// Reports without a current id are dropped before any state changes.
				if (current.equals("")) return;
				Video video = PlaylistStatic.getCurrent();
				// When the page plays an id other than the playlist's current one, the playlist
				// position is moved to that id, so that prev and next follow the page.
				if (!video.videoId.equals(current)) {
					int pos = PlaylistStatic.getVideoPosition(current);
					PlaylistStatic.setCurrent(pos);
					Log.d("youtubejavascript_rev", "Updated current video id");
				}

				duration = jobj.getInt("duration");
				current_duration = jobj.getInt("duration_current");

				status.put("duration", "" + duration);
				status.put("duration_current", "" + current_duration);
				status.put("current", "" + current);
				status.put("stoped", stopped_play_media ? "1": "0");
				// Forwards length, position, id and the local stop flag to the remote as code 23.
				ServerService.sendToRemote(23, status);

			} catch (Throwable e) {
				Log.e("youtubejavascript_rev", "callback json");
			}
		}
	}
	public void getVideoDuration(final Video video) {
	}
	public void findVideoRelease(final String videoID) {
		try {
			// The YoutubeCall client is created on first use and reused afterwards; the search
			// itself runs on a new thread.
			if (this.youtube == null) this.youtube = new YoutubeCall();
			new Thread (new Runnable() {
				public void run () {
					try {
						Log.i("youtubejavascript", "searching release video");
						// Tries the related-video search up to three times and sets
						// YoutubeCall.web_release before the last try. If all three return null,
						// videos.size() throws into the outer catch.
						List<Video> videos = youtube.search(videoID, "relatedToVideoId", null, false);
						if (videos == null) {
							videos = youtube.search(videoID, "relatedToVideoId", null, false);
							if (videos == null) {
								YoutubeCall.web_release = true;
								videos = youtube.search(videoID, "relatedToVideoId", null, false);

							}
						}
						// pick the first related video not yet in the playlist; the last one is taken as a fallback
						for (int i=0; i<videos.size(); i++) {
							Video video = videos.get(i);
							try {
								int pos = PlaylistStatic.getVideoPosition(video.getId());
								// Beyond not being in the playlist, a candidate needs a nonzero
								// length and an id absent from release_list, though the last
								// result skips both checks. With three results where the first is
								// in the playlist and the second has length 0, the third is
								// chosen.
								if (pos == -1 &&
									(video.getNumDuration() != 0 || i == videos.size() -1) &&
									(!release_list.contains(video.getId()) || i == videos.size()-1)) {
									try {
										release_list.add(video.getId());
									} catch (Exception e) {}
									// The chosen video is added to the playlist and played at
									// once; release_list remembers it for later searches.
									PlaylistStatic.add(video, true);
									PlayCurrentVideo();
									break;
								}
							} catch (Exception err) {}
						}
					} catch(Exception err) {
						Log.e(TAG, "findVideoRelease:" + err.getMessage());
					}
				}
			}).start();
		} catch (Exception err) {
			Log.e(TAG, "findVideoRelease:" + err.getMessage());
		}
	}
}
