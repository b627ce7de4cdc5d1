/*
 * Shows a signed-in user's YouTube account in a pager tab: a list of their playlists, plus a
 * second view that lists the videos of one playlist or of their uploads, liked or favorites list.
 * onCreate inflates every view once and wires all the listeners, and onCreateView only chooses
 * between the account view and the login view. Each YoutubeCall request runs on a new thread and
 * posts its result to handler_load, so the adapters are changed on the UI thread. Opening a list
 * sets current_playlist_id and load_type. show_window_playlist_videos then loads one page,
 * loadvideoTime adds durations and counts to it, and scrolling to the end loads the next page.
 */
package trinh.youremote.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import trinh.youremote.R;
import trinh.youremote.adapter.PlaylistAdapter;
import trinh.youremote.adapter.VideoListAdapter;
import trinh.youremote.content.VideoPlaylist;
import trinh.youremote.content.YouTubeVideo;
import trinh.youremote.io.Remote;
import trinh.youremote.io.YoutubeCall;

public class AccountFragment extends Fragment {
	public static final String TAG = "AccountFragment";
	public static final String ARG_PAGE = "ARG_PAGE";
	private TextView playlist_title;
	private int mPage;
	Handler handler_load;
	private PlaylistAdapter playlistAdapter;
	private ListView listView;

	private View account_view;
	private View login_view;
	private View playlist_view;
	private ListView listview_videos;
	VideoListAdapter videoadapter;

	private SignInButton button_signin;

	private YoutubeCall youtube;

	private String current_playlist_id = "";

	/**
	 * Guards show_window_playlist_videos so that only one page load runs at a time. It is set on
	 * the UI thread and cleared on the worker thread, which is why it is volatile.
	 */
	private volatile boolean flag_loading = false;

	public static final int LOADTYPE_UPLOAD = 1;
	public static final int LOADTYPE_LIKED = 2;
	public static final int LOADTYPE_FAVORITE = 3;
	public static final int LOADTYPE_WATCHLATER = 4;
	public static final int LOADTYPE_HISTORY = 5;
	/**
	 * Holds the type of the last list opened, with 0 meaning a playlist picked by id. Scroll
	 * paging reuses it, and the delete action checks it.
	 */
	private int load_type = 0;
	/**
	 * Static, so newInstance replaces it for every instance. Each instance then reports to the
	 * listener given most recently.
	 */
	private static Remote.OnVControlListener itemListener;

	public static AccountFragment fragment;

