/*
 * Shows Video entries in a ListView with a highlighted current row, a footer of loading, message,
 * clear, reload and auto-play controls, and optional saving of the list. Entries live in mObjects
 * and are edited by addItem, insertItem, putItems, remove and clear. The overridden
 * notifyDataSetChanged refreshes the footer buttons, writes the list to Config under savelistid
 * and updates the "n/total" counter. setSaveListID followed by loadDB restores a saved list, while
 * setCurrent, remove and clear keep current in step with mObjects. Thumbnails load through Glide,
 * and bitmaps from ImageDownloaderTask are cached and used to size image views.
 */
package trinh.youremote.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

import trinh.youremote.R;
import trinh.youremote.content.PlaylistStatic;
import trinh.youremote.content.Video;
import trinh.youremote.io.Config;
import trinh.youremote.io.ImageDownloaderTask;
import trinh.youremote.io.ImagesCache;

public class VideoListAdapter extends ArrayAdapter<Video> implements ImageDownloaderTask.OnInitializedListener{
    private Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Shared image cache from ImagesCache.getInstance(), filled by onInitializationSuccess.
     */
    private ImagesCache cache;

    /**
     * Backing list for every lookup, count and row. It is public, so direct edits show up after
     * notifyDataSetChanged.
     */
    public List<Video> mObjects;
    /**
     * Last non-zero image view width seen by resizeImage, used for views that have not been laid
     * out yet.
     */
    private int img_width;
    GifDrawable gifDrawable_loading;
    private int row_layout = R.layout.row_video_full_image;
    Drawable drawable_blank;
    Drawable drawable_thumb;
    View.OnClickListener actions_listener;
    /**
     * Index of the highlighted row in mObjects; -1 means no row is current.
     */
    public int current = -1;
    boolean show_clear = false,show_auto_play = false;
    Switch button_auto_play;
    Button button_clear,button_reload;
    LinearLayout loading;
    TextView alert_text;
    View footer_view;
    VideoHolder holder;
    /**
     * Optional counter label, updated by onchangeCount.
     */
    TextView TextViewCount;
    /**
     * Config key for saving the list; while it is empty, both saving and loadDB are skipped.
     */
    public String savelistid = "";
    


    public VideoListAdapter(final Context context, final int resource) {
        super(context, resource);
        mObjects = new ArrayList<>();
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        cache = ImagesCache.getInstance();
        drawable_blank = mContext.getResources().getDrawable(R.drawable.blank);
        drawable_thumb = mContext.getResources().getDrawable(R.drawable.placeholder);
        try {
            gifDrawable_loading = new GifDrawable(context.getResources(), R.drawable.loading);
        }catch (Exception e){
            gifDrawable_loading = null;
        }

    }
    /**
     * Returns null instead of throwing for positions outside mObjects.
     */
    public Video get(int position){
        Video item = null;
        try {
            item = mObjects.get(position);
        }catch (Exception e){}
        return item;
    }
    /**
     * Linear scan that returns the first index whose videoId matches, or -1. insertItem uses it to
     * reject duplicates.
     */
    public int getVideoPosition (String videoId){
        for (int i=0; i<mObjects.size();i++){
            if (mObjects.get(i).videoId.equals(videoId)) return i;
        }
        return -1;
    }

    /**
     * An out-of-range p leaves current and the scroll position unchanged. The first scroll targets
     * the row after current so the next entry comes into view. If the top visible row is already
     * at p or later (e.g. top 7 with p 5), a second scroll to current itself takes over so the row
     * ends up on screen.
     */
    public void setCurrent(int p,ListView view) {
        try {
            if (p >= 0 && p < mObjects.size()){
                current = p;
                notifyDataSetChanged();
                view.smoothScrollToPosition(current+1);

                if ( view.getFirstVisiblePosition() >= p){
                    view.smoothScrollToPosition(current);
                }
            }
        }catch (Exception e){}

    }

