/*
 * Binds a list of VideoPlaylist entries to ListView rows and drives a footer view holding clear,
 * reload, loading and message controls. Rows come from its own items list, which addItem, remove
 * and clear edit. getCount and getView both read that list, not the one handed to the ArrayAdapter
 * constructor. setFooterView has to run before the footer methods do anything, because the control
 * fields stay null until then. Thumbnails are fetched with Glide on each bind, and every row's
 * action button reports to one shared listener.
 */
package trinh.youremote.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

import trinh.youremote.R;
import trinh.youremote.content.VideoPlaylist;
import trinh.youremote.io.Config;
import trinh.youremote.io.ImageDownloaderTask;

public class PlaylistAdapter extends ArrayAdapter<VideoPlaylist> implements ImageDownloaderTask.OnInitializedListener{

    private Context mContext;
    private int row_layout = R.layout.row_video_list;
    /**
     * Backing list for getCount and getView. It is public, so direct edits show up on the next
     * redraw after notifyDataSetChanged.
     */
    public List<VideoPlaylist> items = new ArrayList<>();
    /**
     * One listener shared by every row's action button; while it is null the buttons are hidden.
     */
    View.OnClickListener actions_listener;
    Button button_clear,button_reload;
    LinearLayout loading;
    TextView alert_text;
    GifDrawable gifDrawable_loading;
    Drawable drawable_blank;
    Drawable drawable_thumb;
    /**
     * Defaults to 2 and is replaced in the constructor by the stored "first_position" setting when
     * Config can supply it.
     */
    int first_position = 2;
    View footer_view;
    boolean show_clear=false;
    /**
     * Holder of the row bound most recently; getView reassigns it on every call.
     */
    PlayHolder holder;

    public PlaylistAdapter(Context context, int textViewResourceId, ArrayList<VideoPlaylist> objects){
        super(context, textViewResourceId, objects);
        mContext = context;
        drawable_blank = mContext.getResources().getDrawable(R.drawable.blank);
        drawable_thumb = mContext.getResources().getDrawable(R.drawable.placeholder);
        // If the animated loading drawable cannot be decoded, the field stays null instead of
        // failing construction.
        try {
            gifDrawable_loading = new GifDrawable(context.getResources(), R.drawable.loading);
        }catch (Exception e){
            gifDrawable_loading = null;
        }

        // Any failure reading the setting leaves the default of 2 in place.
        try {
            first_position = Config.getInt("first_position", first_position);
        }catch (Exception e){}
    }
    /**
     * Appends without notifying the list, so callers redraw afterwards. Returns the new item's
     * index, e.g. 3 when the list held 3 items.
     */
    public int addItem(VideoPlaylist v) {
        items.add(v);
        return items.size()-1;
    }
    /**
     * Out-of-range positions are swallowed, and no redraw is triggered here.
     */
    public void remove(int position) {
        try {
            items.remove(position);
        } catch (Exception e) {}
    }

    /**
     * Attaches the footer to the list and looks up its controls, starting them all hidden.
     * Controls missing from the footer layout stay null, and every later footer call skips them.
     */
    public void setFooterView(View footer_view,ListView listView){
        listView.addFooterView(footer_view);
        this.footer_view = footer_view;
        button_clear = footer_view.findViewById(R.id.button_clear_list);
        button_reload = footer_view.findViewById(R.id.button_reload);
        loading = footer_view.findViewById(R.id.loading);
        alert_text = footer_view.findViewById(R.id.alert_text);
        if (button_clear != null) button_clear.setVisibility(View.GONE);
        if (button_reload != null) button_reload.setVisibility(View.GONE);
        if (loading != null) loading.setVisibility(View.GONE);
        if (alert_text != null) alert_text.setVisibility(View.GONE);
    }

    public void setRowLayout(int row){
        row_layout = row;
    }
    public void setShowClear(boolean b){
        show_clear = b;
    }


    public void setOnClickAction(View.OnClickListener listener){
        actions_listener = listener;
    }
    /**
     * Returns null instead of throwing when position is outside items.
     */
    public VideoPlaylist get(int position){
        VideoPlaylist item = null;
        try {
            item = items.get(position);
        }catch (Exception e){}
        return item;
    }
    /**
     * Empties items, redraws and hides every footer control.
     */
    @Override
    public void clear(){
        items.clear();
        notifyDataSetChanged();
        if (button_clear != null) button_clear.setVisibility(View.GONE);
        if (button_reload != null) button_reload.setVisibility(View.GONE);
        if (loading != null) loading.setVisibility(View.GONE);
        if (alert_text != null) alert_text.setVisibility(View.GONE);
    }

