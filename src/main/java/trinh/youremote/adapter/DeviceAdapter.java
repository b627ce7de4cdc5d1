/*
 * Keeps the list of discovered devices shown in a ListView, keyed by IP address: add drops devices
 * with no IP or with an IP already listed, and removebyIP deletes by address. An index named
 * current marks the selected row, which getView highlights, and setCurrent and removebyIP keep it
 * pointing at the same device. A footer view, attached through setFooterView, starts with its
 * loading, clear, reload and alert views hidden, and showloading reveals the loading part. add and
 * clear do not redraw the list, so callers must call notifyDataSetChanged after changing it.
 */
package trinh.youremote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

import trinh.youremote.R;
import trinh.youremote.content.Device;

public class DeviceAdapter extends ArrayAdapter<Device> {
    DeviceHolder holder;
    /**
     * Index of the selected device in mObjects, or -1 when none is selected.
     */
    public int current = -1;
    /**
     * Rows come from this list, not from ArrayAdapter's own storage, because getCount, getView and
     * the overridden add and clear all use it.
     */
    public List<Device> mObjects = new ArrayList<>();
    private Context mContext;
    GifDrawable gifDrawable_loading;
    View footer_view;
    LinearLayout loading;

    public DeviceAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
        try {
            // If decoding fails, the field is left null instead of failing the constructor.
            gifDrawable_loading = new GifDrawable(context.getResources(), R.drawable.loading);
        } catch (Exception ignored) {
            gifDrawable_loading = null;
        }
    }

    /**
     * The ListView gets the footer before the footer's children are looked up. Each lookup is
     * null-checked because the footer layout may lack an id. loading is kept so that showloading
     * can reveal it later.
     */
    public void setFooterView(View view, ListView listview) {
        listview.addFooterView(view);
        footer_view = view;
        loading = footer_view.findViewById(R.id.loading);
        Button button_clear = footer_view.findViewById(R.id.button_clear_list);
        Button button_reload = footer_view.findViewById(R.id.button_reload);
        TextView alert_text = footer_view.findViewById(R.id.alert_text);
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        if (button_clear != null) {
            button_clear.setVisibility(View.GONE);
        }
        if (button_reload != null) {
            button_reload.setVisibility(View.GONE);
        }
        if (alert_text != null) {
            alert_text.setVisibility(View.GONE);
        }
    }

    /**
     * An out-of-range position gives null instead of throwing.
     */
    public Device get(int position) {
        try {
            return mObjects.get(position);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public void add(Device device) {
        // On a duplicate IP the entry already in the list wins: adding a second device with the
        // same IP leaves the first one's name on screen.
        if (device.ip == null) return;
        if (!ipexists(device.ip))
            mObjects.add(device);
    }

    /**
     * Empties mObjects, the list the rows are read from. No notify here, as with add.
     */
    @Override
    public void clear() {
        mObjects.clear();
        current = -1;
    }

    /**
     * Linear scan comparing with equals, so the cost grows with the list size.
     */
    public boolean ipexists(String ip) {
        for (int i = 0; i < mObjects.size(); i++) {
            Device device = mObjects.get(i);
            if (device.ip != null && device.ip.equals(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions outside 0..size-1 are ignored, leaving the selection and the screen unchanged.
     */
    public void setCurrent(int position) {
        try {
            if (position >= 0 && position < mObjects.size()) {
                current = position;
                notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    public boolean removebyIP(String ip) {
        try {
            // getPosbyIP falls back to 0 for unknown addresses
            if (!ipexists(ip)) return false;
            // Shifts current so the same device stays selected. For example, with current at 3,
            // removing position 1 makes current 2. Removing the selected row itself clears the
            // selection.
            int position = getPosbyIP(ip);
            mObjects.remove(position);
            if (position == current) current = -1;
            else if (position < current) current--;
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns the index of the first device whose IP matches.
     */
    public int getPosbyIP(String ip) {
        for (int i = 0; i < mObjects.size(); i++) {
            Device device = mObjects.get(i);
            if (device.ip != null && device.ip.equals(ip)) {
                return i;
            }
        }
        return 0;
    }

    public void showloading() {
        if (loading != null) loading.setVisibility(View.VISIBLE);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // position is valid here because getCount reports mObjects.size().
        Device item = mObjects.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_device_item, parent, false);
            // The view holder is stored as the row's tag, so recycled rows skip the findViewById
            // calls.
            holder = new DeviceHolder();
            holder.title = convertView.findViewById(R.id.textView_title);
            holder.info = convertView.findViewById(R.id.textView_info);
            convertView.setTag(holder);
        } else {
            holder = (DeviceHolder) convertView.getTag();
        }
        holder.title.setText(item.name);
        holder.info.setText(item.ip);
        // Recycled rows may still carry an earlier highlight, so the background is reset
        // explicitly for every row that is not selected.
        if (position == current) {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.black_overlay));
        } else {
            convertView.setBackgroundColor(0x00000000);
        }
        return convertView;
    }

    static class DeviceHolder {
        TextView title;
        TextView info;
    }
}