    public void setOnClickAction(View.OnClickListener listener){
        actions_listener = listener;
    }
    /**
     * Compares against getCurrentVideo, which yields a newly constructed Video when current is -1
     * or out of range.
     */
    public boolean isCurrent(String id){
        if (getCurrentVideo().videoId.equals(id)){
            return true ;
        }else{
            return false;
        }
    }
    /**
     * Falls back to a new Video rather than null when current does not index mObjects.
     */
    public Video getCurrentVideo(){
        Video video = new Video();
        try {
            video = mObjects.get(current);
        }catch (Exception e){
            video = new Video();
        }
        return video;
    }

    /**
     * A row on screen is returned as the existing child: with first visible 10 and 5 children
     * covering 10 to 14, pos 12 gives child 2. Other positions get a newly built view from the
     * list's adapter, and failures are logged and return null.
     */
    public View getViewByPosition(int pos,ListView listView) {
        try {
            final int firstListItemPosition = listView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
            final int childIndex = pos - firstListItemPosition;
            if (pos < firstListItemPosition || pos > lastListItemPosition ) {
                return listView.getAdapter().getView(pos, null, listView);
            } else {
                return listView.getChildAt(childIndex);
            }
        }catch (Exception e){
            Log.e("youtubelist", "getViewByPosition: "+ e);
        }
        return null;
    }


    /**
     * Attaches the footer and looks up its controls, all hidden at first. Controls absent from the
     * layout stay null, and later calls skip them.
     */
    public void setFooterView(View footer,ListView listView){
        listView.addFooterView(footer);
        footer_view = footer;
        button_auto_play = footer.findViewById(R.id.button_auto_play);
        button_clear = footer.findViewById(R.id.button_clear_list);
        button_reload = footer.findViewById(R.id.button_reload);
        loading = footer.findViewById(R.id.loading);
        alert_text = footer.findViewById(R.id.alert_text);
        if (button_auto_play != null) button_auto_play.setVisibility(View.GONE);
        if (button_clear != null) button_clear.setVisibility(View.GONE);
        if (button_reload != null) button_reload.setVisibility(View.GONE);
        if (loading != null) loading.setVisibility(View.GONE);
        if (alert_text != null) alert_text.setVisibility(View.GONE);
    }

