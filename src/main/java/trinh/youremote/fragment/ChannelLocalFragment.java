/*
 * Shows the signed-in user's YouTube subscriptions in a list and, when one is tapped, a second
 * view that lists that channel's videos page by page through a shared YoutubeCall. Both views are
 * inflated once in onCreate and kept in static fields. The video view is not returned from
 * onCreateView; it is handed to the host listener through showPlayList. Network calls run on plain
 * threads and post their results back through handler_load, so adapters change only on the main
 * thread. channelloading and flag_loading keep each kind of load from overlapping, and
 * subscriptions load when the tab becomes visible while authorized, or on refresh once the tab has
 * been shown.
 */
package trinh.youremote.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import trinh.youremote.R;
import trinh.youremote.adapter.PlaylistAdapter;
import trinh.youremote.adapter.VideoListAdapter;
import trinh.youremote.content.VideoPlaylist;
import trinh.youremote.content.YouTubeVideo;
import trinh.youremote.io.Remote;
import trinh.youremote.io.RemotePlaylist;
import trinh.youremote.io.YoutubeCall;

public class ChannelLocalFragment extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";
    /**
     * Set by newInstance to the most recently created instance; each call replaces it.
     */
    public static ChannelLocalFragment fragment;
    /**
     * Static, so the views inflated by the latest onCreate are the ones every instance returns
     * from onCreateView or passes to the listener.
     */
    private static View channels_view, playlist_view;
    /**
     * Shared host callback set in newInstance; showPlayList calls it without a null check, so it
     * must be set before the video view is opened or closed.
     */
    private static Remote.OnVControlListener itemListener;
    private PlaylistAdapter channelAdapter;
    VideoListAdapter videoadapter;
    private ListView listView, listview_videos;
    /**
     * Created in onCreate on the main thread; worker threads post every adapter and toast update
     * through it.
     */
    Handler handler_load;
    private TextView playlist_title;
    private SignInButton button_signin;
    private int mPage;
    /**
     * Becomes true the first time the tab is shown; refresh reloads subscriptions only after that.
     */
    boolean showed_tab = false;
    private boolean subscriptions_loaded = false, channelloading = false;
    /**
     * Id of the last tapped subscription row; the video search reads it, so it is set before
     * show_window_playlist_videos(false) runs.
     */
    private String current_playlist_id = "";
    /**
     * One YoutubeCall is reused for every page, so hasMoreSearch and a continuing search (more =
     * true) refer to the last search started.
     */
    private YoutubeCall youtube;
    /**
     * Keeps scroll callbacks from starting a second video fetch while one is running; the worker
     * thread clears it when it finishes.
     */
    private boolean flag_loading = false;

    /**
     * The page number goes into the arguments, but the listener is only stored statically, so a
     * fragment the system recreates keeps whichever listener was stored last.
     */
    public static ChannelLocalFragment newInstance(int page, Remote.OnVControlListener listener) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment = new ChannelLocalFragment();
        fragment.setArguments(args);
        itemListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on newInstance having set the arguments; without them getArguments() is null and
        // this line throws.
        mPage = getArguments().getInt(ARG_PAGE);
        handler_load = new Handler();
        // The views are inflated here with no parent, so they exist before onCreateView runs and
        // can be shown by the listener outside this fragment's container.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        channels_view = inflater.inflate(R.layout.fragment_channels, null);
        playlist_view = inflater.inflate(R.layout.playlistitems, null);
        // The same footer view instance is passed to both adapters below.
        View footer_videolist = inflater.inflate(R.layout.footer_videolist,null);

        youtube = new YoutubeCall();
        // Each search page asks for up to 50 results.
        youtube.setLimit(50L); //set limit youtube
        button_signin = (SignInButton)channels_view.findViewById(R.id.button_signin);
        button_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemListener!=null){
                    itemListener.onClickSignin();
                }
            }
        });

        channelAdapter = new PlaylistAdapter(getActivity(), R.layout.fragment_channels, new ArrayList<VideoPlaylist>());
        listView = (ListView) channels_view.findViewById(R.id.channels);
        channelAdapter.setFooterView(footer_videolist, listView);
        channelAdapter.setRowLayout(R.layout.row_list_channel);
        listView.setAdapter(channelAdapter);
        // The adapter calls this for a row's action control; the control's id is used as the row
        // position.
        channelAdapter.setOnClickAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = v.getId();
                final VideoPlaylist subscription = channelAdapter.get(position);
                // Only rows whose has() is true open the delete menu.
                if(subscription!=null && subscription.has()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    String[] actions = {getResources().getString(R.string.delete)};

                    // The menu has one item, so index 0 is always delete.
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case 0:
                                    try{
                                        // The delete request runs on its own thread; the toast and
                                        // the row removal are posted through handler_load because
                                        // they must run on the main thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // subscriptionID is filled in load_subscriptions
                                                // from the same chanelId field as the row id.
                                                final boolean deleted = RemotePlaylist.deleteSubscription(subscription.subscriptionID);
                                                handler_load.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if(deleted){
                                                            Toast.makeText(getContext(), getResources().getString(R.string.deleted_success), Toast.LENGTH_SHORT).show();
                                                            // Removes the deleted subscription's row, wherever
                                                            // it is now.
                                                            channelAdapter.remove(channelAdapter.items.indexOf(subscription));
                                                            channelAdapter.notifyDataSetChanged();
                                                        }else{
                                                            Toast.makeText(getContext(), getResources().getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }).start();
                                    }catch (Exception e){

                                    }
                                    break;
                            }
                        }
                    });
                    AlertDialog dialog=builder.create();
                    dialog.show();
                }
            }
        });
        // Tapping a row with a non-empty id shows its title, hands the video view to the listener
        // and starts a fresh first page; any exception here is ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    VideoPlaylist playlist = channelAdapter.get(position);
                    if(playlist!=null && playlist.id.length() != 0){
                        current_playlist_id = playlist.id;
                        playlist_title.setText(playlist.title);
                        showPlayList(true);
                        // false clears the video list and starts a new search rather than
                        // continuing the last one.
                        show_window_playlist_videos(false); //show window list videos
                    }
                }catch (Exception e){

                }
            }
        });

        ImageButton button_back = (ImageButton)playlist_view.findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayList(false);
            }
        });

        playlist_title = (TextView)playlist_view.findViewById(R.id.title);

        ImageButton button_playall = (ImageButton)playlist_view.findViewById(R.id.button_playall);
        button_playall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires at least one loaded video; the whole adapter list is sent as text under
                // the key "videos".
                if(itemListener!=null && videoadapter.hasVideos()){
                    HashMap<String, String> postdata = new HashMap<String, String>();
                    try{
                        postdata.put("videos", videoadapter.getItems().toString());
                    }catch (Exception e){}
                    itemListener.send_action(Remote.ADD_PLAYLIST, postdata,null);
                    // After one second the video view is closed and the host is asked to show its
                    // playlist window.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPlayList(false);
                            itemListener.ShowPlaylistWindow();
                        }
                    }, 1000);
                }
            }
        });

        videoadapter = new VideoListAdapter(getActivity(), R.layout.playlistitems);
        listview_videos = (ListView)playlist_view.findViewById(R.id.video_list);
        videoadapter.setRowLayout(R.layout.row_video_list);
        videoadapter.setFooterView(footer_videolist, listview_videos);
        // A tap sends the row's video to the listener, but only when the row holds a video.
        listview_videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    YouTubeVideo video = videoadapter.get(position);
                    if(itemListener!=null && video.hasVideo()){
                        itemListener.onFragmentItemClick(video); //send video details
                    }
                }catch (Exception e){
                    Log.w("chatclient","chat"+e);
                }
            }
        });
        listview_videos.setAdapter(videoadapter);
        listview_videos.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Loads the next page when the last visible row reaches the end, the list has more
                // than two rows and YoutubeCall reports more results; e.g. 20 rows with rows 12–19
                // visible gives 12 + 8 = 20 ≥ 20. flag_loading stops repeated scroll events from
                // starting more than one load.
                if(firstVisibleItem+ visibleItemCount >=totalItemCount && totalItemCount >2 && youtube.hasMoreSearch()){
                    show_window_playlist_videos(true);
                }
            }
        });

        // The sign-in button and the subscription list are shown one at a time, chosen by
        // YoutubeCall.authorized().
        if(YoutubeCall.authorized()){
            button_signin.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }else{
            button_signin.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Passing null tells the listener to leave the video view and return to the subscription list.
     */
    public void showPlayList(boolean show){
        if(show)
            itemListener.setCurrentView(playlist_view);
        else
            itemListener.setCurrentView(null);
    }

    /**
     * Reapplies the sign-in state, for instance after the user signs in, and reloads subscriptions
     * only if the tab has already been shown; any exception is swallowed.
     */
    public void refresh(){
        try{
            if(YoutubeCall.authorized()){
                button_signin.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                if(showed_tab){
                    load_subscriptions();
                }
            }else{
                button_signin.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }catch (Exception e){

        }
    }

    /**
     * more = true appends the next page of the current search; more = false first clears the list.
     */
    void show_window_playlist_videos(final boolean more){ //show playlist videos
        if(!flag_loading){
            flag_loading = true;
            if(!more){
                videoadapter.clear();
            }
            // The loading row is shown before the thread starts and is hidden again on both the
            // success and the error path.
            videoadapter.showloading();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Results are ordered by "date". more tells YoutubeCall whether to
                        // continue from the previous page.
                        final List<SearchResult> videos = youtube.search(null,current_playlist_id,"date",more);
                        handler_load.post(new Runnable() {
                            @Override
                            public void run() {
                                videoadapter.hideloading();
                                if(videos!=null){
                                    for(SearchResult item:videos){
                                        try{
                                            YouTubeVideo v = new YouTubeVideo();
                                            // The result kind picks the id field: channel results
                                            // and unknown kinds are skipped with continue, while
                                            // playlist and video results fill their id and go on
                                            // to the shared fields.
                                            switch (YouTubeVideo.parseType(item.getId().getKind()))
                                            {
                                                case "channel":
                                                    v.setChannel(item.getId().getChannelId());
                                                    continue;
                                                case "playlist":
                                                    v.setListId(item.getId().getPlaylistId());break;
                                                case "video":
                                                    v.setVideoId(item.getId().getVideoId());break;
                                                default:
                                                    continue;
                                            }
                                            v.setTitle(item.getSnippet().getTitle());
                                            v.setThumbnail(item.getSnippet().getThumbnails().getMedium().getUrl());
                                            v.setAuthor(item.getSnippet().getChannelTitle());
                                            v.setChanelId(item.getSnippet().getChannelId());
                                            // Optional details sit in their own try, so a missing
                                            // value drops only that detail and the item is still
                                            // added.
                                            try {
                                                String duration = item.getEtag(); //get video duration
                                                // The etag text is kept only when it is under 10
                                                // characters and has a colon after its first
                                                // character, e.g. "4:05".
                                                if (duration.length() < 10 && duration.indexOf(":") > 0) {
                                                    v.setDuration(duration);
                                                }
                                                String viewCount = item.getSnippet().getDescription(); //get video viewCount
                                                // Kept only when the description contains "views: ",
                                                // with that prefix removed, e.g. "views: 120"
                                                // becomes "120".
                                                if (viewCount.indexOf("views: ") > -1){
                                                    v.setViewCount(viewCount.replace("views: ", ""));
                                                }
                                                String published = item.getSnippet().getLiveBroadcastContent(); //get video published
                                                // Kept as is, prefix included, only when it contains
                                                // "published:".
                                                if (published.indexOf("published:") > -1){
                                                    v.setCreatedDate(published);
                                                }
                                            }catch (Exception e){
                                            }
                                            videoadapter.addItem(v);
                                        }catch (Exception e){

                                        }
                                    }
                                    // Only a first page with no results shows the no-video
                                    // message; an empty later page adds nothing.
                                    if(!more && videos.isEmpty()){
                                        videoadapter.showMessage(getResources().getString(R.string.no_video), null);
                                    }
                                    videoadapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }catch (Exception e){
                        // On failure the message offers a retry that repeats the same call with
                        // the same more value.
                        handler_load.post(new Runnable() {
                            @Override
                            public void run() {
                                videoadapter.hideloading();
                                videoadapter.showMessage(getResources().getString(R.string.error_loading), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        show_window_playlist_videos(more);
                                    }
                                });
                            }
                        });
                    }
                    // Cleared on the worker thread once the result or error has been posted, so
                    // the next scroll or retry can start a load.
                    flag_loading = false;
                }
            }).start();
        }
    }

    /**
     * channelloading keeps a second load from starting while one runs. It is reset on both the
     * success and the error path. subscriptions_loaded is set true here and false when nothing is
     * found.
     */
    void load_subscriptions(){
        // Does nothing before onCreate has built channelAdapter, or while a load is already
        // running.
        if(channelAdapter!=null && !channelloading){
            subscriptions_loaded = true;
            channelAdapter.showloading();
            channelloading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Expects a JSON array of objects with chanelId, title and thumbnail
                        // strings; an entry missing any of them is skipped by the inner catch.
                        final JSONArray list = RemotePlaylist.subscriptions();
                        handler_load.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    // Clearing first makes each load replace the list rather than
                                    // add to it.
                                    channelAdapter.clear();
                                    if(list!=null && list.length()>0){

                                        for (int i=0;i<list.length();i++){
                                            try{
                                                JSONObject subscription = list.getJSONObject(i);
                                                VideoPlaylist playlist = new VideoPlaylist();
                                                // Both the row id used to open videos and the id
                                                // used for deletion come from chanelId.
                                                playlist.setId(subscription.getString("chanelId"));
                                                playlist.setsubscriptionID(subscription.getString("chanelId"));
                                                playlist.setTitle(subscription.getString("title"));
                                                playlist.setThumbnail(subscription.getString("thumbnail"));
                                                channelAdapter.addItem(playlist);
                                            }catch (Exception e){

                                            }
                                        }
                                    }else{
                                        // A null or empty array shows the not-found message.
                                        channelAdapter.showMessage(getResources().getString(R.string.notfound));
                                        subscriptions_loaded = false;
                                    }
                                }catch (Exception e){
                                }
                                channelloading = false;
                            }
                        });
                    }catch (Exception e){
                        handler_load.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    channelAdapter.hideloading();
                                    // The retry button simply runs load_subscriptions again.
                                    channelAdapter.showMessage(getResources().getString(R.string.error_loading), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            load_subscriptions();
                                        }
                                    });
                                }catch (Exception e){

                                }
                            }
                        });
                        // On this path the flag is reset on the worker thread; on success it is
                        // reset inside the posted runnable.
                        channelloading = false;
                    }
                }
            }).start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(YoutubeCall.authorized()){
            button_signin.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }else{
            button_signin.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        return channels_view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            showed_tab = true;
            if(YoutubeCall.authorized()){
                load_subscriptions(); //reload list channel
            }
        }
    }
}