    /**
     * Shows only the loading indicator, hiding the message and both buttons; hideloading undoes
     * just the indicator.
     */
    public void showloading(){
        if (loading != null) loading.setVisibility(View.VISIBLE);
        if (alert_text != null) alert_text.setVisibility(View.GONE);
        if (button_clear != null) button_clear.setVisibility(View.GONE);
        if (button_reload != null) button_reload.setVisibility(View.GONE);
    }
    public void hideloading(){
        if (loading != null) loading.setVisibility(View.GONE);
    }

    /**
     * Sets the text without touching the reload button, so a button shown earlier by the
     * two-argument form stays visible.
     */
    public void showMessage(String message){
        try {
            if (alert_text != null){
                alert_text.setVisibility(View.VISIBLE);
                alert_text.setText(message);
            }
        }catch (Exception e){}
    }

    /**
     * The reload button appears only when a listener is given; a null listener shows the text
     * alone.
     */
    public void showMessage(String message,View.OnClickListener listener){
        try {
            if (alert_text != null){
                alert_text.setVisibility(View.VISIBLE);
                alert_text.setText(message);
            }
            if (button_reload != null && listener != null){
                button_reload.setOnClickListener(listener);
                button_reload.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){}
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reads from items, so position must be below items.size(); getCount keeps the ListView
        // within that range.
        final VideoPlaylist item = items.get(position);
        // A new row is inflated from row_layout and its views are cached in a PlayHolder tag.
        // Recycled rows reuse that tag, so a setRowLayout change affects only rows inflated later.
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(row_layout, parent, false);

            holder = new PlayHolder();
            holder.title = convertView.findViewById(R.id.textView_title);
            holder.info = convertView.findViewById(R.id.textView_info);
            holder.thumb = convertView.findViewById(R.id.imageView_thumbnail);
            holder.button_actions = convertView.findViewById(R.id.button_actions);
            convertView.setTag(holder);
        }else{
            holder = (PlayHolder) convertView.getTag();
        }

        // Rows without has() show only the title, with the info line emptied and the thumbnail and
        // action button hidden.
        if (!item.has()){
            holder.title.setText(item.title);
            holder.info.setText("");
            holder.thumb.setVisibility(View.GONE);
            if (holder.button_actions != null) holder.button_actions.setVisibility(View.GONE);
        }else{
            holder.thumb.setVisibility(View.VISIBLE);

            // Count text: 0 leaves the line empty, 1 gives "1 video", 5 gives "5 videos".
            String info = "";
            if (item.count > 0){
                info = item.count > 1 ? item.count + " videos" : item.count+" video";
            }
            holder.title.setText(item.title);
            holder.info.setText(info);
            if (holder.button_actions != null){

                if (actions_listener != null){
                    holder.button_actions.setVisibility(View.VISIBLE);
                    // The button's id is overwritten with the row position, so the shared listener
                    // can tell which row was tapped from the clicked view's getId().
                    holder.button_actions.setId(position) ;
                    holder.button_actions.setOnClickListener(actions_listener);
                }else{
                    holder.button_actions.setVisibility(View.GONE);
                }
            }
            // Glide skips its memory cache but keeps disk-cached data, so each bind reloads from
            // disk or network. If the request cannot be started, the placeholder is shown and the
            // URL is logged.
            try {
                Glide.with(mContext).load(item.thumbnail)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .into(holder.thumb);

            }catch (Exception e){
                holder.thumb.setImageDrawable(drawable_thumb);
                Log.e("youtubemedia",item.thumbnail + "=>" +e);

            }
        }


        return convertView;
    }

    /**
     * Caches one row's views so recycled rows avoid repeated findViewById lookups.
     */
    static class PlayHolder {
        TextView title,info;
        ImageView thumb,button_actions;

    }
    /**
     * Row count comes from items, matching getView.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Only logs whether a tagged bitmap arrived; nothing is cached or displayed here.
     */
    @Override
    public void onInitializationSuccess(final ImageView imageView, final Bitmap result) {
        if (imageView.getTag() != null && result != null){
            Log.i("youtubeplaylistad", "cached " + imageView.getTag());
        }else{
            Log.i("youtubeplaylistad", "no bitmap");
        }
    }

}
