/*
 * Searches videos and shows them in a paged list, taking queries from typed text, autocomplete
 * picks and speech recognition. onCreateView wires the listeners only on the first build; each
 * query then goes through onSearch, which empties the list and swaps in a fresh YoutubeCall, and
 * youtube_search fetches pages on worker threads and posts the results back through handler.
 * Scrolling near the end asks youtube_search for the next page, and tapping a row opens DialogOpen
 * for that video. The paths share search_keyword, search_flag_loading and the current youtube
 * instance, whose identity decides whether a returning result is still wanted.
 */
package trinh.youremote.ui.search;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import trinh.youremote.R;
import trinh.youremote.adapter.GoogleSearchAutocompleteAdapter;
import trinh.youremote.adapter.VideoListAdapter;
import trinh.youremote.content.Video;
import trinh.youremote.databinding.FragmentSearchBinding;
import trinh.youremote.io.Config;
import trinh.youremote.io.YoutubeCall;
import trinh.youremote.popup.DialogOpen;

/**
 * Fragment that searches videos from typed text, an autocomplete pick or voice, and pages in more
 * results as the list nears its end. The first built tree is cached in viewroot, and later
 * onCreateView calls bind that same tree again and return it.
 */
public class SearchFragment extends Fragment {
    /**
     * Reassigned on every onCreateView and nulled in onDestroyView, so the listeners read this
     * field at run time and always reach the current binding.
     */
    private FragmentSearchBinding binding;
    /**
     * Kept across onDestroyView, so a later onCreateView binds to this same tree and keeps the
     * list, adapter and listeners instead of building them again.
     */
    View viewroot;
    /**
     * Blocks only next-page requests while a page is loading; a fresh search ignores it.
     */
    private boolean search_flag_loading = false;
    /**
     * Holds the query as it was sent, including the " karaoke" suffix when the checkbox is ticked,
     * so later pages and the karaoke toggle reuse it.
     */
    private String search_keyword = "";
    /**
     * Replaced by onSearch for each new search; a pending result compares its own captured call
     * with this field to tell whether it is stale.
     */
    YoutubeCall youtube = new YoutubeCall();
    /**
     * Created with the fragment, so posted runnables run on the thread that built the fragment and
     * may touch the views.
     */
    Handler handler = new Handler();
    public VideoListAdapter searchadapter;
    ListView listview;
    Dialog dialog_search_voice;
    SpeechRecognizer recognizer;
    /**
     * Static, so the flag is shared by every instance of this fragment; it tells onError whether a
     * no-match should restart listening.
     */
    static boolean stop_voice_by_user = false;
    /**
     * Static and shared like the stop flag; it is cancelled before a new one is made, so only one
     * countdown is running at a time.
     */
    static CountDownTimer tCountDownTimer;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A null viewroot means the first build, so the layout is inflated; afterwards the cached
        // tree is only bound, which gives a fresh binding object over the same views.
        binding = viewroot == null ? FragmentSearchBinding.inflate(inflater, container, false) : FragmentSearchBinding.bind(viewroot);
        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        // The current action bar is hidden before the toolbar replaces it, so the old one does not
        // stay on screen.
        appCompatActivity.getSupportActionBar().hide();
        appCompatActivity.setSupportActionBar(binding.toolbar);
        binding.toolbar.setTitle(R.string.title_search);
        // Everything in this block runs only once per fragment instance, which keeps listeners
        // from piling up when the view is rebuilt.
        if(viewroot == null) {
            Log.i("frame", "search init");
            viewroot = binding.getRoot();
            binding.buttonClearSearch.setVisibility(View.GONE);
            binding.searchInput.setText("");

            searchadapter = new VideoListAdapter(getContext(), R.layout.fragment_search);
            searchadapter.setRowLayout(R.layout.row_video_list);
            binding.searchInput.setAdapter(new GoogleSearchAutocompleteAdapter(getContext(), R.layout.autocomple_list_item));
            View footerView = inflater.inflate(R.layout.footer_videolist, null);
            searchadapter.setFooterView(footerView, binding.videoList);
            binding.videoList.setAdapter(searchadapter);
            binding.buttonClearSearch.setOnClickListener(v -> {
                binding.searchInput.setText("");
                binding.searchInput.setFocusable(true);
                binding.searchInput.requestFocus();
            });
            binding.voiceButton.setOnClickListener(v -> startVoiceSearch());
            // Does nothing until a search has run. Unticking strips " karaoke" before the new
            // search; ticking leaves the keyword as it is, and onSearch appends the suffix.
            binding.checkBoxKaraoke.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(search_keyword != null && search_keyword.length() > 0) {
                    if (!isChecked) {
                        search_keyword = search_keyword.replace(" karaoke", "");
                    }
                    onSearch(search_keyword);
                }
            });
            // A pick from the autocomplete list is put into the field with append, which leaves
            // the cursor after the text, and is searched at once.
            binding.searchInput.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    String str = (String) parent.getItemAtPosition(position);
                    binding.searchInput.setText("");
                    binding.searchInput.append(str);
                    onSearch(str);
                }catch (Exception ex){
                    Log.e("youtubecontrol", "error auto : " + ex.getMessage());
                }

            });
            binding.searchInput.addTextChangedListener(new TextWatcher() {
                public void  beforeTextChanged(CharSequence s, int start, int count, int after){ }
                public void  afterTextChanged(Editable s){}
                // Shows the clear button only while the field holds text.
                public void  onTextChanged(CharSequence s, int start, int before, int count)
                {
                    try {
                        if (binding.searchInput.getText().toString().length() > 0) {
                            binding.buttonClearSearch.setVisibility(View.VISIBLE);
                        } else {
                            binding.buttonClearSearch.setVisibility(View.GONE);
                        }
                    }catch (Exception ex){
                        Log.e("search", "err: " + ex.getMessage());}
                }
            });
            // Showing or hiding the soft keyboard follows focus, so moving focus away from the
            // field also closes the keyboard.
            binding.searchInput.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    Log.i("youtube", "on focus seach");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(binding.searchInput, 0);
                }else{
                    Log.i("youtube", "on not focus seach");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(binding.searchInput.getWindowToken(), 0);
                }
            });
            binding.searchInput.setOnEditorActionListener((v, actionId, event) -> {
                Log.i("youtube", "video control::: onEditorAction");
                // For example, with the karaoke box ticked the kept keyword is "abc karaoke", so
                // pressing search on the text "abc" still differs and runs the search again.
                if (actionId == EditorInfo.IME_ACTION_DONE | actionId == EditorInfo.IME_ACTION_NEXT | actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!v.getText().toString().equals(search_keyword)) {
                        onSearch(v.getText().toString());
                    }
                    binding.searchInput.dismissDropDown();
                }
                // Returns true for every action, so the editor never falls back to its default
                // handling.
                return true;
            });
            binding.searchInput.setOnClickListener(v -> {
                binding.searchInput.setFocusable(true);
                binding.searchInput.requestFocus();
            });
            binding.videoList.setOnScrollListener(new AbsListView.OnScrollListener(){
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // For example, with 20 rows, 15 as the first visible row and 4 rows showing, 15 +
                // 4 = 19 reaches 20 - 2 = 18, so the next page is requested; this repeats on every
                // scroll, and youtube_search drops the extra calls.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page when the list is scrolled near its end
                    if (firstVisibleItem + visibleItemCount >= (totalItemCount - 2)) {
                        // A list of two rows or fewer, such as only the loading or message footer,
                        // never asks for more.
                        if(totalItemCount > 2){
                            youtube_search(search_keyword, true);
                        }
                    }
                }
            });
            // Rows without a video are ignored, and any error while reading the row is only
            // logged.
            binding.videoList.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    Video video = searchadapter.get(position);
                    if (video.hasVideo()) {
                        DialogOpen dialogOpen = new DialogOpen(getContext());
                        dialogOpen.setVideo(video);
                        dialogOpen.show();
                    }
                }catch (Exception ex){
                    Log.w("chatclient", "chat" + ex);
                }

            });
             AdsInit();
            // Focus is requested half a second after the view is built; the null check covers a
            // view that is destroyed in that time.
            new Handler().postDelayed(() -> {
                if (binding == null) return; // the view was left before the focus ran
                binding.searchInput.setText("");
                binding.searchInput.setFocusable(true);
                binding.searchInput.requestFocus();
            }, 500);

        }
        // Returns the cached tree even on later calls, so the inflater and container are used only
        // the first time.
        return viewroot;
    }
    /**
     * Shows the search banner only when the paid removal flag is off and the showads_banner_search
     * setting is not 0; in every other case the ad layout is hidden, and any error is only logged.
     */
    void  AdsInit(){
        try {
            AdView mAdView = viewroot.findViewById(R.id.adView);
            LinearLayout adLayout = viewroot.findViewById(R.id.adLayout);
            boolean removed = Config.getBoolean("remove_ads_paid", false);
            if (!removed) {
                // Initialize the Mobile Ads SDK.
                MobileAds.initialize(getContext());
                if (Config.getInt("showads_banner_search", 0)  != 0) {
                    mAdView = viewroot.findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                    mAdView.setVisibility(View.VISIBLE);
                    adLayout.setVisibility(View.VISIBLE);
                    Log.i("googleads", "showed ads search");
                }else{
                    adLayout.setVisibility(View.GONE);
                }
            } else {
                mAdView.setVisibility(View.GONE);
                adLayout.setVisibility(View.GONE);
            }
        }catch (Exception ex){
            Log.e("adsss", "err: " + ex.getMessage());
        }
    }
    /**
     * Starts a new search from page one: it fixes the keyword, clears the list behind a loading
     * row and then hides the keyboard.
     */
    public void onSearch(String query){
        search_keyword = query;
        // The suffix is added here, so every caller passes the bare query and the checkbox
        // decides.
        if(binding.checkBoxKaraoke.isChecked())
            search_keyword += " karaoke";
        // Each search pages with its own tokens, so a replaced one still loading cannot set them.
        youtube = new YoutubeCall();
        searchadapter.clear();
        searchadapter.showloading();
        searchadapter.notifyDataSetChanged();
        youtube_search(search_keyword, false);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(binding.searchInput.getWindowToken(), 0);
    }
    /**
     * Listens for one spoken phrase and runs it as a search, showing a dialog while the recognizer
     * is ready.
     */
    public void startVoiceSearch() {
        stop_voice_by_user = false;
        // Without microphone permission it asks for it under request code 105, and this call
        // returns without listening.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                    Manifest.permission.RECORD_AUDIO}, 105);
            return;
        }

        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Need to speak");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        // Only the best match is requested; onResults takes the first entry.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        dialog_search_voice = new Dialog(getContext());
        dialog_search_voice.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_search_voice.setContentView(R.layout.dialog_search_voice);
        LinearLayout layout_stop = (LinearLayout) dialog_search_voice.findViewById(R.id.LinearLayout_stop);
        layout_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop_voice_by_user = true;
                dialog_search_voice.dismiss();
            }
        });
        // Any dismissal, whether from the stop button, a result or back, marks the session as
        // stopped and stops the recognizer, so a later no-match does not restart it.
        dialog_search_voice.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stop_voice_by_user = true;
                recognizer.stopListening();
            }
        });
        // A new recognizer is created on each call, and the listener below refers to the field, so
        // it always works with the latest one.
        recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        RecognitionListener listener = new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> voiceResults = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // A missing result list only logs and then closes the dialog.
                if (voiceResults == null) {
                    System.out.println("timkiem: No voice results");
                } else {
                    String str_voice = voiceResults.get(0);
                    binding.searchInput.setText(str_voice);
                    onSearch(str_voice);
                    System.out.println("timkiem: Printing matches: ");
                    for (String match : voiceResults) {
                        System.out.println("timkiem: " + match);
                    }
                }
                dialog_search_voice.dismiss();
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
                System.out.println("timkiem: Ready for speech");
                // The dialog appears only once the recognizer reports it is ready, not when
                // listening is first asked for.
                dialog_search_voice.show();
            }

            @Override
            public void onError(int error) {
                System.err.println("timkiem: Error listening for speech: "
                        + error);
                try{
                    if(tCountDownTimer!= null)
                        tCountDownTimer.cancel();
                }catch (Exception ex){
                }
                // Restart listening on "no match" unless the user stopped it
                if(error == SpeechRecognizer.ERROR_NO_MATCH && stop_voice_by_user == false)
                {
                    // A restart reuses the same intent and keeps the dialog open, so the user can
                    // try again.
                    recognizer.startListening(intent);
                }
            }

            @Override
            public void onBeginningOfSpeech() {
                System.out.println("timkiem: Speech starting");
                try{
                    if(tCountDownTimer!= null)
                        tCountDownTimer.cancel();
                }catch (Exception ex){
                }
                // Stop listening after 6 seconds of speech
                tCountDownTimer = new CountDownTimer(6000, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        recognizer.stopListening();
                    }
                };

                tCountDownTimer.start();
            }
            @Override
            public void onBufferReceived(byte[] buffer) {
                System.out.println("timkiem: onBufferReceived" + buffer.toString());
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                System.out.println("timkiem: onEvent: " + eventType);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                System.out.println("timkiem: onPartialResults: " + partialResults);
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }
        };
        recognizer.setRecognitionListener(listener);
        recognizer.startListening(intent);
    }

    /**
     * Loads one page for term on a worker thread and applies the results on the main thread
     * through handler. next=true appends the following page and is skipped when YoutubeCall
     * reports no more results. A next-page call made while search_flag_loading is set returns at
     * once; a new search starts anyway, and the results of one it replaced are dropped.
     */
    public void youtube_search(final String term, final boolean next){
        // Next-page calls during a load are dropped; a fresh search passes next=false and always
        // gets through.
        if(search_flag_loading && next)
            return;
        if(next){
            // Returns when YoutubeCall reports no more pages, so scrolling at the end of the
            // results makes no request.
            if(!youtube.hasMoreSearch()){
                return;
            }
        }
        search_flag_loading = true;
        // Captured for the worker and the posted result, so both keep the call this search began
        // with even after onSearch swaps the field.
        final YoutubeCall call = youtube;
        searchadapter.showloading();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread because the call blocks; the list is only touched
                    // inside the runnable posted to handler.
                    final List<Video> videos = call.search(term,  null, null, next);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (call != youtube) return; // a newer search replaced this one
                            searchadapter.hideloading();
                            if (videos != null) {
                                if (videos.isEmpty()) {
                                    // An empty first page shows a no-match message, while an empty
                                    // later page is only logged.
                                    if(!next) {
                                        searchadapter.showMessage("Your search - " + search_keyword + " - did not match any Videos", null);
                                    }
                                    Log.e("searchyoutubec", "search videos is empty");
                                } else {
                                    StringBuilder listids = new StringBuilder();
                                    for (Video video : videos) {
                                        try {
                                            // A row that fails to be added is logged and skipped,
                                            // so the rest of the page still shows.
                                            searchadapter.addItem(video);
                                        }catch (Exception ex)
                                        {
                                            Log.e("youtubes2", ex.toString());
                                        }
                                    }
                                    // When paging is exhausted a closing message is shown, and the
                                    // scroll listener's later requests stop at hasMoreSearch.
                                    if (!youtube.hasMoreSearch()) {
                                        searchadapter.showMessage("No More Video", null);
                                    }

                                    searchadapter.notifyDataSetChanged();
                                    Log.i("youtubesearch", "videoadapter:" + videos.size());
                                    // Extra details are loaded only when ids were gathered and the
                                    // use_search_old setting is off.
                                    if (listids.length() > 0 && !Config.getBoolean("use_search_old", false)) {
                                        loadvideoTime(listids.toString(), searchadapter);
                                    }
                                }
                            } else {
                                Log.e("searchyoutube", " videos is null");
                            }
                        }
                    });
                }catch (Exception ex)
                {
                    Log.e("youtubes", ex.toString());
                    // A failed request is reported in the list only if this search is still the
                    // current one.
                    handler.post(() -> {
                        if (call != youtube) return;
                        searchadapter.hideloading();
                        searchadapter.showMessage(searchadapter.getContext().getString(R.string.error_loading), null);
                    });
                }
                // Cleared on the worker thread after the result is posted, so it may clear before
                // the posted runnable has run.
                search_flag_loading = false;
            }
        });
        thread.start();

    }
    /**
     * Fetches details for the given ids on a worker thread and copies duration, view count, date
     * and channel onto the matching rows of the adapter, then refreshes it.
     */
    public void loadvideoTime(String listids, final VideoListAdapter vladapter) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Video> videos = youtube.videos(listids, null, null, null, false);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (videos != null && !videos.isEmpty()) {
                                    for (Video video : videos) {
                                        // Only entries of type video are copied; channel and
                                        // playlist entries are skipped.
                                        switch (video.getType()) {
                                            case "channel":
                                                break;
                                            case "playlist":
                                                break;
                                            case "video":
                                                 // A row that is missing or fails is skipped without
                                                 // a message, so the other videos still get their
                                                 // details.
                                                 try {
                                                     Video listed_video = vladapter.getVideobyId(video.getId());
                                                    listed_video.setDuration(video.getStringDuration());
                                                    listed_video.setViewCount(video.getViewCount());
                                                    listed_video.setCreatedDate(video.getCreatedDate());
                                                    listed_video.setChannel(video.getChannelTitle());
                                                 }catch (Exception ex){

                                                 }


                                                 break;
                                        }
                                    }
                                    // The list is redrawn once after all rows are updated, and
                                    // only when details came back.
                                    vladapter.notifyDataSetChanged();
                                }
                            } catch (Exception ex) {}
                        }
                    });
                } catch (Exception ex) {
                }
            }
        });
        thread.start();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the binding is dropped; viewroot and the adapter stay so the next onCreateView can
        // reuse them.
        binding = null;
    }
}
