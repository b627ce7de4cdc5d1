/*
 * Shows the signed-in user's YouTube subscriptions in a tab, lets the user unsubscribe from one,
 * and opens a channel's videos in a second, paged list that can be sent as a playlist. onCreate
 * inflates the login, channel and playlist views once and wires all their listeners. onCreateView
 * returns the channel list when YoutubeCall.authorized() is true and the login view otherwise.
 * Network calls run on new threads and post their results through handler_load, which is created
 * on the thread that runs onCreate, so adapters are only changed there. The flags
 * subscriptions_loaded and flag_loading keep loads from starting twice.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Subscription;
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

public class ChannelFragment extends Fragment{
	public static final String ARG_PAGE = "ARG_PAGE";
	/**
	 * These views are static, so each onCreate replaces them for every instance of this class.
	 */
	private static View login_view, channels_view, playlist_view;
	/**
	 * Set only by newInstance and shared by all instances; several handlers check it for null
	 * before use.
	 */
	private static Remote.OnVControlListener itemListener;
	private int mPage;
	private SignInButton button_signin;
	private YoutubeCall youtube;
	private TextView playlist_title;
	/**
	 * Holds the instance most recently made by newInstance.
	 */
	public static ChannelFragment fragment;
	Handler handler_load;
	VideoListAdapter videoadapter;
	private ListView listview_videos, listView;
	private PlaylistAdapter channelAdapter;
    /**
     * Becomes true the first time the tab is shown; refresh reloads subscriptions only after that.
     */
    boolean showed_tab = false;
    /**
     * Set when a subscription load starts, so onCreateView and setUserVisibleHint don't start a
     * second one; reset to false when the result is empty or null, which allows a later retry.
     */
    private boolean subscriptions_loaded = false;
    /**
     * Channel id of the selected row; passed to search and compared with each result to drop stale
     * ones.
     */
    private String current_playlist_id = "";
    /**
     * True while a video load is running; blocks paging requests until its result arrives.
     */
    private boolean flag_loading = false;
    
	/**
	 * Puts the page number in the arguments and also sets the static fragment and itemListener, so
	 * the most recent call wins for all instances.
	 */
	public static ChannelFragment newInstance(int page, Remote.OnVControlListener listener) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		fragment = new ChannelFragment();
		fragment.setArguments(args);
		itemListener = listener;
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		// Requires the arguments bundle that newInstance sets.
		mPage = getArguments().getInt(ARG_PAGE);
		  
		  handler_load = new Handler ();
			LayoutInflater  inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent; these views are shown later by being returned from
			// onCreateView or passed to setCurrentView.
			channels_view = inflater.inflate(R.layout.fragment_channels, null);
			login_view = inflater.inflate(R.layout.login, null);
			playlist_view = inflater.inflate(R.layout.playlistitems, null);
			// The same footer view is passed to both the channel adapter and the video adapter.
			View footer_videolist = inflater.inflate(R.layout.footer_videolist, null);
				youtube	 = new YoutubeCall();
				// Every request below goes through this one YoutubeCall with a limit of 50.
				youtube.setLimit(50L);
				
				button_signin = (SignInButton) login_view.findViewById(R.id.button_signin);
				button_signin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						if(itemListener != null)
						itemListener.onClickSignin();
						
					}
				});
				// The sign-in button is hidden whenever YoutubeCall.usenewkey is true.
				if(YoutubeCall.usenewkey) 
					button_signin.setVisibility(View.GONE);
				 
				 channelAdapter  = new PlaylistAdapter(getActivity(), R.layout.fragment_channels, new ArrayList<VideoPlaylist>());
				  listView = (ListView) channels_view.findViewById(R.id.channels);
				  channelAdapter.setFooterView(footer_videolist, listView);
				  channelAdapter.setRowLayout(R.layout.row_list_channel);
				  listView.setAdapter(channelAdapter);
				  
				  channelAdapter.setOnClickAction(new View.OnClickListener() {
					  public void onClick(View v) {
						  // The clicked view's id is read as the row's position in the adapter.
						  final int position = v.getId();
						  
						  final VideoPlaylist subscription = channelAdapter.get(position);
						  
						  // Rows that are missing or whose has() is false open no dialog.
						  if(subscription == null || !subscription.has())
							  return;
						  
						  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						  // Only one action is offered, so only which == 0 is handled below.
						  String[] actions =  {getResources().getString(R.string.delete)	};   
						  builder.setItems(actions, new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
							    	try{
							    	switch(which) {
							    	case 0:
							    		
							    		new Thread(new Runnable() {
											
											@Override
											public void run() {
								    		
								    		// Deletes by subscriptionID, not by the channel id
								    		// stored in id; runs off the UI thread and posts the
								    		// outcome back.
								    		final boolean deleted = youtube.deleteSubscription(subscription.subscriptionID);
								    		
								    		handler_load.post(new Runnable() {
												
												@Override
												public void run() {
													if(deleted) {
										    			Toast.makeText(getContext(), getResources().getString( R.string.deleted_success), Toast.LENGTH_SHORT).show();
										    			// Removes the deleted subscription's row, wherever it
										    			// is now.
										    			channelAdapter.remove(channelAdapter.items.indexOf(subscription));
										    			channelAdapter.notifyDataSetChanged();
										    		}else {
										    			Toast.makeText(getContext(), getResources().getString( R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
										    		}
													
												}
											});
								    		
											}
										}).start();
							    	
							    		break;
					    			}}catch(Exception ex) {}
							    }
							});
						  AlertDialog dialog = builder.create();
						  
						  
						  dialog.show();
					  }
				  });
				  
				  // Opening a channel sets current_playlist_id first, so the load below and its
				  // stale-result check both use the new id.
				  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            		@Override
	            		public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
	            			
	            			
	            			try{
	                			
	    	            		VideoPlaylist playlist = channelAdapter.get(position);
	    	            		
	    	            		// Rows with an empty id, such as placeholder rows, are ignored.
	    	            		if(playlist == null ||  playlist.id.length() == 0)  
	    	            			return;
	    	            		
		    	            		current_playlist_id = playlist.id;
		    	            		playlist_title.setText(playlist.title);
	    	            		
	    	            		
	    	            		  showPlayList(true);
	    	            		 // more = false clears the previous channel's videos before
	    	            		 // loading.
	    	            		 show_window_playlist_videos(false);
	    	            		 
	    	            	}catch(Exception ex) {}
	                	}
	                    
	                });

				  

                  ImageButton button_back = (ImageButton) playlist_view.findViewById(R.id.button_back);
                  button_back.setOnClickListener(new View.OnClickListener() {

      					

          				@Override
          				public void onClick(View v) {
          					
          					
          					// Passing null to setCurrentView leaves the playlist view.
          					showPlayList(false);
          					
          				}
          			});
                  
                  playlist_title = (TextView) playlist_view.findViewById(R.id.title);
                  
                  ImageButton button_playall = (ImageButton) playlist_view.findViewById(R.id.button_playall);
                  button_playall.setOnClickListener(new View.OnClickListener() {

      					

          				@Override
          				public void onClick(View v) {
          					
          					// Sends the loaded videos to the listener as an ADD_PLAYLIST action,
          					// then after 1000 ms closes this view and asks the listener to show
          					// its playlist window.
          					if(itemListener != null && videoadapter.hasVideos()) {
      							HashMap<String, String> postdata = new HashMap<String, String>();		    				 
          					
          						try{
          							
          							// The list's toString is the value; if it throws, the action
          							// is still sent without a "videos" entry.
          							postdata.put("videos", videoadapter.getItems().toString());
          							
          						}catch(Exception ex) {}
      							
      							itemListener.send_action(Remote.ADD_PLAYLIST, postdata, null);
      							
      							new Handler().postDelayed(new Runnable() {
      								
      								@Override
      								public void run() {
      									
      									showPlayList(false);
      									itemListener.ShowPlaylistWindow();
      									
      								}}, 1000);
          					}
          				}
          			});
                  
				  
                  videoadapter = new VideoListAdapter(getActivity(), R.layout.playlistitems);
                  listview_videos = (ListView) playlist_view.findViewById(R.id.video_list);
                  videoadapter.setRowLayout(R.layout.row_video_list);
                    videoadapter.setFooterView(footer_videolist, listview_videos);
                    listview_videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                		@Override
                		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                			try{
                			
    	            		YouTubeVideo video = videoadapter.get(position);
    	            		// Only items whose hasVideo() is true are passed on; any exception is
    	            		// logged and the click is ignored.
    	            		if(itemListener != null && video.hasVideo())
    	            			itemListener.onFragmentItemClick(video);
    	            		
    	            	}catch(Exception ex) { Log.w("chatclient", "chat" + ex); }
                    	}});

                    listview_videos.setAdapter(videoadapter);
                    listview_videos.setOnScrollListener(new AbsListView.OnScrollListener() {
              			
              			public void onScrollStateChanged(AbsListView view, int scrollState) {
              			}

              			
              			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
              				// Fetches the next page when the last row is visible, for example
              				// first 40 plus 10 visible of 50 total gives 50 >= 50; repeated
              				// triggers during a load are dropped by flag_loading.
              				if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 2 && youtube.hasMoreSearch()) {
              					show_window_playlist_videos(true);
              				}
              			}
              		});  
	}
	
	
	/**
	 * Swaps the listener's current view; itemListener must be set.
	 */
	public void showPlayList(boolean show) {
		if(show) 
		itemListener.setCurrentView(playlist_view);
		else
			itemListener.setCurrentView(null);
	}
	
	/**
	 * Detaching and reattaching rebuilds the view, so onCreateView again picks the login or
	 * channel view from the current authorization; any exception is ignored.
	 */
	public void refresh() {
	    try{
		 FragmentTransaction ft = getFragmentManager().beginTransaction();
		  ft.detach(this).attach(this).commit();
		  
		  if(showed_tab) {
			  load_subscriptions();
		  }
	    }catch(Exception ex) {}
	  }
	
	/**
	 * Takes the comma-separated video ids built by show_window_playlist_videos, fetches their full
	 * records on a worker thread, and copies duration, view and like counts, publish date and
	 * channel title onto the matching adapter entries.
	 */
	public void loadvideoTime(final String videoids) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
			    try{
				final List<Video> videos = youtube.videos(videoids, null, null, null, false);
				
				handler_load.post(new Runnable() {
					
					@Override
					public void run() {
					    try{
						if(videos != null && !videos.isEmpty()) {
							for (Video item : videos) {
								// Only results whose kind parses to "video" are applied; others
								// are skipped.
								switch(YouTubeVideo.parseType(item.getKind())) {
								
								case "video":
									
									// A per-item catch, so a null statistic or field skips only
									// that video and the rest are still updated.
									try{
										YouTubeVideo v = videoadapter.getVideobyId(item.getId());
										v.setDuration(item.getContentDetails().getDuration());
										v.setViewCount(item.getStatistics().getViewCount().longValue());
										v.setLikeCount(item.getStatistics().getLikeCount().longValue());
										v.setCreatedDate(item.getSnippet().getPublishedAt().toString());
										v.setAuthor(item.getSnippet().getChannelTitle());
										
									}catch(Exception ex) {}
									
									break;
									
									default:
										
										break;
								}
							
								
							}
							
							// Redraws once after all matching videos are updated.
							videoadapter.notifyDataSetChanged();
							
						}
					    }catch(Exception ex) {}
					}
				});
			    }catch(Exception ex) {}
			}
		}).start();
	}
	
	
	
	/**
	 * more=false clears the list and loads from the start; more=true appends the next page. Paging
	 * calls made while a load is running are ignored; the results of a load for a playlist that is
	 * no longer the current one are dropped.
	 */
	void show_window_playlist_videos(final boolean more) {
		
		// Only paging calls are dropped while loading; a fresh load (more = false) always starts,
		// and the stale check later discards the older result.
		if(flag_loading && more)
			return;
		
		flag_loading = true;
		// Captured so the worker and the posted result use the id as it was when this load began.
		final String playlist_id = current_playlist_id;
		if(!more)
        videoadapter.clear();
		videoadapter.showloading();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
			    try{
				// Any exception here goes to the catch below, which shows an error row with a
				// retry action.
				final List<SearchResult> videos = youtube.search(null, playlist_id, "date", more);
				
				
				
				handler_load.post(new Runnable() {
					@Override
					public void run() {
						// Results for a channel that is no longer current are discarded;
						// flag_loading is left for the newer load to clear.
						if(!playlist_id.equals(current_playlist_id))
							return;
						flag_loading = false;
						videoadapter.hideloading();
						
						if(videos != null )
						{
							// Collects video ids joined by commas, for example "a,b,c", for
							// loadvideoTime.
							StringBuilder sb = new StringBuilder();
							String loopDelim = "";
							
						for (SearchResult item : videos) {
							
							
							
							try{
							YouTubeVideo v = new YouTubeVideo();
							// Channel results and unknown kinds are skipped without adding a row;
							// playlist and video results are added.
							switch(YouTubeVideo.parseType(item.getId().getKind())) {
							case "channel":
								v.setChannel(item.getId().getChannelId());
								continue;
								case "playlist":
									v.setListId(item.getId().getPlaylistId());
									break;
									case "video":
										v.setVideoId(item.getId().getVideoId());
										
										sb.append(loopDelim);
										loopDelim = ",";
										sb.append(item.getId().getVideoId());
										
										break;
										default: continue;
							}
							v.setTitle(item.getSnippet().getTitle());
							
							// A result without a medium thumbnail throws here and is skipped by
							// the catch.
							v.setThumbnail(item.getSnippet().getThumbnails().getMedium().getUrl());
							v.setAuthor(item.getSnippet().getChannelTitle());
							
								videoadapter.addItem(v);
							
							}catch(Exception ex) {}
						}
						
						
						// The no-video message appears only for an empty first page, not for an
						// empty later page.
						if(!more && videos.isEmpty())
							videoadapter.showMessage(getResources().getString(R.string.no_video), null);
						videoadapter.notifyDataSetChanged();
						
						// Details are requested only when at least one video id was collected.
						if(sb.length() > 0)
							loadvideoTime(sb.toString());
						
					}
					

				}
			});
			    }catch(Exception ex) {
			    	handler_load.post(new Runnable() {
						
						@Override
						public void run() {
							if(!playlist_id.equals(current_playlist_id))
								return;
							flag_loading = false;
							videoadapter.hideloading();
							// The retry repeats the call with the same more flag; flag_loading is
							// false by then, so it runs.
							videoadapter.showMessage(getResources().getString(R.string.error_loading), new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									show_window_playlist_videos(more);
									
								}
							});
						}
					});
			    	
			    }
			}
		}).start();
	}
		
	    /**
	     * Returns early when called before onCreate has made the adapter; otherwise marks the load
	     * as started and fetches subscriptions on a worker thread.
	     */
	    void load_subscriptions() {
	    	
	    	if(channelAdapter == null) {
	    		return;
	    	}
	    	  subscriptions_loaded = true;
	     channelAdapter.showloading();
	    	new Thread(new Runnable() {
				@Override
				public void run() {
					try {
					
						final List<Subscription> list = youtube.subscriptions(false, true, false);
						
						handler_load.post(new Runnable() {
							
							@Override
							public void run() {
								try{
								// Each load replaces the whole list.
								channelAdapter.clear();
								
								if(list != null )
								{
									
									if(list.isEmpty()) {
										channelAdapter.showMessage(getResources().getString(R.string.notfound));
										subscriptions_loaded =  false;
									}
									else {
										for (Subscription item : list) {
											Log.i("youtubechanel", "item: " + item.toString());
											try {
												VideoPlaylist p = new VideoPlaylist();
												// The subscribed channel's id becomes the row id and
												// later the current_playlist_id; the subscription's
												// own id is kept separately for deletion.
												p.setId(item.getSnippet().getResourceId().getChannelId());
												p.setsubscriptionID(item.getId());
												p.setTitle(item.getSnippet().getTitle());
												// A missing count or thumbnail throws and skips only
												// that subscription.
												p.setCount(item.getContentDetails().getTotalItemCount().intValue());
												
												p.setThumbnail(item.getSnippet().getThumbnails().getMedium().getUrl());
												
												channelAdapter.addItem(p);
												
												 
											} catch (Exception ex) {	}
										}
										
										channelAdapter.notifyDataSetChanged();
										
										
									}
									}else {
										channelAdapter.showMessage(getResources().getString(R.string.notfound));
										subscriptions_loaded =  false;
									}
								}catch(Exception ex) {}
								
							}
						});
						
						
					} catch (Exception e) {
						
						handler_load.post(new Runnable() {
							
							@Override
							public void run() {
								try{
								// On failure the loading row is replaced by an error message whose
								// click runs load_subscriptions again.
								channelAdapter.hideloading();
								channelAdapter.showMessage(getResources().getString(R.string.error_loading), new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										load_subscriptions();
									}
								});
								}catch(Exception ex) {}
							}
						});
					}
				}
				
			}).start();
	    }
		
	    
		/**
		 * Returns the views built in onCreate, so onCreate must have run; starts the first
		 * subscription load when authorized and none has started.
		 */
		@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
		      Bundle savedInstanceState) {

	    	
	    	if(YoutubeCall.authorized())
	    	{
	    		
	    		if (!subscriptions_loaded){
	    			
	    			load_subscriptions();
	    		}    		
			
				return channels_view;
	    	}	
	    	else
	    		return login_view;
	    	
	     }
	
	    
		    @Override
		    public void setUserVisibleHint(boolean isVisibleToUser) {
		        super.setUserVisibleHint(isVisibleToUser);
		        // This may run before onCreate, in which case load_subscriptions finds no adapter
		        // and returns, and onCreateView starts the load later.
		        if (isVisibleToUser) {
		        	showed_tab = true;
		        	
		    	    	
		        	if(YoutubeCall.authorized() && !subscriptions_loaded) {
		        		 load_subscriptions();
		        }
		  
		}
		    }
}
