/*
 * Shows a scrolling list of videos fetched through YoutubeCall, twenty per page, for the country
 * of the device's default locale. onCreate builds the adapter, footer and UI handler, and
 * onCreateView inflates the view once, wires the scroll and click listeners and schedules the
 * first load. loadvideos runs each fetch on a new worker thread, guarded by flag_loading, then
 * posts the results to handler_load, which turns each Video into a YouTubeVideo row. A tapped row
 * is passed to the static listener set by newInstance. A failed fetch shows a retry message and
 * may switch the API key.
 */
package trinh.youremote.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.api.services.youtube.model.Video;

import java.util.List;
import java.util.Locale;

import trinh.youremote.R;
import trinh.youremote.adapter.VideoListAdapter;
import trinh.youremote.content.YouTubeVideo;
import trinh.youremote.io.Config;
import trinh.youremote.io.Remote;
import trinh.youremote.io.YoutubeCall;

public class HomeFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String ARG_PAGE = "ARG_PAGE";
    /**
     * Holds the most recent instance built by newInstance; each call overwrites it.
     */
    public static HomeFragment fragment;
    private int mPage;
    private View view;
    ListView listview;
    /**
     * Static, so it is shared by every instance, and the last newInstance call decides which
     * listener receives clicks.
     */
    static private Remote.OnVControlListener itemListener;
    private String countryCode;
    /**
     * Volatile because the main thread sets it and the worker thread clears it; while it is true,
     * further loadvideos calls return at once.
     */
    private volatile boolean flag_loading = false;
    private YoutubeCall youtube = new YoutubeCall();
    VideoListAdapter videoadapter;
    View footer_videolist;

    public HomeFragment() {
        youtube.setLimit(20);
        try {
            countryCode = Locale.getDefault().getCountry();
            Log.i("youtube", "countryCode: " + countryCode);
        }
        catch(Exception e){
            Log.e("youtube", "countryCode: " + e.getMessage());
        }
    }

    /**
     * The page number goes into the arguments Bundle so that onCreate can read it back after the
     * fragment is recreated.
     */
    public static HomeFragment newInstance(int page, Remote.OnVControlListener listener) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment = new HomeFragment();
        fragment.setArguments(args);
        itemListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance; a fragment made with the bare constructor has
        // none, so this read fails.
        mPage = getArguments().getInt(ARG_PAGE);
        videoadapter = new VideoListAdapter(getActivity(), R.layout.fragment_home);
        footer_videolist = ( (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_videolist, null);
        // Created in onCreate on the main thread, so runnables the worker thread posts here run on
        // the UI thread, where the adapter may be touched.
        handler_load = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is kept across onCreateView calls, so a returning fragment reuses its list and
        // does not schedule another initial load.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home, container, false);
            listview = (ListView) view.findViewById(R.id.video_list);
            videoadapter.setFooterView(footer_videolist, listview);
            videoadapter.setRowLayout(R.layout.row_video_list);
            listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Loads the next page once the last row is visible. Example: firstVisibleItem
                    // 15, visibleItemCount 6 and totalItemCount 21 give 21 >= 21, so it loads. The
                    // count above 2 keeps a nearly empty list from triggering it, and repeated
                    // scroll events are absorbed by flag_loading.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 2 && youtube.hasMoreVideos()) {
                        loadvideos(true);
                    }
                }
            });
            listview.setOnItemClickListener(this);
            listview.setAdapter(videoadapter);

            // The first page is requested 2000 ms after the view is built, not at once.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadvideos(false);
                }
            }, 2000);

        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            YouTubeVideo video = videoadapter.get(position);
            // Only rows whose YouTubeVideo has a video are passed on; any exception is logged and
            // the tap is ignored.
            if ((itemListener != null) && video.hasVideo()) {
                itemListener.onFragmentItemClick(video);
            }
        } catch (Exception e) {
            Log.w("chatclient", "chat" + e);
        }
    }


    Handler handler_load;
    /**
     * With more false, the adapter is cleared and the first page is requested; with more true, the
     * next page is appended. The loading row is shown before the thread starts and hidden when
     * results or an error arrive.
     */
    public void loadvideos(final boolean more) {
        if (!flag_loading) {
            flag_loading = true;
            if (!more) {
                videoadapter.clear();
            }
            videoadapter.showloading();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        final List<Video> videos = youtube.videos(null, countryCode, null, null, more);
                        Log.v("youtube", videos.toString());
                        // Update UI in UIThread
                        handler_load.post(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    videoadapter.hideloading();
                                    for (Video item : videos) {
                                        try {
                                            // Items whose status is reported as not embeddable are
                                            // skipped; if the status is missing, the catch
                                            // swallows the exception and the item is kept.
                                            if(!item.getStatus().getEmbeddable()) {
                                                Log.i("youtubehome", "not playable : " + item.getId());
                                                continue;
                                            }
                                        }
                                        catch(Exception e){}

                                        try {
                                            YouTubeVideo v = new YouTubeVideo();
                                            // Only video and playlist kinds reach the field
                                            // copying below; a channel records its id but then
                                            // continues, so, like unknown kinds, it is never
                                            // added.
                                            switch (YouTubeVideo.parseType(item.getKind())) {
                                                case "video":
                                                    v.setVideoId(item.getId());
                                                    break;
                                                case "playlist":
                                                    v.setListId(item.getId());
                                                    break;
                                                case "channel":
                                                    v.setChannel(item.getId());
                                                    continue;
                                                default:
                                                    continue;
                                            }
                                            // Title, medium thumbnail, channel title and channel
                                            // id are required: an exception here jumps to the
                                            // catch below and drops the item. The fields that
                                            // follow are optional, each in its own try.
                                            v.setTitle(item.getSnippet().getTitle());
                                            v.setThumbnail(item.getSnippet().getThumbnails().getMedium().getUrl());
                                            v.setAuthor(item.getSnippet().getChannelTitle());
                                            v.setChanelId(item.getSnippet().getChannelId());
                                            try {
                                                v.setchannelThumbnail(item.getSnippet().getThumbnails().getStandard().getUrl());
                                            } catch (Exception e) {
                                            }
                                            try {
                                                v.setViewCount(item.getStatistics().getViewCount().longValue());
                                            } catch (Exception e) {
                                            }
                                            try {
                                                // Date and like count share one try, so a missing
                                                // like count leaves the date already set.
                                                v.setCreatedDate(item.getSnippet().getPublishedAt().toString());
                                                v.setLikeCount(item.getStatistics().getLikeCount().longValue());
                                            } catch (Exception e) {
                                            }
                                            try {
                                                // The caption value replaces the created date only
                                                // when it contains "published:".
                                                String published = item.getContentDetails().getCaption();
                                                if (published.indexOf("published:") > -1)
                                                    v.setCreatedDate(published);
                                            }catch(Exception e){}
                                            try {
                                                v.setDuration(item.getContentDetails().getDuration());
                                            }catch(Exception e){}

                                            videoadapter.addItem(v);
                                        } catch (Exception ce) {
                                            Log.e("youtubehome", ce.toString());
                                        }
                                    }

                                    // The no-video message appears only for an empty first page; a
                                    // page whose items were all filtered out is not empty, so no
                                    // message is shown.
                                    if (!more && videos.isEmpty()) {
                                        videoadapter.showMessage(getResources().getString(R.string.no_video), null);
                                    }
                                    videoadapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    Log.e("youtubehome", e.toString());
                                }
                            }

                        });

                    } catch (Exception e) {

                        try {
                            // Clears the credential and shows an error row whose click repeats the
                            // same load, first page or next page alike.
                            YoutubeCall.setCredential(null);
                            handler_load.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        videoadapter.hideloading();
                                        videoadapter.showMessage(getResources().getString(R.string.error_loading), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                loadvideos(more);
                                            }
                                        });
                                    }catch(Exception se){}
                                }
                            });
                            // A quota error switches once to the configured LIMITKEY if one exists
                            // and has not been used; otherwise it turns on use_search_web. A null
                            // message throws here and is swallowed by the catch below.
                            if(e.getMessage().indexOf("usageLimits")>-1){
                                if(Config.getString("LIMITKEY","").length()>0 && !YoutubeCall.used_limitkey){
                                    YoutubeCall.YoutubeKey = Config.getString("LIMITKEY","");
                                    YoutubeCall.used_limitkey = true;
                                    YoutubeCall.usenewkey = true;
                                }
                                else
                                    Config.setBoolean("use_search_web",true);
                            }
                        }
                        catch(Exception e2){}
                        Log.e("youtubehome", e.toString());
                    }
                    // Cleared on the worker thread after either outcome, so the next scroll or
                    // retry can start a new fetch.
                    flag_loading = false;
                }
            }).start();
        }
    }


}
