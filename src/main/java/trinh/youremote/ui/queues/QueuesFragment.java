/*
 * Shows the playback queue held in PlaylistStatic as a list and turns user taps into remote
 * actions sent through RemoteService.send_action, each given as a numeric code with an optional
 * string map. onCreateView builds the view and attaches all listeners once, then loadPlaylist
 * sends the stored queue and shows a loading state. When PlaylistStatic reports a change, refresh
 * rebuilds the adapter a second later and hides that state. Status updates from the RemoteService
 * callback are posted to a Handler, which moves the current-item highlight and the position seek
 * bar. onDestroyView clears the binding, and the delayed refresh and the status callback both
 * check it before touching views.
 */
package trinh.youremote.ui.queues;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;

import trinh.youremote.R;
import trinh.youremote.adapter.VideoListAdapter;
import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.content.Video;
import trinh.youremote.databinding.FragmentQueuesBinding;
import trinh.youremote.io.Config;
import trinh.youremote.io.Remote;
import trinh.youremote.io.RemoteService;

public class QueuesFragment extends Fragment {

    /**
     * Adapter for the queue list. It is created once per fragment instance and kept across view
     * re-creation together with viewroot.
     */
    public VideoListAdapter playlistadapter;
    /**
     * Handler used to post status updates and the delayed refresh. It is bound to the looper of
     * the thread that constructs the fragment.
     */
    Handler hander=new Handler();
    /**
     * Root view built on the first onCreateView. It stays set after onDestroyView, so later calls
     * reuse this root instead of inflating and wiring a new one.
     */
    View viewroot;
    /**
     * Set in onCreateView and cleared in onDestroyView. Null here means no view exists, and the
     * posted runnables check for that.
     */
    FragmentQueuesBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // On the first call a fresh layout is inflated. On later calls the kept root is bound
        // again, so the binding points at the same views that the listeners were attached to.
        binding = viewroot == null ? FragmentQueuesBinding.inflate(inflater, container, false) : FragmentQueuesBinding.bind(viewroot);

        ((AppCompatActivity)getActivity()).setSupportActionBar(binding.toolbar);
        binding.toolbar.setTitle(R.string.queues);

        // Setup runs only while viewroot is null, so listeners and callbacks are attached once per
        // fragment instance. Later calls bind the first root again and return it.
        if(viewroot==null) {
            try {
                viewroot = binding.getRoot();

                // The footer holds the clear button and the autoplay switch. The adapter attaches
                // it to the list through setFooterView.
                View footerview = inflater.inflate(R.layout.footer_videolist, null);
                Button btclear = (Button) footerview.findViewById(R.id.button_clear_list);
                Switch switchautoplay = (Switch) footerview.findViewById(R.id.button_auto_play);

                playlistadapter = new VideoListAdapter(getContext(),R.layout.fragment_queues);
                playlistadapter.setRowLayout(R.layout.row_video_list);
                playlistadapter.setSaveListID("playlistnow");
                playlistadapter.setTextViewCount(binding.textViewCount);
                playlistadapter.setFooterView(footerview,binding.videoList);
                playlistadapter.setShowClear(true);
                playlistadapter.setShowAuto(true);
                binding.videoList.setAdapter(playlistadapter);

                //on click action
                playlistadapter.setOnClickAction((view) -> {
                    // The clicked view's id is read as the list position, and the same value
                    // indexes both the adapter and PlaylistStatic below.
                    int position = view.getId();

                    Video video = playlistadapter.get(position);
                    // The options dialog only opens for an entry that has a video. A null or empty
                    // entry does nothing.
                    if (video != null && video.hasVideo()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        String[] items = {getResources().getString(R.string.delete),
                                getResources().getString(R.string.play_local)};

                        alert.setItems(items, (dialog, n) -> {
                            // Item 0 is the delete option; choosing the other item does nothing
                            // here. The entry is removed from the adapter and from PlaylistStatic
                            // at the same position so the two lists stay aligned. Any exception is
                            // swallowed.
                            if (n == 0) {
                                try {
                                    //delete video
                                    HashMap<String, String> data = new HashMap<>();
                                    data.put("videoid", video.videoId);
                                    RemoteService.send_action(29, data, null);
                                    playlistadapter.remove(position);
                                    PlaylistStatic.remove(position);
                                } catch (Exception ex) {
                                }
                            }

                        });
                        alert.create().show();
                    }
                });



                binding.videoList.setOnItemClickListener((parent, view, position, id) -> {
                    try {
                        Video video = playlistadapter.get(position);
                        if (video != null) {
                            // A tap sends action 4 with the video's post data, then marks that row
                            // as current without waiting for a status update.
                            RemoteService.send_action(4,video.getPostData(), null);
                            playlistadapter.setCurrent(position, binding.videoList);
                        }
                    } catch (IndexOutOfBoundsException ex) {
                    } catch (Exception ex) {
                    }
                });

                btclear.setOnClickListener((view) -> {
                    // The adapter and the shared static list are emptied together before action 26
                    // is sent.
                    playlistadapter.clear();
                    PlaylistStatic.clear();
                    RemoteService.send_action(26, null, null);
                });


                switchautoplay.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    HashMap<String, String> data = new HashMap<>();
                    // The switch state is sent as "1" for on and "0" for off.
                    data.put("auto", (isChecked ? "1" : "0"));
                    RemoteService.send_action(39, data, null);
                });

