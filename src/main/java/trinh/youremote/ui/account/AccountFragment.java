/*
 * Shows the signed-in account's playlists in a list and lets the user open, create or delete them,
 * and play or delete the videos inside one. Every remote call goes through RemotePlaylist on a new
 * background thread, and its result is posted through handler_load so the adapters and toasts are
 * updated on the handler's thread. onCreateView builds the list once and starts load_playlist.
 * Tapping a row stores its id in current_playlist_id and opens ShowPlaylist, whose dialog fills a
 * fresh videoadapter through load_playlist_videos. Creating a playlist ends in refresh, which
 * reloads the list.
 */
package trinh.youremote.ui.account;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import trinh.youremote.R;
import trinh.youremote.RemoteActivity;
import trinh.youremote.adapter.PlaylistAdapter;
import trinh.youremote.adapter.VideoListAdapter;
import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.content.Video;
import trinh.youremote.content.VideoPlaylist;
import trinh.youremote.databinding.FragmentAccountBinding;
import trinh.youremote.io.Config;
import trinh.youremote.io.Remote;
import trinh.youremote.io.RemotePlaylist;
import trinh.youremote.io.RemoteService;
import trinh.youremote.io.YoutubeCall;
import trinh.youremote.popup.DialogOpen;

public class AccountFragment extends Fragment {
    public static final String TAG = "AccountLocalFragment";
    /**
     * Set while a playlist fetch is running so that load_playlist does not start a second one; it
     * is cleared once the fetch's result or failure has been handled.
     */
    private boolean loading = false;
    /**
     * Id of the playlist whose videos are shown; load_playlist_videos reads it when it starts, and
     * it stays empty until a row with a non-empty id is tapped.
     */
    private String current_playlist_id = "";
    private PlaylistAdapter playlistAdapter;
    private ListView listView;
    private ListView listview_videos;
    VideoListAdapter videoadapter;
    private TextView  playlist_title;
    private FragmentAccountBinding binding;
    /**
     * Root view cached across onCreateView calls, so the list, its listeners and its loaded rows
     * are built only the first time.
     */
    View viewroot;
    boolean showed_tab = false;


    /**
     * Builds the playlist list on the first call and returns the same cached root on later calls.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        this.inflater = inflater;
        binding = FragmentAccountBinding.inflate(inflater, container, false);

        // The shared toolbar is installed and titled only when the activity already has a support
        // action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.setSupportActionBar(RemoteActivity.binding.appBarMain.toolbar);
            activity.getSupportActionBar().show();
            RemoteActivity.binding.appBarMain.toolbar.setTitle(R.string.title_account);
        }
        // Everything inside this block runs once per fragment instance, including the first
        // load_playlist.
        if(viewroot == null) {
            viewroot = binding.getRoot();
            View headerview = inflater.inflate(R.layout.accountlocal_header, null);
            Button createplaylist = headerview.findViewById(R.id.button_addplaylist);
            createplaylist.setOnClickListener(view -> ShowCreatePlaylist());
            // The adapter starts empty; rows arrive only when load_playlist's result is posted
            // back.
            playlistAdapter = new PlaylistAdapter(getActivity(), R.layout.fragment_account, new ArrayList<VideoPlaylist>());
            listView = (ListView) viewroot.findViewById(R.id.playlist);
            listView.addHeaderView(headerview);
            View footerview = inflater.inflate(R.layout.footer_videolist, null);
            playlistAdapter.setFooterView(footerview, listView);
            listView.setAdapter(playlistAdapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The header view takes list position 0, so the click position is shifted down by
                // one to get the adapter index; tapping the first playlist row gives position 1,
                // which becomes index 0.
                position--;
                try {
                    VideoPlaylist playlist = playlistAdapter.get(position);
                    // Rows without an id are ignored, so an empty id is never stored or used to
                    // fetch videos.
                    if (playlist == null || playlist.id.length() == 0)
                        return;
                    current_playlist_id = playlist.id;
                    ShowPlaylist();
                } catch (Exception e) {
                    Log.e("account", "Error: "+e.toString());
                }
            });
            // Per-row action button: it offers a single Delete item and, on success, removes that
            // playlist from the list.
            playlistAdapter.setOnClickAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialog;
                    // The clicked view's id serves as the adapter index of its playlist.
                    final int position = v.getId();
                    VideoPlaylist playlist = playlistAdapter.get(position);
                    if(playlist != null && playlist.has()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        String[] menu = new String[]{ getResources().getString(R.string.delete)};
                        builder.setItems(menu,new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int index) {
                                    if(index == 0){
                                        try {

                                            Thread thrd = new Thread(new Runnable() {
                                                public void run() {
                                                    // The delete request runs on a background thread;
                                                    // only the boolean outcome is posted back for the UI
                                                    // update.
                                                    final boolean success = RemotePlaylist.deletePlaylist(playlist.id);
                                                    handler_load.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if(success){
                                                                Toast.makeText(playlistAdapter.getContext(),playlistAdapter.getContext().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();
                                                                // The deleted playlist's row is removed, wherever it
                                                                // is now.
                                                                playlistAdapter.remove(playlistAdapter.items.indexOf(playlist));
                                                                playlistAdapter.notifyDataSetChanged();
                                                            }else
                                                            {
                                                                Toast.makeText(playlistAdapter.getContext(), playlistAdapter.getContext().getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                            thrd.start();

                                        }catch (Exception ex){}
                                    }

                                }
                        });
                        dialog =builder.create();
                        dialog.show();
                    }
                }
            });

            // The logout button is hidden; its listener only clears the stored "email" config
            // value.
            Button button_logout = (Button) headerview.findViewById(R.id.button_logout);
            button_logout.setVisibility(View.GONE);
            button_logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        Config.setString("email","");
                    }catch (Exception ex){}
                }

            });
            load_playlist();
        }
        return viewroot;
    }
    /**
     * Kept from onCreateView so that ShowPlaylist can inflate its footer; it is null until
     * onCreateView has run.
     */
    LayoutInflater inflater;

