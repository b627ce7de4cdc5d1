/*
 * Shows the signed-in user's playlists as a tab page, where the user can create or delete
 * playlists, open one to see its videos, delete videos from it, and send all its videos to the
 * remote player. onCreate inflates every view once and wires all listeners, while onCreateView
 * only sets visibility and returns the account view built earlier. Each RemotePlaylist call runs
 * on a new background thread, and its result is posted through handler_load to the main thread
 * before any adapter or view is touched. The playlist list loads when the tab first becomes
 * visible and again on refresh, with the loading flag stopping overlapping fetches. The playlist
 * detail panel is shown by passing it to the listener through setCurrentView.
 */
package trinh.youremote.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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

import com.google.android.gms.common.SignInButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import trinh.youremote.R;
import trinh.youremote.adapter.PlaylistAdapter;
import trinh.youremote.adapter.VideoListAdapter;
import trinh.youremote.content.VideoPlaylist;
import trinh.youremote.content.YouTubeVideo;
import trinh.youremote.io.Config;
import trinh.youremote.io.Remote;
import trinh.youremote.io.RemotePlaylist;
import trinh.youremote.io.YoutubeCall;

/**
 * Tab page for the account's playlists, made through newInstance so that its arguments and the
 * shared listener are set before onCreate.
 */
public class AccountLocalFragment extends Fragment {
    public static final String TAG = "AccountLocalFragment";
    public static final String ARG_PAGE = "ARG_PAGE";
    /**
     * Adapter for playlist rows; its index 0 is the first playlist, one less than the list view
     * position because of the header row.
     */
    private PlaylistAdapter playlistAdapter;

    private int mPage;
    private SignInButton button_signin;
    /**
     * Static, so it is shared by every instance and replaced on each newInstance call; all sends,
     * sign-in and panel display go through it.
     */
    private static Remote.OnVControlListener itemListener;
    /**
     * Holds the instance most recently built by newInstance.
     */
    public static AccountLocalFragment fragment;
    private View account_view;

