/*
 * Offers actions for one video in a dialog: sending it to the remote side through
 * RemoteService.send_action, subscribing to its channel, or adding it to an account playlist.
 * setVideo must run before show(), which reads the video to hide unusable buttons and then binds
 * each button. Calls to RemotePlaylist run on new threads, and their results come back through
 * handler to show toasts. ShowAddPlayList lists fixed menu entries plus playlists fetched in the
 * background, and its "new" entry leads to ShowCreatePlaylist, which creates a playlist and
 * inserts the video.
 */
package trinh.youremote.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import trinh.youremote.R;
import trinh.youremote.adapter.ListAdapter;
import trinh.youremote.content.Video;
import trinh.youremote.content.VideoPlaylist;
import trinh.youremote.io.Config;
import trinh.youremote.io.RemoteHander;
import trinh.youremote.io.RemotePlaylist;
import trinh.youremote.io.RemoteService;
import trinh.youremote.io.YoutubeCall;

public class DialogOpen {
	Video video;
	Dialog dialog;
	Context context;
	/**
	 * Created on the constructing thread, so posted toasts and list updates run there.
	 */
	Handler handler = new Handler();

	public DialogOpen(Context _context) {

		context = _context;
		// Built once here; show() looks its views up again and replaces every click listener on
		// each call.
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dialog_open);

	}

	public void setVideo(Video video) {

		this.video = video;

	}

	public void show() {

		ImageButton play_button = (ImageButton) dialog
				.findViewById(R.id.play_button);

		ImageButton add_button = (ImageButton) dialog
				.findViewById(R.id.add_button);

		Button button_playlocal = (Button) dialog
				.findViewById(R.id.button_play_local);
		Button button_addplaylist = (Button) dialog
				.findViewById(R.id.button_add_to_playlist);

		Button button_addinsert2queue = (Button) dialog
				.findViewById(R.id.button_insert_to_queues);

		Button button_subscribe = (Button) dialog
				.findViewById(R.id.button_subscribe);

		// With the default false the local-play button stays visible unless the flag is set.
		if (Config.getBoolean("playlocal_disabled", false)) {
			button_playlocal.setVisibility(View.GONE);
		}
		// Buttons that need the remote side are hidden while RemoteService reports no connection.
		if (!RemoteService.connected) {
			play_button.setVisibility(View.GONE);
			add_button.setVisibility(View.GONE);
			button_addinsert2queue.setVisibility(View.GONE);
		}
		// Subscribing needs a channel id, so a null or empty one hides the button.
		if (video.chanelId == null || video.chanelId.length() == 0) {
			button_subscribe.setVisibility(View.GONE);
		}

		// Each of these remote buttons dismisses first, then sends its action number with the
		// video's post data and no reply handler.
		play_button.setOnClickListener(v -> {
			dialog.dismiss();
			RemoteService.send_action(4,
					video.getPostData(), null);

		});
		add_button.setOnClickListener(v -> {
			dialog.dismiss();
			RemoteService.send_action(22, video.getPostData(), null);
		});

		button_playlocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			};
		});

		button_addplaylist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				ShowAddPlayList(video);
			};
		});
		button_subscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					dialog.dismiss();

					// Without authorization the click only closes the dialog.
					if (!YoutubeCall.authorized()) {

						return;

					}

					// The subscription call runs off the UI thread; only a true result posts the
					// confirmation toast to the handler's thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (RemotePlaylist.insertSubscribe(video.chanelId,
									video.chanelTitle,
									video.getchannelThumbnail())) {

								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(
												context,
												context.getString(R.string.addedtosubscribe),
												Toast.LENGTH_SHORT).show();
									};

								});

							}

						}
					}).start();

				} catch (Exception ex) {
					Log.e("youtubecontrol", ex.getMessage());
				}

			}
		});

		button_addinsert2queue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// Unlike the other remote buttons, this one passes a handler and inspects the
				// reply.
				RemoteService.send_action(38, video.getPostData(),
						new RemoteHander() {

							@Override
							public void onRemoteSuccess(JSONObject jo) {

								Log.e("youtube2", "" + jo);

								// A reply lacking the insert key is taken to mean the remote side
								// can't do this: the user sees an upgrade toast and action 27 is
								// sent with no data.
								if (!jo.has("insert")) {
									handler.post(new Runnable() {
										public void run() {
											Toast.makeText(context,
													"You need Upgrade new version",
													Toast.LENGTH_SHORT).show();
											RemoteService.send_action(
													27,
													null, null);
										};

									});

								}

							}

							@Override
							public void onRemoteFail() {
								Log.e("youtube2", "fff");

							}

							@Override
							public void onRemoteError(String errrormessage) {

							}
						});

			}
		});
		dialog.show();

	}

	/**
	 * Returns at once unless YoutubeCall is authorized. The list holds "new" first, "subscribe"
	 * only when the video has a channel id, and then the account playlists once the background
	 * fetch returns.
	 */
	public void ShowAddPlayList(Video video) {
		try {
			if (!YoutubeCall.authorized()) {

				return;

			}
			// This local dialog shadows the field; the item click below dismisses this one.
			Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(R.layout.popup_addplaylist);
			final ListAdapter listAdapter = new ListAdapter(context,
					R.layout.popup_addplaylist);

			ListView listview_playlist = (ListView) dialog
					.findViewById(R.id.listview_addplaylist);

			listview_playlist.setAdapter(listAdapter);
			listview_playlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long arg3) {
					final VideoPlaylist item = listAdapter
							.get(position);
					try {
						// "new", "subscribe" and "playing" are local menu entries; any other id is a user playlist
						switch (item.id) {
						case "new":

							// The same video goes to the create dialog, which adds it after
							// creating the playlist.
							ShowCreatePlaylist(video);

							break;
						case "subscribe":
							try {

								new Thread(new Runnable() {
									@Override
									public void run() {
										if (RemotePlaylist.insertSubscribe(
												video.chanelId,
												video.chanelTitle,
												video.getchannelThumbnail())) {

											handler.post(new Runnable() {
												public void run() {
													Toast.makeText(
															context,
															context.getString(R.string.addedtosubscribe),
															Toast.LENGTH_SHORT)
															.show();
												};

											});

										}

									}
								}).start();

							} catch (Exception ex) {
								Log.e("youtubecontrol", ex.getMessage());
							}
							break;
						case "playing":
							// Sends action 22 with the video's post data, as add_button does.
							RemoteService.send_action(22, video.getPostData(), null);
							break;
						default:

							// Any other id is an account playlist id; the insert runs off the UI
							// thread and toasts only on success.
							new Thread(new Runnable() {
								@Override
								public void run() {
									if (RemotePlaylist.insertPlaylistItem(
											item.id, video)) {

										handler.post(new Runnable() {
											public void run() {
												Toast.makeText(
														context,
														context.getString(R.string.addedtoplaylist),
														Toast.LENGTH_SHORT)
														.show();
											};

										});
									}

								}
							}).start();
							break;

						}

					} catch (Exception e) {

					}
					// Outside the try, so the dialog closes whichever branch ran, even after an
					// exception.
					dialog.dismiss();

				}
			});
			// Fixed entries are added synchronously so they precede the fetched playlists.
			VideoPlaylist new_playlist = new VideoPlaylist();
			new_playlist.setId("new");
			new_playlist.setTitle(context.getString(R.string.addnewplaylist));

			new_playlist.setIcon(R.drawable.addlist);
			listAdapter.addItem(new_playlist);

			if (video.chanelId != null && video.chanelId.length() > 0) {
				VideoPlaylist subscribe_item = new VideoPlaylist();
				subscribe_item.setId("subscribe");
				subscribe_item.setTitle(context.getString(R.string.subscribe));

				subscribe_item.setIcon(R.drawable.addplaying);
				listAdapter.addItem(subscribe_item);
			}

			// The fetch runs on its own thread, but parsing and adapter changes are posted to the
			// handler's thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final JSONArray playlists = RemotePlaylist.playList();

						handler.post(new Runnable() {
							public void run() {
								// A null result leaves only the fixed entries.
								if (playlists != null) {

									for (int i = 0; i < playlists.length(); i++) {
										// A bad entry is skipped alone: with three playlists where
										// the second lacks a title, the first and third are added.
										try {
											JSONObject jo = playlists
													.getJSONObject(i);

											VideoPlaylist playlist = new VideoPlaylist();
											playlist.setId(jo.getString("id"));
											playlist.setTitle(jo
													.getString("title"));
											playlist.setIcon(R.drawable.playlist);
											listAdapter.addItem(playlist);
										} catch (Exception ex) {

										}

									}
									listAdapter.notifyDataSetChanged();
								}

							};

						});

					} catch (Exception ex) {

					}

				}
			}).start();

			// Refreshes for the fixed entries; fetched ones trigger their own refresh later.
			listAdapter.notifyDataSetChanged();
			dialog.show();
		} catch (Exception ex) {
			Log.e("youtubev", ex.getMessage());
		}
	}

	/**
	 * Asks for a title and privacy flag, creates the playlist off the UI thread, then inserts the
	 * video into it.
	 */
	public void ShowCreatePlaylist(Video video) {
		try {
			Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.popup_createplaylist);

			Button button_ok = (Button) dialog.findViewById(R.id.button_ok);
			Button button_cancel = (Button) dialog
					.findViewById(R.id.button_cancel);

			CheckBox checkbox_private = (CheckBox) dialog
					.findViewById(R.id.checkbox_private);

			final EditText editText_title = (EditText) dialog
					.findViewById(R.id.editText_title);

			editText_title.setFocusable(true);
			editText_title.requestFocus();

			button_ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final String title = editText_title.getText().toString();
					// Titles of one character or none are ignored and the dialog stays open: "A"
					// does nothing, "AB" proceeds.
					if (title.length() > 1) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									String playlist_id = RemotePlaylist
											.createPlaylist(title,
													checkbox_private
															.isChecked());
									// An empty id means no playlist was created, and the && then
									// skips the insert.
									if (playlist_id.length() > 0
											&& RemotePlaylist.insertPlaylistItem(
													playlist_id, video)) {
										handler.post(new Runnable() {
											public void run() {
												Toast.makeText(
														context,
														context.getString(R.string.addedtoplaylist),
														Toast.LENGTH_SHORT)
														.show();

											};

										});
									}
								} catch (Exception ex) {
									Log.e("youtubecontrol", ex.getMessage());
								}
							}
						}).start();

						// Closes right away without waiting for the create call.
						dialog.dismiss();
					}

				};
			});
			editText_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						Log.i("youtube", "on focus seach");
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Gaining focus forces the soft keyboard open.
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					} else {
						InputMethodManager imm;
						imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);

					}
				}
			});

			// Cancel only closes; nothing is sent.
			button_cancel.setOnClickListener((v) -> dialog.dismiss());

			dialog.show();
		} catch (Exception ex) {
			Log.e("youtubev", ex.getMessage());
		}
	}
}