    /**
     * show_clear and show_auto_play are read by notifyDataSetChanged to decide whether the clear
     * button and auto-play switch are shown.
     */
    public void setShowClear(boolean b){
        show_clear = b;
    }
    public void setShowAuto(boolean b){
        show_auto_play = b;
    }
    /**
     * Sets the switch state at once without a redraw; it has no effect before setFooterView.
     */
    public void SetAutoPlayChecked(boolean b){
        if (button_auto_play != null) button_auto_play.setChecked(b);
    }
    /**
     * Appends with no duplicate check and no redraw.
     */
    public void addItem(Video v) {
        mObjects.add(v);
    }
    /**
     * Skips items with an empty videoId or one already in the list. A valid current puts the item
     * right after it, e.g. current 2 in a 5-item list inserts at index 3; otherwise the item is
     * appended. No redraw is triggered.
     */
    public void insertItem(Video item) {
        try {
            if (item.videoId.length() == 0) return;
            if (getVideoPosition(item.videoId) == -1){
                if (mObjects.size() > 0 && current >= 0 && current < mObjects.size()){
                    mObjects.add( current+1, item);
                }else{
                    mObjects.add(item);
                }
            }
        }catch (Exception e){
            Log.e("youtube", "VideoList:" + e.getMessage());
        }
    }
    /**
     * current is reset when the current row itself is removed, and steps back with its row when a
     * row before it is removed.
     */
    public void remove(int position) {
        // Example: with current 4, removing position 1 leaves current at 3. The redraw also
        // rewrites the saved list.
        try {
            if (position == current) {
                current = -1;
            } else if (position < current) {
                current--;
            }

            mObjects.remove(position);
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }
   /**
    * The redraw runs before the footer controls are hidden, so an auto-play switch it reveals
    * still ends hidden. With a save key set, the empty list is written to Config.
    */
   @Override
    public void clear(){
       try {
           mObjects.clear();
           current = -1;
           notifyDataSetChanged();
           if (button_auto_play != null) button_auto_play.setVisibility(View.GONE);
           if (button_clear != null) button_clear.setVisibility(View.GONE);
           if (button_reload != null) button_reload.setVisibility(View.GONE);
           if (loading != null) loading.setVisibility(View.GONE);
           if (alert_text != null) alert_text.setVisibility(View.GONE);
       }catch (Exception e){

       }

    }
    public boolean hasVideos(){
        if (mObjects.size() > 0) return true;
        else return false;
    }
    /**
     * Only entries with hasVideo are matched; returns null when nothing matches.
     */
    public Video getVideobyId(String videoID){
        try {
            for (Video item : mObjects) {
                if (item.hasVideo() ) {
                    if (item.videoId.equals(videoID)) return item;
                }
            }
        }catch (Exception e){}
        return null;
    }

    /**
     * Builds JSON for every hasVideo entry and skips the rest; an exception from getJson
     * propagates to the caller.
     */
    public JSONArray getItems()throws Exception{
        JSONArray array = new JSONArray();
        for (Video item : mObjects) {
            if (!item.hasVideo() ) continue;
            array.put(item.getJson());
        }
        return array;
    }

    public void setRowLayout(int layoutid){
        row_layout = layoutid;
    }
    public void setTextViewCount(TextView tv){
        TextViewCount = tv;
    }

    /**
     * Writes "current+1/total": current 2 of 10 gives "3/10", current -1 gives "0/10", and an
     * empty list gives an empty string.
     */
    private void onchangeCount() {
        try {
            if (TextViewCount != null) {
                String txt = "";
                if (getCount() > 0) {
                    txt = (current + 1) + "/" + getCount();
                }
                TextViewCount.setText(txt);
            }
        }catch (Exception e){
            Log.e("videolisadapter", "onchangecount:"+e.toString());
        }
    }

    /**
     * Every entry needs videoId, type, thumbnail, title and duration keys. A missing key throws
     * and ends the loop, keeping the entries already added, and entries with an empty videoId are
     * skipped. Adds go through addItem, so no redraw happens here.
     */
    public void putItems(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject one = array.getJSONObject(i);
                if (one.getString("videoId").length() == 0) continue;
                Video item = new Video();
                item.setVideoId(one.getString("videoId"));
                item.setType(one.getString("type"));
                item.setThumbnail(one.getString("thumbnail"));
                item.setTitle(one.getString("title"));
                item.setDuration(one.getString("duration"));
                addItem(item);
            }
        } catch (Exception e) {
            Log.e("youtubeplaylist", "error putItems: " + e.getMessage());
        }
    }
    /**
     * Parses the JSON saved under savelistid and appends it to the entries already present; an
     * unreadable or empty saved value leaves the list unchanged. The redraw then writes the merged
     * list back under the same key.
     */
    public void loadDB() {
        if (savelistid.length() == 0) return;
        try {
            String saved = Config.getString(savelistid,"");
            JSONArray array = new JSONArray(saved);
            putItems(array);
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Set this before loadDB. Once it is set, every notifyDataSetChanged overwrites the saved
     * value, so a redraw before loadDB replaces the stored list with the current one.
     */
    public void setSaveListID(String saveid) {
        savelistid = saveid;

    }


    /**
     * Only views whose width is MATCH_PARENT are resized, and their height is set to keep the
     * bitmap's aspect ratio.
     */
    public void resizeImage(ImageView imageView, Bitmap result){
        if (imageView.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT && result != null){
            try {
                int width = imageView.getWidth();

                // Width is 0 before layout, so the last measured width stands in; a real width is
                // remembered for later calls.
                if (width == 0){
                    width = img_width;
                }else {
                    img_width = width;
                }

                int bitmapHeight = result.getHeight();
                int bitmapWidth = result.getWidth();

                // Integer math: width 1080 with a 480x360 bitmap gives 810. A zero bitmap width
                // throws and is logged.
                int height = width  * bitmapHeight / bitmapWidth;

                // Heights under 10, such as when no width has been measured yet, leave the layout
                // untouched.
                if (height < 10) return;
                imageView.getLayoutParams().height = height;
            }catch (Exception e){
                Log.e("youtubevideolist", "error resizeImage: "+e.getMessage());
            }

        }
    }

    /**
     * Shows only the loading indicator, hiding the auto-play switch, the message and both buttons.
     */
    public void showloading(){
        if (button_auto_play != null) button_auto_play.setVisibility(View.GONE);
        if (loading != null) loading.setVisibility(View.VISIBLE);
        if (alert_text != null) alert_text.setVisibility(View.GONE);
        if (button_clear != null) button_clear.setVisibility(View.GONE);
        if (button_reload != null) button_reload.setVisibility(View.GONE);

    }
    public void hideloading(){
        try {
            if (loading != null) loading.setVisibility(View.GONE);
        }catch (Exception e){}

    }
    /**
     * The reload button appears only with a non-null listener; the message shows whenever the
     * footer has a text view.
     */
    public void showMessage(String message,View.OnClickListener listener){

        if (alert_text != null){
            alert_text.setVisibility(View.VISIBLE);
            alert_text.setText(message);
        }
        if (button_reload != null && listener != null){
            button_reload.setOnClickListener(listener);
            button_reload.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Type 0 for video rows and 1 for the rest lets the ListView recycle the two kinds separately.
     * Values must stay below getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
      if (mObjects.get(position).hasVideo()){
          return 0;
      }else{
          return 1;
      }

    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Data changes made through this adapter's own methods end here, which keeps footer state, the
     * saved list and the counter in step with mObjects.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
         try {
                if (button_clear != null) {
                    // The clear button needs both entries in the list and show_clear.
                    if (hasVideos() && show_clear){
                        button_clear.setVisibility(View.VISIBLE);
                    }else{
                        button_clear.setVisibility(View.GONE);
                    }

                }

                // auto play
                if (button_auto_play != null && show_auto_play){
                    // The switch is shown and its state is synced with PlaylistStatic.auto_play on
                    // each redraw.
                    button_auto_play.setVisibility(View.VISIBLE);
                    button_auto_play.setChecked(PlaylistStatic.auto_play);
                }
                 // Only hasVideo entries are saved, matching getItems. A failure is logged and the
                 // counter is still updated.
                 if (savelistid.length() > 0) {
                     try {
                         JSONArray array = new JSONArray();
                         for (Video item : mObjects) {
                             if (!item.hasVideo()) continue;
                             array.put(item.getJson());
                         }
                         Config.setString(savelistid, array.toString());
                     } catch (Exception e) {
                         Log.e("videolistadapter1",e.toString());
                     }
                 }


                onchangeCount();

         }catch (Exception e){
             Log.e("videolistadapter2", e.toString());
         }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Position must index mObjects; getCount keeps the ListView within that range.
        final Video item = mObjects.get(position);

        try {
            // New rows are inflated from row_layout with their views cached in the tag, and
            // recycled rows reuse it. getItemViewType keeps video and non-video rows in separate
            // recycle pools.
            if(convertView == null){
                convertView = mInflater.inflate(row_layout, parent, false);
                holder = new VideoHolder();
                holder.thumb = convertView.findViewById(R.id.imageView_thumbnail);
                holder.button_actions = convertView.findViewById(R.id.button_actions);
                holder.title = convertView.findViewById(R.id.textView_title);
                holder.duration = convertView.findViewById(R.id.textView_duration);
                holder.info = convertView.findViewById(R.id.textView_info);
                holder.view_count = convertView.findViewById(R.id.textView_view_count);
                holder.like_count = convertView.findViewById(R.id.textView_like_count);
                holder.created_date = convertView.findViewById(R.id.textView_created_date);
                holder.layoutplaylist = convertView.findViewById(R.id.layoutplaylist);

                convertView.setTag(holder);
            }else{
                holder = (VideoHolder) convertView.getTag();
            }
            // control video list
            if (!item.hasVideo()){
                // Non-video rows show only the title.
                holder.title.setText(item.title);
                holder.thumb.setVisibility(View.GONE);
                holder.duration.setVisibility(View.GONE);
                holder.info.setVisibility(View.GONE);
                holder.view_count.setVisibility(View.GONE);
                holder.like_count.setVisibility(View.GONE);
                holder.created_date.setVisibility(View.GONE);
                holder.layoutplaylist.setVisibility(View.GONE);

                if (holder.button_actions != null) holder.button_actions.setVisibility(View.GONE);

            }else{
                holder.title.setText(item.title);
                holder.info.setText(item.getChannelTitle());

                // duration
                if (item.hasDuration()){
                    holder.duration.setText(item.getStringDuration());
                    holder.duration.setVisibility(View.VISIBLE);
                }else{
                    holder.duration.setVisibility(View.GONE);
                }

                if (item.view_count > 0){
                    holder.view_count.setText(item.getViewCountString());
                    holder.view_count.setVisibility(View.VISIBLE);
                }else{
                    holder.view_count.setVisibility(View.GONE);
                }

                if (item.like_count > 0){
                    holder.like_count.setText(item.getLikeCountString());
                    holder.like_count.setVisibility(View.VISIBLE);
                }else{
                    holder.like_count.setVisibility(View.GONE);
                }
                // A created_date of one character or less hides the field.
                if (item.created_date.length() > 1){
                    holder.created_date.setText(item.getCreatedDate());
                    holder.created_date.setVisibility(View.VISIBLE);
                }else{
                    holder.created_date.setVisibility(View.GONE);
                }

                if (item.isType("playlist")){
                    holder.layoutplaylist.setVisibility(View.VISIBLE);
                }else{
                    holder.layoutplaylist.setVisibility(View.GONE);
                }

                if (holder.button_actions != null){
                    if (actions_listener != null){
                        holder.button_actions.setVisibility(View.VISIBLE);
                        // The row position replaces the button's id, so the shared listener can
                        // tell rows apart by getId().
                        holder.button_actions.setId(position) ;
                        holder.button_actions.setOnClickListener(actions_listener);
                    }else{
                        holder.button_actions.setVisibility(View.GONE);
                    }
                }
                // focus view
                if (position == current) {
                    // The background is set on every bind, so a recycled row never keeps the
                    // current-row color.
                    convertView.setBackgroundColor(getContext().getResources().getColor(R.color.black_overlay));
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }

                try {
                    // The placeholder is set first so a recycled row doesn't keep its previous
                    // thumbnail while loading. Glide skips its memory cache, uses the disk cache
                    // and falls back to the placeholder when a load fails.
                    holder.thumb.setImageDrawable(drawable_thumb);
                    Glide.with(mContext).load(item.thumbnail)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)
                            .error(R.drawable.placeholder)
                            .into(holder.thumb);

                }catch (Exception e){
                    holder.thumb.setImageDrawable(drawable_thumb);
                    Log.e("youtubemedia",item.thumbnail + "=>" +e);
                }
            }


        }catch (Exception e){
            // Any failure while binding is logged, and the row is returned partly filled.
            Log.e("videolistadapter33",e.toString());
        }
        return convertView;
    }

    /**
     * Stores the bitmap in the shared cache under the view's tag, which is cast to String, then
     * resizes the view to the bitmap's aspect ratio. Untagged views and null bitmaps are ignored.
     */
    @Override
    public void onInitializationSuccess(final ImageView imageView, final Bitmap result) {
        if (imageView.getTag() != null && result != null){
            cache.addImageToWarehouse((String) imageView.getTag(), result);
            resizeImage(imageView, result);
        }
    }
    /**
     * Caches one row's views so recycled rows skip repeated lookups.
     */
    static class VideoHolder {
        TextView title,info,duration,view_count,like_count,created_date;
        ImageView thumb,button_actions;
        RelativeLayout layoutplaylist;
    }
}