    /**
     * Handler used by every background thread here to post its results back to the thread the
     * handler was created on.
     */
    Handler handler_load = new Handler();
    /**
     * Opens a dialog for the playlist in current_playlist_id and loads its first page of videos.
     * Each call builds a new videoadapter and list, replacing the fields used by paging and
     * play-all.
     */
    public void ShowPlaylist(){
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.playlistitems);
        // The dialog covers 90% of each screen side; for a 1080 x 1920 display that is 972 x 1728
        // pixels.
        int screen_width = (int)(getResources().getDisplayMetrics().widthPixels*0.90);
        int screen_height = (int)(getResources().getDisplayMetrics().heightPixels*0.90);
        dialog.getWindow().setLayout(screen_width, screen_height);
        ImageButton button_back = (ImageButton) dialog.findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View footerview = inflater.inflate(R.layout.footer_videolist, null);
        playlist_title =  (TextView)dialog.findViewById(R.id.title);
        ImageButton button_playall = (ImageButton)dialog.findViewById(R.id.button_playall);
        // Play all sends every loaded video in one action, then closes the dialog one second
        // later.
        button_playall.setOnClickListener(view -> {
            // With no videos loaded, nothing is sent and the dialog stays open.
            if(!videoadapter.hasVideos())
                return;
            HashMap<String, String> hashMap = new HashMap<String, String>();
            try {
                // The "videos" value is the string form of the adapter's items; if building it
                // throws, the map is sent without that key.
                hashMap.put("videos", videoadapter.getItems().toString());
            }catch (Exception ex){
            }
            RemoteService.send_action(25, hashMap, null);
            // Delay closing the playlist dialog
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    // Once the delay has passed and the dialog is closed, the follow-up action is
                    // skipped while Remote.sending is true.
                    if(Remote.sending){
                        return;
                    }
                    RemoteService.send_action(4, PlaylistStatic.getCurrent().getPostData(), null);
                }
            }, 1000);
        });
        // The adapter is created before the list and footer are bound to it, and before
        // load_playlist_videos uses it.
        videoadapter = new VideoListAdapter(getActivity(), R.layout.playlistitems);
        listview_videos = (ListView) dialog.findViewById(R.id.video_list);
        videoadapter.setRowLayout(R.layout.row_video_list);
        videoadapter.setFooterView(footerview, listview_videos);
        listview_videos.setAdapter(videoadapter);
        // Per-row action button for a video: a one-item Delete menu that removes the video from
        // this playlist.
        videoadapter.setOnClickAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final int position = v.getId();
                    final Video video = videoadapter.get(position);
                    // Rows that are not real videos, such as empty placeholders, get no menu.
                    if(video == null || !video.hasVideo())
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    String[] menu = new String[]{ getResources().getString(R.string.delete)};
                    builder.setItems(menu,new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int index) {
                            if(index == 0){
                                try {
                                    Thread thrd = new Thread(new Runnable() {
                                        public void run() {
                                            // Without a playlist id on the video, no request is
                                            // made and the result counts as a failure, so the
                                            // error toast is shown.
                                            final boolean success = video.playListID.length() > 0?RemotePlaylist.deletePlaylistItem(video.playListID, video.videoId): false;
                                            handler_load.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(success){
                                                        Toast.makeText(videoadapter.getContext(),videoadapter.getContext().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();
                                                        // The row is removed at the index captured when the
                                                        // menu was opened.
                                                        videoadapter.remove(position);
                                                        videoadapter.notifyDataSetChanged();
                                                    }else
                                                        Toast.makeText(videoadapter.getContext(), videoadapter.getContext().getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    });
                                    thrd.start();
                                }catch (Exception ex){}
                            }

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }catch (Exception ex){
                    Log.e(TAG, ex.getMessage());
                }
            }
        });
        // Unlike the playlist list, this list has no header, so the click position is used as the
        // adapter index directly; a failing lookup is caught and logged as a warning.
        listview_videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Video video = videoadapter.get(position);
                    if (video.hasVideo()){
                        DialogOpen dialogopen_url = new DialogOpen(getContext());
                        dialogopen_url.setVideo(video);
                        dialogopen_url.show();
                    }
                }catch (Exception e){
                    Log.w("chatclient", "chat"+e);
                }
            }
        });
        // Infinite scroll: when the last visible row reaches the end of the list, the next page is
        // fetched and appended.
        listview_videos.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // For example, first visible 5 plus 6 visible rows is 11, which meets a total of
                // 11 and counts as the bottom.
                if(firstVisibleItem + visibleItemCount >= totalItemCount ) {
                    // Lists of two rows or fewer never trigger paging, and a page is requested
                    // only while RemotePlaylist reports more items.
                    if(totalItemCount > 2) {
                        if(RemotePlaylist.hasMoreplaylistItems()) {
                            load_playlist_videos(true, 0);
                        }
                    }
                }
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        // The dialog is shown before the first page is requested, so the loading state appears
        // inside it.
        dialog.show();
        load_playlist_videos(false, 0);
    }

    /**
     * Shows a form for a new playlist's title and privacy, and creates it remotely when OK is
     * pressed.
     */
    public void ShowCreatePlaylist(){
        try {
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_createplaylist);
            Button button_ok = (Button) dialog.findViewById(R.id.button_ok);
            Button button_cancel = (Button) dialog.findViewById(R.id.button_cancel);
            EditText editText_title = (EditText) dialog.findViewById(R.id.editText_title);
            CheckBox checkbox_private = (CheckBox) dialog.findViewById(R.id.checkbox_private);
            editText_title.setFocusable(true);
            editText_title.requestFocus();
            button_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String title = editText_title.getText().toString();
                    // Created on the click thread so that the background result is posted back
                    // there.
                    Handler handler = new Handler();
                    // Titles shorter than two characters are ignored and the dialog stays open;
                    // "A" does nothing, "AB" is sent.
                    if(title.length()>1)
                    {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The privacy box is read on the background thread when the
                                    // request is made.
                                    String playlist_id = RemotePlaylist.createPlaylist(title, checkbox_private.isChecked());
                                    // Only a non-empty returned id counts as success, and it
                                    // triggers a toast and a reload of the playlist list; an empty
                                    // id shows nothing.
                                    if(playlist_id.length()>0){
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(playlistAdapter.getContext(), playlistAdapter.getContext().getString(R.string.addedtoplaylist), Toast.LENGTH_SHORT).show();
                                                refresh();
                                            }
                                        });
                                    }
                                }catch (Exception ex) { Log.e("youtubecontrol",String.valueOf(ex.getMessage()));}
                            }
                        });
                        thread.start();
                        // The dialog closes straight away, without waiting for the request's
                        // result.
                        dialog.dismiss();
                    }
                }
            });
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }catch (Exception ex){ Log.e("youtubev",ex.getMessage());}
    }
    /**
     * Loads one page of the current playlist's videos into the dialog's adapter.
     */
    void load_playlist_videos(final boolean more, int offset){
        // When more is false the list starts over. When more is true the next page is appended to
        // the existing rows.
        // The dialog's adapter and playlist id are kept for the result, as another dialog may be
        // open by the time it arrives.
        final VideoListAdapter videoadapter = this.videoadapter;
        final String current_playlist_id = this.current_playlist_id;
        // The loading row is shown at once, before the background fetch starts.
        if(!more)
            videoadapter.clear();
        videoadapter.showloading();
        Thread thrd = new Thread(new Runnable() {
            public void run() {
                try {
                    final JSONArray videos = RemotePlaylist.playlistItems(current_playlist_id, more);
                    handler_load.post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // The loading row is removed before any new rows are added.
                                videoadapter.hideloading();
                                if(videos != null) {
                                    for (int i = 0; i < videos.length(); i++) {
                                        Video video = new Video(videos.getJSONObject(i));
                                        // Each video is tagged with its playlist's id, which the
                                        // delete action later needs.
                                        video.setPlaylistId(current_playlist_id);
                                        videoadapter.addItem(video);
                                    }
                                }
                                // The "no video" message appears only for an empty first page; an
                                // empty later page adds nothing.
                                if(!more && (videos == null || videos.length() == 0)) {
                                    videoadapter.showMessage(getResources().getString(R.string.no_video), null);
                                }
                                videoadapter.notifyDataSetChanged();
                            }catch (Exception ex) { }
                        }
                    });
                }catch (Exception ex) { Log.e(TAG,"load_playlist_videos:"+ex.getMessage());}
            }
        });
        thrd.start();
    }
    /**
     * Shows and reloads the playlist list when YoutubeCall reports an authorized account, and
     * hides it otherwise.
     */
    public void refresh(){
        try {
            if(YoutubeCall.authorized()) {
                listView.setVisibility(View.VISIBLE);
                load_playlist();
            }else
                listView.setVisibility(View.GONE);
        }catch (Exception ex) { Log.e(TAG, ex.getMessage());}
    }
    /**
     * Fetches all playlists and replaces the list's rows with them.
     */
    void load_playlist(){
        // Returns early before onCreateView has created the adapter, or while a fetch is still
        // running.
        if(playlistAdapter == null || loading)
            return;
        playlistAdapter.showloading();
        loading = true;
        Thread thrd = new Thread(new Runnable() {
            public void run() {
                try {
                    final JSONArray playlists = RemotePlaylist.playList();
                    handler_load.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Old rows are cleared only when the new result arrives, so they
                                // remain visible during the fetch.
                                playlistAdapter.clear();
                                playlistAdapter.hideloading();
                                if (playlists != null && playlists.length() > 0) {
                                    for (int i = 0; i < playlists.length(); i++) {
                                        // Each playlist is parsed separately; one missing id,
                                        // title, count or thumbnail drops only that row and logs
                                        // the error.
                                        try {
                                            JSONObject item = playlists.getJSONObject(i);
                                            VideoPlaylist playlist = new VideoPlaylist();
                                            playlist.id = item.getString("id");
                                            playlist.title = item.getString("title");
                                            playlist.count = item.getInt("count");
                                            playlist.thumbnail = item.getString("thumbnail");
                                            Log.i("youtubethumb", item.toString());
                                            playlistAdapter.addItem(playlist);
                                        }catch (Exception ex){
                                            Log.e(TAG, ex.getMessage());
                                        }
                                    }
                                    playlistAdapter.notifyDataSetChanged();
                                } else {
                                    // An empty or null result shows the "not found" message
                                    // instead of rows.
                                    playlistAdapter.showMessage(getResources().getString(R.string.notfound));
                                }
                            }catch (Exception ex){
                                Log.e(TAG, ex.toString());
                            }
                            // The flag is cleared after the rows are built, even if building them
                            // threw.
                            loading = false;
                        }
                    });
                } catch (Exception  ex) {
                    // A failure in the fetch itself posts an error message whose click retries
                    // load_playlist.
                    handler_load.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                playlistAdapter.hideloading();
                                playlistAdapter.showMessage(getResources().getString(R.string.error_loading), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        load_playlist();
                                    }
                                });
                            } catch (Exception ex2) { }
                        }
                    });
                    loading = false;
                }
            }
        });
        thrd.start();
    }
    /**
     * The binding is dropped, but viewroot is kept, so the next onCreateView returns the same view
     * with its rows and does not reload.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }
}