                // Every change notification from PlaylistStatic triggers refresh, which
                // reschedules a rebuild of the adapter from the static list.
                PlaylistStatic.setNotifyChange(() -> {
                    refresh();
                });

                //FOR CONTROLS VIDEO IN LIST
                binding.layoutControls.buttonPlay.setOnClickListener((view) -> {
                    // Each transport button does nothing while Remote.sending is true, so no
                    // second action is queued behind one already in flight.
                    if (Remote.sending)
                        return;
                    RemoteService.send_action(5, null, null);
                });

                binding.layoutControls.buttonPause.setOnClickListener((view) -> {
                    if (Remote.sending)
                        return;
                    RemoteService.send_action(6, null, null);
                });

                binding.layoutControls.buttonPrev.setOnClickListener((view) -> {
                    if (Remote.sending)
                        return;
                    RemoteService.send_action(20, null, null);
                });
                binding.layoutControls.buttonNext.setOnClickListener((view) -> {
                    if (Remote.sending)
                        return;
                    RemoteService.send_action(21, null, null);
                });

                binding.layoutControls.buttonVolumn.setOnClickListener((view) -> {
                    Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.controls_volumn);

                    SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.seekBar_volumn);
                    TextView bt_up = (TextView) dialog.findViewById(R.id.button_up);
                    TextView bt_down = (TextView) dialog.findViewById(R.id.button_down);

                    bt_down.setOnClickListener((view_bt) -> {
                        // Steps are 10 and clamped to 0..100, matching the seek bar max set below.
                        // For example, 5 goes to -5 and is clamped to 0, and 95 goes to 105 and is
                        // clamped to 100. The new value is shared through Remote.current_volumn
                        // and sent with action 12.
                        Remote.current_volumn -= 10;
                        if (Remote.current_volumn < 0) {
                            Remote.current_volumn = 0;
                        }

                        seekbar.setProgress(Remote.current_volumn);
                        HashMap<String, String> data = new HashMap<>();
                        data.put("progress", "" + Remote.current_volumn);
                        RemoteService.send_action(12, data, null);
                    });

                    bt_up.setOnClickListener((view_bt) -> {
                        Remote.current_volumn += 10;
                        if (Remote.current_volumn > 100) {
                            Remote.current_volumn = 100;
                        }

                        seekbar.setProgress(Remote.current_volumn);
                        HashMap<String, String> data = new HashMap<>();
                        data.put("progress", "" + Remote.current_volumn);
                        RemoteService.send_action(12, data, null);
                    });

