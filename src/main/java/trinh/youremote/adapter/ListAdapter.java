/*
 * Shows VideoPlaylist items in a list, one row_list view per item with its icon and title, reusing
 * the rows the list hands back.
 */
package trinh.youremote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import trinh.youremote.R;
import trinh.youremote.content.VideoPlaylist;

/**
 * The playlists a video can be added to: one row_list row each, with the playlist's icon and
 * title.
 */
public class ListAdapter extends ArrayAdapter<VideoPlaylist> {

    public ListAdapter(Context context, int resource) {
        super(context, resource);
    }

    public void addItem(VideoPlaylist item) {
        add(item);
    }

    public VideoPlaylist get(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated unattached, because the list adds it itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_list, parent, false);
        }
        VideoPlaylist item = getItem(position);
        ImageView icon = convertView.findViewById(R.id.icon);
        TextView label = convertView.findViewById(R.id.label);
        // Both views are set on every call, so a reused row never keeps the previous item's icon
        // or title; icon is used as a drawable resource id.
        icon.setImageResource(item.icon);
        label.setText(item.title);
        return convertView;
    }
}