    private ListView listView, listview_videos;
    /**
     * True from the start of a load_playlist fetch until its result or error is handled, so that a
     * second call meanwhile does nothing.
     */
    private boolean loading=false;
    VideoListAdapter videoadapter;
    /**
     * Detail panel for one playlist, inflated once; it is never added to this fragment's own view
     * tree, only handed to the listener to display.
     */
    private View playlist_view;
    private TextView playlist_title;
    Handler handler_load;
    /**
     * Id of the opened playlist; it is set on row click before show_window_playlist_videos reads
     * it on its worker thread.
     */
    private String current_playlist_id="";
    /**
     * Stores the page number in the arguments so onCreate can read it back, and also overwrites
     * the static fragment and listener fields.
     */
    public static AccountLocalFragment newInstance(int page, Remote.OnVControlListener listener) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment = new AccountLocalFragment();
        fragment.setArguments(args);
        itemListener = listener;
        return fragment;
    }
    /**
     * true asks the listener to show the detail panel, and false passes null so it goes back to
     * its default view.
     */
    public void showPlayList(boolean show){
        if (show){
            itemListener.setCurrentView(playlist_view);
        }else{
            itemListener.setCurrentView(null);
        }
    }
    /**
     * The OK button acts only when the title has at least two characters: "a" is ignored with the
     * dialog left open, and "ab" starts creation. The dialog closes at once, without waiting for
     * the network call.
     */
    public void ShowCreatePlaylist(){
        try {
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_createplaylist);

            final Button button_ok= (Button)dialog.findViewById(R.id.button_ok);
            Button button_cancel= (Button)dialog.findViewById(R.id.button_cancel);
            final EditText editText_title= (EditText)dialog.findViewById(R.id.editText_title);
            final TextView checkbox_private= (TextView) dialog.findViewById(R.id.checkbox_private);

            editText_title.setFocusable(true); editText_title.requestFocus();

            button_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String title = editText_title.getText().toString();
                    // Created on the main thread inside the click, so the toast and refresh posted
                    // to it run on the UI thread.
                    final Handler handler = new Handler();
                    if (title.length()>1) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Runs on the worker thread, with the checkbox state read
                                    // there as the private flag.
                                    final String playlist = RemotePlaylist.createPlaylist(title, ((CheckBox) checkbox_private).isChecked());


                                    // A non-empty result counts as success; an empty one gives no
                                    // toast and no refresh.
                                    if (playlist.length()>0){
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getContext(), getResources().getString(R.string.addedtoplaylist), Toast.LENGTH_SHORT).show();
                                                refresh();
                                            }
                                        });
                                    }
                                }catch(Exception e){
                                    // Creation errors are only logged, and the user sees nothing.
                                    Log.e("youtubecontrol", String.valueOf(e.getMessage()));
                                }
                            }
                        }).start();
                        dialog.dismiss();
                    }
                }
            });
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }catch(Exception e){
            Log.e("youtubev",e.getMessage());
        }
    }
    /**
     * Builds the whole UI up front; getArguments must be non-null, which holds only when the
     * fragment came from newInstance.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt(ARG_PAGE);
        // Made on the main thread here, so every runnable posted to it from worker threads updates
        // views on the UI thread.
        handler_load = new Handler();

        LayoutInflater inflater = (LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent so they can be attached as a list header and footer.
        View header = inflater.inflate(R.layout.accountlocal_header, null);
        // The same footer view is handed to both the playlist adapter and the video adapter.
        View footer_videolist = inflater.inflate(R.layout.footer_videolist, null);

        account_view = inflater.inflate(R.layout.fragment_account, null);
        playlist_view = inflater.inflate(R.layout.playlistitems,null);
        Button button_addplaylist= (Button)header.findViewById(R.id.button_addplaylist);
        button_addplaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowCreatePlaylist();
            }
        });
        // Starts empty and is filled only by load_playlist.
        playlistAdapter = new PlaylistAdapter(getActivity(), R.layout.fragment_account, new ArrayList<VideoPlaylist>());
        listView= (ListView)account_view.findViewById(R.id.playlist);
        listView.addHeaderView(header);
        playlistAdapter.setFooterView(footer_videolist, listView);
        listView.setAdapter(playlistAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header takes list position 0, so one is subtracted: tapping the first
                // playlist gives position 1 and adapter index 0.
                final VideoPlaylist playlist=playlistAdapter.get(position-1);
                // Rows with an empty id are ignored. Otherwise the id is stored first, because the
                // fetch below reads it.
                if (playlist!=null && playlist.id.length()!=0){
                    current_playlist_id=playlist.id;
                    playlist_title.setText(playlist.title);
                    showPlayList(true);
                    // false clears the old videos before the first page of this playlist is
                    // fetched.
                    show_window_playlist_videos(false,0);
                }
            }
        });
        playlistAdapter.setOnClickAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's id is used as the playlist's index in the adapter.
                final int position= v.getId();
                final VideoPlaylist playlist=playlistAdapter.get(position);
                if (playlist!=null && playlist.has()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final String[] actions={getResources().getString(R.string.delete)};
                    // A one-entry menu, so which 0 is the only choice and means delete.
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            switch (which){
                                case 0:
                                    try {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Blocking network delete, on the worker thread.
                                                final boolean deleted=RemotePlaylist.deletePlaylist(playlist.id);
                                                handler_load.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The result can arrive after the fragment is
                                                        // detached, and getResources would then throw, so
                                                        // nothing is done in that case.
                                                        if (!isAdded()) return;
                                                        if (deleted){
                                                            Toast.makeText(getContext(),getResources().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();
                                                            // Removes the deleted playlist's row, wherever it is now.
                                                            playlistAdapter.remove(playlistAdapter.items.indexOf(playlist));
                                                            playlistAdapter.notifyDataSetChanged();
                                                        }else{
                                                            Toast.makeText(getContext(),getResources().getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }).start();
                                    }catch (Exception e) {
                                    }
                                    break;
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });


        // Back hides the detail panel by passing null to the listener.
        ImageButton button_back=(ImageButton)playlist_view.findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayList(false);
            }
        });
        playlist_title = (TextView)playlist_view.findViewById(R.id.title);
        ImageButton button_playall=(ImageButton)playlist_view.findViewById(R.id.button_playall);
        button_playall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Play all needs both a listener and at least one loaded video.
                if (itemListener!=null && videoadapter.hasVideos()) {
                    HashMap<String, String> postdata = new HashMap<String, String>();

                    try {
                        // The adapter's items are sent as their toString form under "videos". An
                        // exception here leaves the map without that key, and it is still sent.
                        postdata.put("videos", videoadapter.getItems().toString());
                    } catch (Exception e) {

                    }

                    itemListener.send_action(Remote.ADD_PLAYLIST, postdata, null);
                    // One second after the send, on a handler bound to the main thread, the panel
                    // closes and the player's playlist window opens.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPlayList(false);
                            itemListener.ShowPlaylistWindow();
                            // Action 5 is sent only if Remote is not busy sending when the delayed
                            // runnable runs.
                            if (!Remote.sending){
                                itemListener.send_action(5, null,null);
                            }
                        }
                    }, 1000);

                }

            }
        });

        // Sign-in is delegated to the listener; the button is shown only while YoutubeCall reports
        // no authorization.
        button_signin=(SignInButton)account_view.findViewById(R.id.button_signin);
        button_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener!=null) itemListener.onClickSignin();
            }
        });
        Button button_logout= (Button)header.findViewById(R.id.button_logout);
        button_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored email before telling the listener to sign out.
                Config.setString("email", "");
                itemListener.onClickSignOut();
            }
        });


        // Adapter for the videos of the opened playlist, shown in the detail panel.
        videoadapter = new VideoListAdapter(getActivity(), R.layout.playlistitems);

        listview_videos=(ListView)playlist_view.findViewById(R.id.video_list);

        videoadapter.setRowLayout(R.layout.row_video_list);
        // Gets the same footer view already given to the playlist adapter.
        videoadapter.setFooterView(footer_videolist, listview_videos);
        listview_videos.setAdapter(videoadapter);

        videoadapter.setOnClickAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // As with playlists, the clicked view's id is taken as the video's adapter
                    // index.
                    final int position = v.getId();
                    final YouTubeVideo video = videoadapter.get(position);
                    if (video != null && video.hasVideo()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        final String[] actions = {getResources().getString(R.string.delete)};
                        builder.setItems(actions, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                switch (which) {
                                    case 0:
                                        try {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    boolean deleted = false;
                                                    // The delete is tried only when the video has a
                                                    // playlist item id; otherwise deleted stays false
                                                    // and the error toast is shown.
                                                    if (video.playListItemID.length() > 0) {
                                                        deleted = RemotePlaylist.deletePlaylistItem(video.playListItemID, video.videoId);
                                                    }
                                                    // Copied into a final local so the posted anonymous
                                                    // runnable can capture it.
                                                    final boolean finalDeleted = deleted;
                                                    handler_load.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (finalDeleted) {
                                                                Toast.makeText(getContext(), getResources().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();

                                                                // Removes by the index read when the menu was
                                                                // opened.
                                                                videoadapter.remove(position);
                                                                videoadapter.notifyDataSetChanged();
                                                            } else {
                                                                Toast.makeText(getContext(), getResources().getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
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
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });

        listview_videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // This list has no header, so the position is used directly as the adapter
                    // index.
                    YouTubeVideo video = videoadapter.get(position);
                    if (itemListener != null && video.hasVideo()) itemListener.onFragmentItemClick(video);
                }catch(Exception e){
                    Log.w("chatclient", "chat"+e);
                }
            }
        });
        listview_videos.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Fires when the last row is visible and the list holds more than two rows: with
                // first 5, visible 5 and total 10, 5 + 5 >= 10 so it loads. onScroll repeats while
                // the condition holds, and nothing here stops repeated calls.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount && totalItemCount>2) {
                    // Loads more only while RemotePlaylist reports further pages; true keeps the
                    // rows already shown and appends to them.
                    if (RemotePlaylist.hasMoreplaylistItems()){
                        show_window_playlist_videos(true, 0);
                        // End has been reached, start fetching new data
                    }

                }
            }
        });

        // Initial state: the playlist list is shown when authorized, and the sign-in button when
        // not.
        if (YoutubeCall.authorized()) {
            button_signin.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        else {
            button_signin.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }
    /**
     * more false clears the list and fetches the first page of current_playlist_id, and more true
     * appends the next page. A loading row is shown until the result is posted back.
     */
    void show_window_playlist_videos(final boolean more, int type){
        if (!more){
            videoadapter.clear();
        }
        videoadapter.showloading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads current_playlist_id when the worker thread runs, not when the call was
                    // made.
                    final JSONArray videos = RemotePlaylist.playlistItems(current_playlist_id,more);
                    handler_load.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                videoadapter.hideloading();
                                if (videos!=null){
                                    for (int i=0;i<videos.length();i++){
                                        YouTubeVideo v=new YouTubeVideo(videos.getJSONObject(i));
                                        // Every row gets the current playlist id as its
                                        // playListItemID, and that value is later passed to
                                        // deletePlaylistItem.
                                        v.setplayListItemID(current_playlist_id);
                                        videoadapter.addItem(v);
                                    }
                                }

                                // The no-video message appears only for an empty first page; an
                                // empty later page adds nothing and shows no message.
                                if (!more  && (videos==null || videos.length()==0)) {
                                    videoadapter.showMessage(getResources().getString(R.string.no_video), null);
                                }
                                videoadapter.notifyDataSetChanged();
                            }catch(Exception e){
                            }
                        }
                    });
                }catch(Exception e){
                    Log.e(TAG, "show_window_playlist_videos:"+e.getMessage());
                }
            }
        }).start();
    }
    /**
     * Updates visibility to match the sign-in state and reloads playlists only when authorized and
     * the tab has been shown once.
     */
    public void refresh(){
        try {
            if (YoutubeCall.authorized()) {
                button_signin.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                if (showed_tab) load_playlist();
            } else {
                button_signin.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }
    /**
     * Does nothing if onCreate has not yet built the adapter or a fetch is still running.
     * Otherwise it shows a loading row and fetches all playlists on a worker thread.
     */
    void load_playlist(){
        if (playlistAdapter!=null && !loading) {
            playlistAdapter.showloading();
            loading=true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final JSONArray lists = RemotePlaylist.playList();
                        handler_load.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The old rows are cleared only once the new result arrives,
                                    // so the previous list stays visible during the fetch.
                                    playlistAdapter.clear();
                                    playlistAdapter.hideloading();
                                    if (lists != null && lists.length() > 0) {
                                        for (int i = 0; i < lists.length(); i++) {
                                            // Each entry is parsed on its own: an entry missing a
                                            // key such as "count" is logged and skipped, and the
                                            // rest are still added.
                                            try {
                                                JSONObject o = lists.getJSONObject(i);
                                                VideoPlaylist playlist = new VideoPlaylist();
                                                playlist.id = o.getString("id");
                                                playlist.title = o.getString("title");
                                                playlist.count = o.getInt("count");
                                                playlist.thumbnail = o.getString("thumbnail");
                                                Log.i("youtubethumb", o.toString());
                                                playlistAdapter.addItem(playlist);
                                            } catch (Exception e) {
                                                Log.e(TAG, e.getMessage());
                                            }
                                        }
                                        playlistAdapter.notifyDataSetChanged();
                                    }else{
                                        // A null or empty result shows the not-found message
                                        // instead of rows.
                                        playlistAdapter.showMessage(getResources().getString(R.string.notfound));
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }
                                // Cleared on the main thread after success or a failure while
                                // handling the result, so a new load can start.
                                loading=false;
                            }
                        });
                    } catch (Exception e) {
                        // A failed fetch shows an error row whose click calls load_playlist again.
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
                                } catch (Exception e) {

                                }
                            }
                        });
                        // On a fetch error the flag is cleared here on the worker thread, before
                        // the posted error row runs.
                        loading=false;
                    }
                }
            }).start();
        }
    }
    /**
     * Returns the same account view built in onCreate every time and only refreshes its
     * visibility. A playlist load happens here only if the tab was already shown.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (YoutubeCall.authorized()) {
            button_signin.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (showed_tab) {
                load_playlist();
            }
        } else {
            button_signin.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        return account_view;
    }
    /**
     * Set the first time the tab becomes visible and never reset; refresh and onCreateView load
     * playlists only after that.
     */
    boolean showed_tab=false;
    /**
     * Each time the tab becomes visible it marks itself shown and loads playlists. If this comes
     * before onCreate, the null adapter check in load_playlist makes the load a no-op.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showed_tab=true;
            load_playlist();
        }
    }
}
