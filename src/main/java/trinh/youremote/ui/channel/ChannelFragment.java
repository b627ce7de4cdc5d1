/*
 * Shows the user's subscribed channels in a list, fetched on worker threads from RemotePlaylist
 * and applied on the main thread through handler_load. Tapping a row opens a dialog listing that
 * channel's videos, paged through YoutubeCall as the list is scrolled to its end; tapping a video
 * opens DialogOpen, and play-all sends the list through RemoteService. Each channel row's button
 * offers deletion of the subscription, and the row is removed once the remote call reports
 * success. The view tree is built once and kept in viewroot, and channelloading and flag_loading
 * guard against overlapping subscription loads and next-page loads.
 */
package trinh.youremote.ui.channel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import trinh.youremote.R;
import trinh.youremote.RemoteActivity;
import trinh.youremote.adapter.PlaylistAdapter;
import trinh.youremote.adapter.VideoListAdapter;
import trinh.youremote.content.Video;
import trinh.youremote.content.VideoPlaylist;
import trinh.youremote.databinding.FragmentChannelBinding;
import trinh.youremote.io.RemotePlaylist;
import trinh.youremote.io.RemoteService;
import trinh.youremote.io.YoutubeCall;
import trinh.youremote.popup.DialogOpen;

public class ChannelFragment extends Fragment {

    /**
     * Replaced by ShowPlaylist on every dialog opening, so it always refers to the newest dialog's
     * list.
     */
    VideoListAdapter videoadapter;
    private PlaylistAdapter channelAdapter;
    private FragmentChannelBinding binding;
    private YoutubeCall youtube;
    /**
     * Set while a subscription fetch is running so load_subscriptions ignores repeat calls until
     * it finishes or fails.
     */
    private boolean channelloading = false;
    /**
     * Written by a channel row tap and read by load_playlist_videos on its worker thread to choose
     * whose videos are fetched.
     */
    private String current_channel_id = "";
    private ListView listView;
    LayoutInflater inflater;
    /**
     * Cached across onCreateView calls; once set, later calls skip all list setup and return this
     * same root.
     */
    View viewroot;
    private ListView listview_videos;
    private boolean flag_loading = false;
    /**
     * Created with the fragment, so posted runnables run on that thread and may touch the adapters
     * and views.
     */
    Handler handler_load = new Handler();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        // A new binding is inflated on every call, but when viewroot is already set, the earlier
        // root is returned instead of this one.
        binding = FragmentChannelBinding.inflate(inflater, container, false);
        AppCompatActivity appActivity = ((AppCompatActivity) getActivity());
        // The toolbar is reattached and titled only when the activity already has a support action
        // bar.
        if (appActivity.getSupportActionBar() != null) {
            appActivity.setSupportActionBar(RemoteActivity.binding.appBarMain.toolbar);
            appActivity.getSupportActionBar().show();
            RemoteActivity.binding.appBarMain.toolbar.setTitle(R.string.title_channel);
        }

        if (viewroot == null) {

            youtube = new YoutubeCall();
            viewroot = binding.getRoot();

            View footer_videolist = inflater.inflate(R.layout.footer_videolist, null);
            channelAdapter = new PlaylistAdapter(getActivity(), R.layout.fragment_channel, new ArrayList());
            listView = (ListView) viewroot.findViewById(R.id.channels);
            // The footer is attached to the list before the adapter is set.
            channelAdapter.setFooterView(footer_videolist, listView);
            channelAdapter.setRowLayout(R.layout.row_list_channel);
            listView.setAdapter(channelAdapter);

            channelAdapter.setOnClickAction(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // The tapped button's id is read as the row position it belongs to.
                    int position = button.getId();

                    VideoPlaylist channel = channelAdapter.get(position);
                    // Only channels for which has() returns true offer the delete menu; other taps
                    // do nothing.
                    if (channel != null && channel.has()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        String text_delete = getResources().getString(R.string.delete);
                        // The menu has a single entry, so index 0 is the only choice the listener
                        // below handles.
                        String[] items = new String[]{text_delete};
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /* Delete menu item */
                                if (which == 0) {

                                    try {
                                        Thread t = new Thread(new Runnable() {
                                            public void run() {
                                                // The remote delete runs on a worker thread, and
                                                // only the toast and list update are posted back to
                                                // the main thread.
                                                boolean ret = RemotePlaylist.deleteSubscription(channel.subscriptionID);
                                                handler_load.post(new Runnable() {
                                                    public void run() {
                                                        if (ret) {
                                                            Toast.makeText(channelAdapter.getContext(), channelAdapter.getContext().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();
                                                            // This removes the deleted subscription's row, wherever
                                                            // it is now.
                                                            channelAdapter.remove(channelAdapter.items.indexOf(channel));
                                                            channelAdapter.notifyDataSetChanged();
                                                        } else {
                                                            Toast.makeText(channelAdapter.getContext(), channelAdapter.getContext().getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });

                                            }
                                        });
                                        t.start();

                                    } catch (Exception e) {
                                    }
                                }

                            }
                        });
                        builder.create().show();
                    }

                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                    try {
                        VideoPlaylist channel = channelAdapter.get(pos);
                        if (channel != null && channel.id.length() != 0) {
                            current_channel_id = channel.id;
                            // The id is stored first because ShowPlaylist and its loads read
                            // current_channel_id rather than taking it as a parameter.
                            ShowPlaylist();
                        }
                    } catch (Exception e) {

                    }
                }
            });