	/**
	 * Stores the page number in the arguments bundle, which onCreate reads back. Creating the
	 * fragment any other way leaves getArguments() null, and onCreate then throws.
	 */
	public static AccountFragment newInstance(int page, Remote.OnVControlListener itemListener) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		fragment = new AccountFragment();
		fragment.setArguments(args);
		AccountFragment.itemListener = itemListener;
		return fragment;
	}

	/**
	 * Passes the playlist-items view to the listener to show it, or null to go back. Any
	 * exception, including one from a null listener, is swallowed.
	 */
	public void showPlayList(boolean show) {
		try {
			if (show)
				itemListener.setCurrentView(playlist_view);
			else
				itemListener.setCurrentView(null);
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPage = getArguments().getInt(ARG_PAGE);

		// Created in onCreate on the main thread, so runnables posted to it from the worker
		// threads run on the UI thread.
		handler_load = new Handler();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.account_header, null);
		// footer
		View footer_videolist = inflater.inflate(R.layout.footer_videolist, null);

		account_view = inflater.inflate(R.layout.fragment_account, null);
		login_view = inflater.inflate(R.layout.login, null);

		playlist_view = inflater.inflate(R.layout.playlistitems, null);

		button_signin = (SignInButton) login_view.findViewById(R.id.button_signin);
		button_signin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemListener != null)
					itemListener.onClickSignin();
			}
		});
		// When YoutubeCall.usenewkey is set, the sign-in button is hidden, so the login view
		// offers no way to start sign-in.
		if (YoutubeCall.usenewkey)
			button_signin.setVisibility(View.GONE);

		youtube = new YoutubeCall();
		youtube.setLimit(50L);
		playlistAdapter = new PlaylistAdapter(getActivity(), R.layout.fragment_account, new ArrayList<VideoPlaylist>());

		listView = (ListView) account_view.findViewById(R.id.playlist);
		listView.addHeaderView(header);
		playlistAdapter.setFooterView(footer_videolist, listView);
		listView.setAdapter(playlistAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Position 0 is the header view added above, so row n maps to adapter item n -
					// 1. A click on the header itself throws, and that exception is swallowed.
					VideoPlaylist playlist = playlistAdapter.get(position - 1);
					if (playlist != null && playlist.id.length() != 0) {
						// show play list items
						current_playlist_id = playlist.id;
						playlist_title.setText(playlist.title);
						showPlayList(true);
						// Type 0 skips the channel lookup in show_window_playlist_videos and loads
						// the current_playlist_id set just above.
						show_window_playlist_videos(false, 0);
					}
				} catch (Exception e) {
				}

			}
		});

		playlistAdapter.setOnClickAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final int position = v.getId();
					final VideoPlaylist playlist = playlistAdapter.get(position);
					if (playlist == null || !playlist.has())
						return;
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					String[] actions = { getResources().getString(R.string.delete) };
					builder.setItems(actions, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								try {
									// The deletion request runs off the UI thread, and only the
									// boolean result is handed back through handler_load.
									new Thread(new Runnable() {
										@Override
										public void run() {
											final boolean deleted = youtube.deletePlaylist(playlist.id);
											handler_load.post(new Runnable() {
												@Override
												public void run() {
													// The request may finish after the fragment has been
													// detached, and getContext() and getResources() need
													// an attached fragment. In that case the result is
													// dropped.
													if (!isAdded())
														return;
													if (deleted) {
														Toast.makeText(getContext(),
																getResources()
																		.getString(R.string.deleted_success),
																Toast.LENGTH_SHORT).show();
														// This removes the deleted playlist's row, wherever it
														// is now.
														playlistAdapter.remove(playlistAdapter.items.indexOf(playlist));
														playlistAdapter.notifyDataSetChanged();
													} else {
														Toast.makeText(getContext(), getResources().getString(
																R.string.error_please_try_again), Toast.LENGTH_SHORT)
																.show();
													}
												}
											});
										}
									}).start();
								} catch (Exception e) {
								}
								break;
							}
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} catch (Exception e) {
				}
			}
		});

		ImageButton button_back = (ImageButton) playlist_view.findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPlayList(false);
			}
		});

		playlist_title = (TextView) playlist_view.findViewById(R.id.title);

		// play all
		ImageButton button_playall = (ImageButton) playlist_view.findViewById(R.id.button_playall);
		button_playall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the loaded videos as the string form of the adapter's item list under the
				// "videos" key. After one second it closes this view and opens the listener's
				// playlist window. It sends action 5 only when Remote.sending is false.
				if (itemListener != null && videoadapter.hasVideos()) {
					HashMap<String, String> postdata = new HashMap<String, String>();
					try {
						postdata.put("videos", videoadapter.getItems().toString());
					} catch (Exception ex) {
					}
					itemListener.send_action(Remote.ADD_PLAYLIST, postdata, null);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showPlayList(false);
							itemListener.ShowPlaylistWindow();
							if(!Remote.sending) {
								itemListener.send_action(5, null, null);
							}
						}
					}, 1000L);
				}
			}
		});

		Button button_my_videos = (Button) account_view.findViewById(R.id.button_my_videos);
		button_my_videos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPlayList(true);
				playlist_title.setText(getResources().getString(R.string.my_videos));
				show_window_playlist_videos(false, LOADTYPE_UPLOAD);
			}
		});

		Button button_logout = (Button) account_view.findViewById(R.id.button_logout);
		button_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemListener.onClickSignOut();
			}
		});

		Button button_my_likes = (Button) account_view.findViewById(R.id.button_my_likes);
		button_my_likes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPlayList(true);
				playlist_title.setText(getResources().getString(R.string.liked));
				show_window_playlist_videos(false, LOADTYPE_LIKED);
			}
		});

		Button button_favorite = (Button) account_view.findViewById(R.id.button_favorite);
		button_favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPlayList(true);
				playlist_title.setText(getResources().getString(R.string.favorite));
				show_window_playlist_videos(false, LOADTYPE_FAVORITE);
			}
		});

		// The footer view passed to the playlist adapter above is also given to this adapter.
		videoadapter = new VideoListAdapter(getActivity(), R.layout.playlistitems);
		listview_videos = (ListView) playlist_view.findViewById(R.id.video_list);
		
		videoadapter.setRowLayout(R.layout.row_video_list);
		videoadapter.setFooterView(footer_videolist, listview_videos);
		listview_videos.setAdapter(videoadapter);

		videoadapter.setOnClickAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final int position = v.getId();
					final YouTubeVideo video = videoadapter.get(position);
					if (video == null || !video.hasVideo())
						return;
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					String[] actions = { getResources().getString(R.string.delete) };
					builder.setItems(actions, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								try {
									// Deletion is attempted only for lists opened by id, liked
									// videos and favorites. For uploads the dialog choice does
									// nothing.
									if (load_type == 0 || load_type == LOADTYPE_LIKED || load_type == LOADTYPE_FAVORITE) {
										new Thread(new Runnable() {
											@Override
											public void run() {
												boolean deleted = false;
												// A video without a playlist item id cannot be
												// removed, so success stays false and the error
												// toast is shown.
												if (video.playListItemID.length() > 0)
													deleted = youtube.deletePlaylistItem(video.playListItemID);

												final boolean success = deleted;
												handler_load.post(new Runnable() {
													@Override
													public void run() {
														if (success) {
															Toast.makeText(getContext(),
																	getResources()
																			.getString(R.string.deleted_success),
																	Toast.LENGTH_SHORT).show();
															// Removes by the position captured when the row's
															// button was clicked, not by looking the video up
															// again.
															videoadapter.remove(position);
															videoadapter.notifyDataSetChanged();
														} else {
															Toast.makeText(getContext(), getResources().getString(
																	R.string.error_please_try_again),
																	Toast.LENGTH_SHORT).show();
														}
													}
												});
											}
										}).start();
									}
								} catch (Exception e) {
								}
								break;
							}
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} catch (Exception e) {
				}
			}
		});

		listview_videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// No header is added to this list in this class, so the row position is used
					// directly as the adapter index.
					YouTubeVideo video = videoadapter.get(position);
					if (itemListener != null && video.hasVideo())
						itemListener.onFragmentItemClick(video);
				} catch (Exception e) {
					Log.w("chatclient", "chat" + e);
				}
			}
		});

		listview_videos.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The next page is requested once the last visible row reaches the total. For
				// example, with firstVisibleItem 8, visibleItemCount 5 and totalItemCount 13, 8 +
				// 5 >= 13 triggers a load. Repeated scroll callbacks are absorbed by flag_loading,
				// and lists of two rows or fewer never page.
				if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 2) {
					if (youtube.hasMoreplaylistItems()) {
						show_window_playlist_videos(true, load_type);
					}
				}
			}
		});

	}

	/**
	 * videoids is the comma-joined id list built in show_window_playlist_videos. The fetched Video
	 * resources are matched back to adapter rows by id, and their duration, view and like counts,
	 * publish date and channel title are filled in. A failure on one item, such as an id with no
	 * matching row, skips only that item.
	 */
	public void loadvideoTime(final String videoids) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<Video> videos = youtube.videos(videoids, null, null, null, false);
					handler_load.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (videos != null && !videos.isEmpty()) {
									YouTubeVideo video = null;
									for (Video item : videos) {
										switch (YouTubeVideo.parseType(item.getKind())) {
										case "video":
											try {
												video = videoadapter.getVideobyId(item.getId());
												video.setDuration(item.getContentDetails().getDuration());
												video.setViewCount(item.getStatistics().getViewCount().longValue());
												video.setLikeCount(item.getStatistics().getLikeCount().longValue());
												video.setCreatedDate(item.getSnippet().getPublishedAt().toString());
												video.setAuthor(item.getSnippet().getChannelTitle());
											} catch (Exception e) {
											}
											break;
										}
									}
									videoadapter.notifyDataSetChanged();
								}
							} catch (Exception e) {
							}
						}
					});
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * When more is false the current rows are cleared before loading. A type above 0 resolves the
	 * playlist id from the first channel returned, while type 0 uses current_playlist_id as the
	 * caller set it. A call made while a load is running is ignored, not queued.
	 */
	void show_window_playlist_videos(final boolean more, final int type) {
		if (flag_loading) {
			return;
		}
		flag_loading = true;
		if (!more)
			videoadapter.clear();
		videoadapter.showloading();
		load_type = type;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// LOADTYPE_HISTORY uses the fixed id "HL", and any other unknown positive type
					// yields an empty id, which ends the load with "Not Found".
					if (type > 0) {
						List<Channel> channelsList = youtube.channels(null, false, true, false);
						if (channelsList == null) {
							handler_load.post(new Runnable() {
								@Override
								public void run() {
									videoadapter.hideloading();
									videoadapter.showMessage("Not Found", null);
								}
							});
							flag_loading = false;
							return;
						}
						if (type == LOADTYPE_UPLOAD)
							current_playlist_id = channelsList.get(0).getContentDetails().getRelatedPlaylists()
									.getUploads();
						else if (type == LOADTYPE_LIKED)
							current_playlist_id = channelsList.get(0).getContentDetails().getRelatedPlaylists()
									.getLikes();
						else if (type == LOADTYPE_FAVORITE)
							current_playlist_id = channelsList.get(0).getContentDetails().getRelatedPlaylists()
									.getFavorites();
						else if (type == LOADTYPE_WATCHLATER)
							current_playlist_id = channelsList.get(0).getContentDetails().getRelatedPlaylists()
									.getWatchLater();
						else if (type == LOADTYPE_HISTORY)
							current_playlist_id = "HL";
						else
							current_playlist_id = "";
						Log.i(TAG, "current_playlist_id: " + current_playlist_id);
						if (current_playlist_id.isEmpty()) {
							videoadapter.showMessage("Not Found", null);
							flag_loading = false;
							return;
						}
					}

					// The more flag is passed through, so YoutubeCall decides whether to continue
					// from the previous page.
					final List<PlaylistItem> videos = youtube.playlistItems(current_playlist_id, null, more);
					handler_load.post(new Runnable() {
						@Override
						public void run() {
							try {
								videoadapter.hideloading();
								StringBuilder sb = new StringBuilder();
								// The delimiter is empty for the first id and a comma afterwards.
								// Ids a and b therefore produce "a,b" with no trailing comma.
								String loopDelim = "";
								if (videos != null && !videos.isEmpty()) {
									YouTubeVideo video = null;
									for (PlaylistItem item : videos) {
										try {
											video = new YouTubeVideo();
											video.setVideoId(item.getContentDetails().getVideoId());
											video.setplayListItemID(item.getId());
											video.setTitle(item.getSnippet().getTitle());
											// Items whose title contains the lowercase word
											// "deleted" get no row and are left out of the detail
											// lookup.
											if (video.title.indexOf("deleted") <= -1) {
												video.setThumbnail(
														item.getSnippet().getThumbnails().getMedium().getUrl());
												video.setAuthor(item.getSnippet().getChannelTitle());
												try {
													sb.append(loopDelim);
													loopDelim = ",";
													sb.append(item.getContentDetails().getVideoId());
												} catch (Exception e) {
												}
												videoadapter.addItem(video);
											}
										} catch (Exception e) {
										}
									}
								}
								// The "no video" message is shown only for a first page. An empty
								// follow-up page just leaves the existing rows.
								if (!more && (videos == null || videos.isEmpty())) {
									videoadapter.showMessage(getResources().getString(R.string.no_video), null);
								}
								videoadapter.notifyDataSetChanged();
								if (sb.length() > 0) {
									loadvideoTime(sb.toString());
								}
							} catch (Exception e) {
							}
						}
					});
				} catch (final Exception e) {
					Log.e(TAG, "show_window_playlist_videos:" + e.getMessage());
					handler_load.post(new Runnable() {
						@Override
						public void run() {
							try {
								videoadapter.hideloading();
								// A 404 in the error message is shown as an empty list. Other
								// errors get a retry message only on a first page, and the retry
								// repeats the same more and type. Paging errors are silent.
								if (String.valueOf(e.getMessage()).indexOf("404 Not Found") > -1) {
									videoadapter.showMessage(getResources().getString(R.string.no_video), null);
								} else if (!more)
									videoadapter.showMessage(getResources().getString(R.string.error_loading),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													show_window_playlist_videos(more, type);
												}
											});
							} catch (Exception e2) {
							}
						}
					});
				}
				// Reached after success or any error, though only once the UI callback has been
				// posted, not after it has run, so a new load can start.
				flag_loading = false;
			}
		}).start();
	}

	/**
	 * Detaching and reattaching makes onCreateView run again, which switches between the login and
	 * account views after the authorization state changes. Playlists are reloaded only if this tab
	 * has been shown at least once.
	 */
	public void refresh() {
		try {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.detach(this).attach(this).commit();

			if (showed_tab)
				load_playlist();
		} catch (Exception e) {
		}
	}

	/**
	 * Set the first time the pager makes this tab visible, and not reset anywhere in this class.
	 */
	boolean showed_tab = false;

	/**
	 * Does nothing before onCreate has created the adapter. The list is cleared only when a
	 * response arrives, so the old rows stay visible while loading. One try block wraps the whole
	 * loop, so an item missing a field stops the loop and skips notifyDataSetChanged.
	 */
	void load_playlist() {
		if (playlistAdapter != null) {
			playlistAdapter.showloading();

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Requests the signed-in user's own playlists. An empty or null result
						// shows the not-found message, and an exception shows a retry message that
						// calls this method again.
						final List<Playlist> list = youtube.playList(null, true, false);
						handler_load.post(new Runnable() {
							@Override
							public void run() {
								try {
									playlistAdapter.clear();
									playlistAdapter.hideloading();
									if (list != null && !list.isEmpty()) {
										for (Playlist item : list) {
											VideoPlaylist playlist = new VideoPlaylist();
											playlist.id = item.getId();
											playlist.title = item.getSnippet().getTitle();
											playlist.count = item.getContentDetails().getItemCount().intValue();
											playlist.thumbnail = item.getSnippet().getThumbnails().getMedium().getUrl();
											playlistAdapter.addItem(playlist);
										}
										playlistAdapter.notifyDataSetChanged();
									} else {
										playlistAdapter.showMessage(getResources().getString(R.string.notfound));
									}
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e) {
						handler_load.post(new Runnable() {
							@Override
							public void run() {
								try {
									playlistAdapter.hideloading();
									playlistAdapter.showMessage(getResources().getString(R.string.error_loading),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													load_playlist();
												}
											});
								} catch (Exception e2) {
								}

							}
						});
					}
				}
			}).start();

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the views inflated once in onCreate instead of inflating new ones, so the state
		// of their lists survives a detach and reattach.
		return YoutubeCall.authorized() ? account_view : login_view;
	}

	// view pager
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Reloads the playlists every time the tab becomes visible while authorized, not only the
		// first time.
		if (isVisibleToUser) {
			showed_tab = true;
			// update
			if (YoutubeCall.authorized()) {
				load_playlist();
			}
		}
	}

}
