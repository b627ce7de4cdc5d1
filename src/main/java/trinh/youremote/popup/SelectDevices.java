/*
 * A full-screen popup that lists devices through a DeviceAdapter. Callers add devices, check for
 * them or remove them by IP address, and show opens the window after a short delay with a loading
 * row. Picking a row makes that device the current one and dismisses the popup.
 */
package trinh.youremote.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import trinh.youremote.R;
import trinh.youremote.adapter.DeviceAdapter;
import trinh.youremote.content.Device;
import trinh.youremote.content.Devices;
import trinh.youremote.io.RemoteService;

/**
 * A popup that lists devices; each instance has its own adapter and activity.
 */
public class SelectDevices implements PopupWindow.OnDismissListener, AdapterView.OnItemClickListener {

    PopupWindow window_devices;
    ListView listview_devices;
    public DeviceAdapter deviceadapter;
    Activity mcontext;

    public SelectDevices(Activity context) {

        mcontext = context;

        LayoutInflater layoutInflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_devices, null);
        // The popup fills the screen and takes focus. The empty BitmapDrawable background is what
        // lets outside touches and the back key dismiss it on older Android versions.
        window_devices = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        window_devices.setBackgroundDrawable(new BitmapDrawable());
        window_devices.setOutsideTouchable(true);
        window_devices.setFocusable(true);
        window_devices.update();
        window_devices.setOnDismissListener(this);

        listview_devices = (ListView) popupView.findViewById(R.id.device_list);
        listview_devices.setOnItemClickListener(this);
        listview_devices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        deviceadapter = new DeviceAdapter(context, R.layout.popup_devices);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = mInflater.inflate(R.layout.footer_videolist, null);
        // The footer view is inflated with no parent and handed to the adapter, which attaches it
        // to this list.
        deviceadapter.setFooterView(footerView, listview_devices);

        listview_devices.setAdapter(deviceadapter);

        ImageButton button_back = (ImageButton) popupView.findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                window_devices.dismiss();
            }
        });
    }

    /**
     * Each add refreshes the list at once, so devices appear as they are found.
     */
    public void add(Device dv) {
        deviceadapter.add(dv);
        Log.i("youtubedevice", "size:" + deviceadapter.getCount());
        deviceadapter.notifyDataSetChanged();
    }

    public boolean hasDevice(String ip) {
        return deviceadapter.ipexists(ip);
    }

    /**
     * Returns whatever the adapter reports for that IP; no refresh is triggered here.
     */
    public boolean remove(String ip) {
        return deviceadapter.removebyIP(ip);
    }

    public void show() {
        try {
            // Only showing the window waits 400 ms. The loading row and the selection below are
            // set at once, before the popup appears.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    // Not on an activity that has closed meanwhile: its window is gone.
                    if (!mcontext.isFinishing() && !mcontext.isDestroyed())
                        window_devices.showAtLocation(mcontext.getWindow().getDecorView(), Gravity.TOP, 0, 0);
                }
            }, 400L);
            deviceadapter.showloading();
            deviceadapter.notifyDataSetChanged();
            // The row matching the current device's ip is selected when the popup opens.
            listview_devices.setSelection(deviceadapter.getPosbyIP(Devices.getCurrentIp()));
        } catch (Exception e) {
        }

    }

    /**
     * Every dismissal, whether from the back button, an outside touch or a pick, stops the scan.
     */
    @Override
    public void onDismiss() {
        RemoteService.stopScan();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {

            Device device = deviceadapter.get(position);
            // Setting the current device comes before dismiss, so it is already set when onDismiss
            // stops the scan.
            Devices.setCurrentDevice(device);

            window_devices.dismiss();

        } catch (Exception e) {
        }

    }

}