                    seekbar.setMax(100);
                    seekbar.setProgress(Remote.current_volumn);
                    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        // Holds the last value the user dragged to, or -1. Programmatic
                        // setProgress calls from the buttons pass fromUser false and reset it, so
                        // onStopTrackingTouch only sends volumes the user dragged to.
                        int progess_ed = -1;

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                            if (b) {
                                progess_ed = progress;
                            } else {
                                progess_ed = -1;
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            if (progess_ed > -1) {
                                // The stored volume is updated first so the up/down buttons
                                // continue from the dragged value.
                                Remote.current_volumn = progess_ed;

                                HashMap<String, String> data = new HashMap<>();
                                data.put("progress", "" + progess_ed);
                                RemoteService.send_action(12, data, null);

                                progess_ed = -1;
                            }
                        }
                    });

                    dialog.show();
                });

                // The position bar works in thousandths of the video length; dragging to 500 sends
                // "500" with action 7 when the touch ends.
                binding.layoutControls.seekBarPlay.setMax(1000);
                binding.layoutControls.seekBarPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    int progess_ed = -1;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        if (b) {
                            progess_ed = progress;
                        } else {
                            progess_ed = -1;
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // As with the volume bar, only a user drag is sent. The pending value is
                        // reset before sending so a later stop without a new drag sends nothing.
                        if (progess_ed > -1) {
                            try {
                                HashMap<String, String> data = new HashMap<>();
                                data.put("progress", "" + progess_ed);
                                progess_ed = -1;

                                RemoteService.send_action(7, data, null);
                            } catch (Exception ex) {
                            }
                        }
                    }
                });

                //CURRENT POSITION
                RemoteService.setChangeStatusCallback((String videoid,long time, long duration_current) -> {
                    // The callback's work is posted to hander so all view changes run on that
                    // handler's thread. Binding is checked inside the posted run because the view
                    // may be destroyed by then.
                    hander.post(() ->{
                        try{
                            if (videoid.length() > 0 && binding!=null) {
                                Log.i("youtubelist",(playlistadapter.isCurrent(videoid)?"is current":"not current"));
                                // The row is moved only when the reported video is not already
                                // current. getVideoPosition looks the id up in the adapter before
                                // setCurrent highlights it.
                                if(!playlistadapter.isCurrent(videoid)){
                                    int current = playlistadapter.getVideoPosition(videoid);
                                    playlistadapter.setCurrent(current,binding.videoList);
                                }
                            }

                            if (time >= 0 && binding!=null) {
                                // time is the total length and duration_current the elapsed time,
                                // scaled to 0..1000. For example, 50 of 200 gives 50*1000/200 =
                                // 250. A total of 0 gives 0.
                                int progress = time>0?(int)(duration_current * 1000 / time):0;
                                Log.i("youtubeplayer","duration: "+time+"|progress: "+progress+"|duration_current: "+duration_current);
                                // Values outside 0..1000, such as elapsed time beyond the total,
                                // leave both the bar and the time text unchanged.
                                if (progress >= 0 && progress <= 1000) {
                                    binding.layoutControls.seekBarPlay.setProgress(progress);
                                    binding.layoutControls.textViewShowtime.setText(Remote.parseTime(duration_current)+"/"+Remote.parseTime(time));
                                }
                            }
                        }
                        catch (Exception ex){
                            Log.e("youtubecontrol","error onChangeCurrentDuration: "+ex.getMessage());
                        }
                    });
                });
            }
            catch (Exception e){
                Log.e("youtubecontrol","error:"+e.getMessage());
            }

            // Runs only on the first view creation, after the listeners are attached, so the
            // change notification that follows reaches refresh.
            loadPlaylist();


            //ads
            AdsInit();
        }

        return viewroot;
    }


    /**
     * Hides both the banner and its layout when the paid flag is set or the config value
     * showads_banner_playlist is 0. MobileAds is initialized only when ads are not removed.
     */
    void AdsInit(){
        try {
            AdView adbanner = (AdView) viewroot.findViewById(R.id.adView);
            LinearLayout adLayout_banner = (LinearLayout) viewroot.findViewById(R.id.adLayout);

            if(!Config.getBoolean("remove_ads_paid",false)) {
                MobileAds.initialize(getContext());
                if(Config.getInt("showads_banner_playlist",0)==0){
                    adLayout_banner.setVisibility(View.GONE);
                    adbanner.setVisibility(View.GONE);
                }
                else {
                    adbanner.loadAd(new AdRequest.Builder().build());
                    adbanner.setVisibility(View.VISIBLE);
                    adLayout_banner.setVisibility(View.VISIBLE);
                    Log.i("googleads","showed ads search");
                }
            }
            else{
                adbanner.setVisibility(View.GONE);
                adLayout_banner.setVisibility(View.GONE);
            }
        }
        catch (Exception ex){
            Log.e("adsss","err: "+ex.getMessage());
        }
    }

    public void loadPlaylist() {
        try {
            //Update to box
            HashMap<String, String> data = new HashMap<>();

            // The store is loaded only when PlaylistStatic holds no videos, so an in-memory queue
            // takes precedence over the stored one.
            if(!PlaylistStatic.hasVideo()){
                PlaylistStatic.loadDB();
            }
            // The whole queue is sent as the string form of getItems with action 24. The loading
            // indicator stays until refresh hides it.
            data.put("videos", PlaylistStatic.getItems().toString());
            RemoteService.send_action(24, data, null);
            playlistadapter.showloading();
        } catch (Exception ex) {
        }
    }

    public void refresh() {
        // Binding is checked when the refresh is scheduled and again when it runs, as the view may
        // be gone by then. An error within the delayed run falls to the catch, which shows the
        // no-video message.
        if ( binding == null) {
            Log.e("youtuberemote", "queues bing null");
            return;
        }

        // The rebuild runs 1000 ms later, and each call schedules its own run.
        hander.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (binding == null) return;
                try {
                    // The autoplay control is shown or hidden from the shared flag before the list
                    // is rebuilt.
                    playlistadapter.setShowAuto(PlaylistStatic.hasAutoPlay);
                    if (PlaylistStatic.hasVideo()) {
                        playlistadapter.clear();
                        // The current position is read before the adapter is refilled and is
                        // applied after all items are added. An item that fails to add is skipped,
                        // so later rows can shift against that position.
                        int current = PlaylistStatic.getCurrentPos();
                        for (Video vd : PlaylistStatic.videos) {
                            try {
                                playlistadapter.addItem(vd);
                            } catch (Exception ex) {

                            }
                        }
                        playlistadapter.setCurrent(current, binding.videoList);
                        playlistadapter.notifyDataSetChanged();
                    } else {
                        // An empty static list shows the no-video message instead of clearing the
                        // adapter.
                        playlistadapter.showMessage(getResources().getString(R.string.no_video), null);
                    }

                    playlistadapter.hideloading();
                } catch (Exception ex) {
                    playlistadapter.showMessage(playlistadapter.getContext().getString(R.string.no_video), null);
                    Log.e("youtube", "error list: " + ex.getMessage());
                }
            }
        },1000);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the binding is dropped; viewroot and the adapter survive, so pending runnables see
        // null and return, and the next onCreateView rebinds the same root.
        binding = null;
    }
}