            // load subscribed channels
            load_subscriptions();
        }
        return viewroot;
    }


    /**
     * Opens a dialog listing the videos of current_channel_id. Each call builds a new adapter and
     * paging state and replaces videoadapter and youtube, so paging and play-all always act on the
     * most recently opened dialog.
     */
    public void ShowPlaylist() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.playlistitems);

        // Sizes the dialog to 90% of the screen in each direction, for example 972 × 2088 px on a
        // 1080 × 2320 px display.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.9);
        dialog.getWindow().setLayout(width, height);

        ImageButton button_back = (ImageButton) dialog.findViewById(R.id.button_back);
        ImageButton button_playall = (ImageButton) dialog.findViewById(R.id.button_playall);

        button_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                dialog.dismiss();
            }
        });

        button_playall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {

                // An empty list makes the button do nothing, so no action is sent and the dialog
                // stays open.
                if (videoadapter.hasVideos()) {
                    HashMap values = new HashMap<String, String>();
                    try {
                        // If toString throws, the map is still sent, but without a videos entry.
                        values.put("videos", videoadapter.getItems().toString());
                    } catch (Exception e) {
                    }
                    // Passing action code 25 with the videos string to RemoteService, then closing
                    // the dialog after a 1000 ms delay.
                    RemoteService.send_action(25, values, null);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 1000);
                }
            }
        });
        videoadapter = new VideoListAdapter(getActivity(), R.layout.playlistitems);
        youtube = new YoutubeCall();
        listview_videos = dialog.findViewById(R.id.video_list);
        videoadapter.setRowLayout(R.layout.row_video_list);
        View footer_videolist = inflater.inflate(R.layout.footer_videolist, null);
        videoadapter.setFooterView(footer_videolist, listview_videos);

        listview_videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Video v = videoadapter.get(position);

                    if (v.hasVideo()) {
                        DialogOpen dlg = new DialogOpen(getContext());
                        dlg.setVideo(v);
                        dlg.show();
                    }
                } catch (Exception e) {
                    Log.w("chatclient", "chat" + e);
                }
            }
        });

        listview_videos.setAdapter(videoadapter);

        listview_videos.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Fires when the last visible row reaches the end of the list, for example first
                // 10 plus 8 visible equals a total of 18.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    // Needs more than two rows and a further search page, so an almost empty list
                    // does not keep requesting pages.
                    if (totalItemCount > 2 && youtube.hasMoreSearch()) {
                        load_playlist_videos(true);
                    }
                }
            }
        });

        if (YoutubeCall.authorized()) {
            // Sets the fragment's channel list, not the dialog's video list, shown when
            // YoutubeCall is authorized and gone otherwise.
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
        }

        dialog.show();
        // The first page loads after the dialog is shown, so the loading indicator appears in a
        // visible list.
        load_playlist_videos(false);
    }

    /**
     * more=false clears the list and fetches from the start, and more=true appends the next page.
     * flag_loading drops a next-page call made while a load is running. Results go to the dialog
     * that asked for them, even when another dialog has been opened since.
     */
    void load_playlist_videos(final boolean more) {
        // Only next-page requests are dropped while a load runs; a fresh load with more=false
        // always proceeds and clears the list.
        if (flag_loading && more) return;
        flag_loading = true;
        // Local copies pin the adapter and YoutubeCall of the dialog that made this call, even if
        // ShowPlaylist later replaces the fields.
        final VideoListAdapter videoadapter = this.videoadapter;
        final YoutubeCall youtube = this.youtube;
        if(!more)videoadapter.clear();
        videoadapter.showloading();

        Thread t = new Thread(new Runnable() {
            public void run() {

                try {
                    // Results are searched within current_channel_id and ordered by "date".
                    List<Video> videos = youtube.search(null, current_channel_id, "date", more);
                    handler_load.post(new Runnable() {
                        public void run() {
                            videoadapter.hideloading();
                            // A null result only hides the loading row and adds nothing, with no
                            // message shown.
                            if (videos != null) {
                                for (Video video : videos) {
                                    try {
                                        videoadapter.addItem(video);
                                    } catch (Exception e) {
                                    }
                                }
                                // An empty first page shows the no_video message, while an empty
                                // later page adds nothing.
                                if (!more && videos.isEmpty()) {
                                    videoadapter.showMessage(videoadapter.getContext().getString(R.string.no_video), null);
                                }

                                videoadapter.notifyDataSetChanged();
                            }
                        }
                    });

                } catch (Exception e) {

                    handler_load.post(new Runnable() {
                        public void run() {
                            videoadapter.hideloading();
                            videoadapter.showMessage(videoadapter.getContext().getString(R.string.error_loading), new View.OnClickListener() {
                                public void onClick(View button) {
                                    // The retry button repeats the same kind of load, a first page
                                    // or a next page, that failed.
                                    load_playlist_videos(more);
                                }
                            });
                        }
                    });

                }
                // Cleared on the worker thread once the result is posted, so it can be false
                // before the main thread has added the rows.
                flag_loading = false;
            }
        });

        t.start();
    }


    void load_subscriptions() {
        // Does nothing before onCreateView has created channelAdapter or while another fetch is
        // still running.
        if (channelAdapter != null && !channelloading) {

            channelAdapter.showloading();
            channelloading = true;
            Thread t = new Thread(new Runnable() {
                public void run() {

                    try {

                        JSONArray jobjarray = RemotePlaylist.subscriptions();
                        handler_load.post(new Runnable() {
                            public void run() {

                                try {
                                    // Clearing first makes each reload replace the list rather
                                    // than append to it.
                                    channelAdapter.clear();
                                    if (jobjarray != null && jobjarray.length() > 0) {
                                        try {
                                            for (int i = 0; i < jobjarray.length(); i++) {
                                                // Each entry is parsed in its own try, so an entry
                                                // lacking any key makes getString throw and only
                                                // that entry is skipped.
                                                try {
                                                    JSONObject jobj = jobjarray.getJSONObject(i);
                                                    VideoPlaylist channel = new VideoPlaylist();

                                                    channel.setId(jobj.getString("chanelId"));
                                                    // The subscription id is taken from the same
                                                    // "chanelId" key as the channel id.
                                                    channel.setsubscriptionID(jobj.getString("chanelId"));
                                                    channel.setTitle(jobj.getString("title"));
                                                    channel.setThumbnail(jobj.getString("thumbnail"));
                                                    channelAdapter.addItem(channel);
                                                } catch (Exception e) {
                                                }

                                            }
                                        } catch (Exception e) {
                                        }

                                    } else {
                                        // A null or empty array shows the notfound message instead
                                        // of rows.
                                        channelAdapter.showMessage(getResources().getString(R.string.notfound));
                                    }
                                } catch (Exception e) {
                                }
                                // Reset on the main thread only after the rows are added, so a new
                                // load cannot start while this one is being applied.
                                channelloading = false;
                            }
                        });

                    } catch (Exception e) {
                        handler_load.post(new Runnable() {
                            public void run() {
                                try {
                                    channelAdapter.hideloading();
                                    channelAdapter.showMessage(getResources().getString(R.string.error_loading), new View.OnClickListener() {
                                        public void onClick(View button) {
                                            // The retry button runs the whole subscription load
                                            // again; channelloading has been cleared by then, so
                                            // the guard lets it through.
                                            load_subscriptions();
                                        }
                                    });

                                } catch (Exception e) {
                                }
                            }
                        });
                        channelloading = false;
                    }


                }
            });
            t.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the binding is dropped, and viewroot and the adapters are kept for the next
        // onCreateView.
        binding = null;
    }
}
