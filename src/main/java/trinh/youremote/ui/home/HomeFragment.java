/*
 * Shows a pageable list of videos from YoutubeCall.videos, loaded on a worker thread and applied
 * on the main thread through handler_load. Scrolling to the end of the list loads the next page,
 * tapping a video opens DialogOpen, and a failed load retries every 2000 ms while the fragment is
 * still attached. The list setup runs once and is kept in viewroot, while the toolbar title and
 * the banner ad setup in AdsInit run on every onCreateView. flag_loading lets only one load run at
 * a time.
 */
package trinh.youremote.ui.home;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

import trinh.youremote.R;
import trinh.youremote.RemoteActivity;
import trinh.youremote.adapter.VideoListAdapter;
import trinh.youremote.content.Video;
import trinh.youremote.databinding.FragmentHomeBinding;
import trinh.youremote.io.Config;
import trinh.youremote.io.YoutubeCall;
import trinh.youremote.popup.DialogOpen;

public class HomeFragment extends Fragment {

    private FragmentHomeBinding binding;
    VideoListAdapter videoadapter;
    ListView listview;
    View viewroot, footer_videolist;
    private boolean flag_loading = false;
    Handler handler_load;
    /**
     * A single instance for the fragment's lifetime, so its paging position carries across calls
     * to loadvideos.
     */
    private YoutubeCall youtube = new YoutubeCall();
    private String countryCode = "";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = FragmentHomeBinding.inflate(inflater, container, false);

        AppCompatActivity appActivity = ((AppCompatActivity) getActivity());
        if (appActivity.getSupportActionBar() != null) {
            appActivity.setSupportActionBar(RemoteActivity.binding.appBarMain.toolbar);
            appActivity.getSupportActionBar().show();
            RemoteActivity.binding.appBarMain.toolbar.setTitle(R.string.title_home);
        }

        // The list, adapter, listeners and first load are set up only on the first call, and later
        // calls reuse the cached root.
        if (viewroot == null) {
            Log.i("frame", "home init");
            viewroot = binding.getRoot();

            videoadapter = new VideoListAdapter(getActivity(), R.layout.fragment_home);
            footer_videolist = inflater.inflate(R.layout.footer_videolist, null);
            handler_load = new Handler();

            listview = (ListView) viewroot.findViewById(R.id.video_list);
            videoadapter.setFooterView(footer_videolist, listview);
            videoadapter.setRowLayout(R.layout.row_video_list);

            listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // Requests the next page only when more than two rows exist and
                        // YoutubeCall reports more videos.
                        if (totalItemCount > 2 && youtube.hasMoreVideos()) {
                            loadvideos(true);
                        }
                    }
                }
            });

            listview.setOnItemClickListener((parent, view, position, id) -> {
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
            });

            listview.setAdapter(videoadapter);
            Handler handler = new Handler();
            // The first load starts 2000 ms after the view is first created.
            handler.postDelayed(() -> loadvideos(false), 2000);

        }

        AdsInit();
        return viewroot;
    }

    void AdsInit() {
        try {
            AdView mAdView = viewroot.findViewById(R.id.adView);
            LinearLayout adLayout = viewroot.findViewById(R.id.adLayout);
            // A true remove_ads_paid hides the ad and its layout; otherwise the ads library is
            // initialized and the banner is shown only when showads_banner is non-zero.
            boolean removeads = Config.getBoolean("remove_ads_paid", false);
            if (removeads == false) {
                MobileAds.initialize(getContext());
                int show = Config.getInt("showads_banner", 0);
                if (show != 0) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                    mAdView.setVisibility(View.VISIBLE);
                    adLayout.setVisibility(View.VISIBLE);
                    Log.i("googleads", "showed ads search");
                } else {
                    // Only the layout is hidden here, and the AdView itself is left with no ad
                    // loaded.
                    adLayout.setVisibility(View.GONE);
                }
            } else {
                mAdView.setVisibility(View.GONE);
                adLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.e("adsss", "err: " + e.getMessage());
        }

    }

    public void loadvideos(final boolean more) {
        // Any call made while a load runs is dropped, including a fresh load with more=false.
        if (flag_loading) return;
        flag_loading = true;
        if(!more)videoadapter.clear();
        videoadapter.showloading();
        final Thread t = new Thread(() -> {
            try {
                final List<Video> videos = youtube.videos(null, countryCode, null, null, more);
                // A null result throws here and is handled like a failed request by the retry path
                // below.
                Log.v("youtubevideos", videos.toString());
                handler_load.post(() -> {
                    try {
                        // Errors while adding rows are logged, and rows added before the error
                        // stay in the list.
                        videoadapter.hideloading();
                        for (Video video : videos) {
                            videoadapter.addItem(video);
                        }
                        if (!more && videos.isEmpty()) {
                            videoadapter.showMessage(getResources().getString(R.string.no_video) + "." +
                                    getResources().getString(R.string.use_search), null);
                        }
                        videoadapter.notifyDataSetChanged();
                        Log.i("youtubesearch", "videoadapter:" + videos.size());
                    } catch (Exception e) {
                        Log.e("youtubehome", e.toString());
                    }

                });
            } catch (Exception e) {
                Log.e("youtubehome", e.toString());
                // A failure retries after 2000 ms with the same more value, and keeps retrying for
                // as long as failures continue and the fragment is not destroyed.
                handler_load.postDelayed(() -> {
                    if (getActivity() != null) loadvideos(more);
                }, 2000);

            }
            // Cleared on the worker thread, so after a failure the flag is already false when the
            // delayed retry calls loadvideos.
            flag_loading = false;
        });
        t.start();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the binding is dropped, and viewroot is kept for reuse on the next onCreateView.
        binding = null;
    }
}
