/*
 * Builds a full-screen popup around a device list and mirrors the shared Devices registry into it
 * while it is open. show() schedules the popup, registers a Devices change listener, starts a scan
 * and fills the list at once; each later change reruns sync_devices on the handler's thread.
 * onDismiss reverses show() by stopping the scan and clearing that listener.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import trinh.youremote.R;
import trinh.youremote.adapter.DeviceAdapter;
import trinh.youremote.content.Device;
import trinh.youremote.content.Devices;
import trinh.youremote.io.RemoteService;

/**
 * Full-screen device picker. Tapping a row makes that device current and closes the popup, and any
 * dismissal stops the device scan and the list's syncing.
 */
public class DialogDevices implements OnDismissListener {

	public DeviceAdapter deviceadapter;
	Activity mcontext;
	public Device current_device;
	ListView listview_devices;
	/**
	 * Tied to the looper of the constructing thread; used to delay showing and to bring
	 * device-change callbacks back to that thread.
	 */
	Handler handler = new Handler();

	PopupWindow window_devices;

	public DialogDevices(Activity context) {

		mcontext = context;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View popupView = layoutInflater.inflate(R.layout.popup_devices, null);

		window_devices = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);

		// With a background set, outside touches and the back key dismiss the popup, which then
		// reaches onDismiss.
		window_devices.setBackgroundDrawable(new BitmapDrawable());
		window_devices.setOutsideTouchable(true);
		window_devices.setFocusable(true);
		window_devices.update();
		window_devices.setOnDismissListener(this);

		deviceadapter = new DeviceAdapter(mcontext, R.layout.popup_devices);

		View footer = layoutInflater.inflate(R.layout.footer_videolist, null);

		listview_devices = (ListView) popupView.findViewById(R.id.device_list);

		if (listview_devices != null) {
			listview_devices.setOnItemClickListener((parent, view, position, id) -> {
				try {
					// If the lookup or the update throws, the exception is dropped and the popup
					// stays open.
					Devices.setCurrentDevice(deviceadapter.get(position));
					window_devices.dismiss();
				} catch (Exception ex) {

				}
			});
			listview_devices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listview_devices.setAdapter(deviceadapter);

			deviceadapter.setFooterView(footer, listview_devices);

			ImageButton button_back = (ImageButton) popupView
					.findViewById(R.id.button_back);
			button_back.setOnClickListener(v -> window_devices.dismiss());

		}

	}

	public void show() {
		try {
			// The popup appears 400 ms later, while the scan and first sync below run now.
			handler.postDelayed(
					() -> {
						// Not on an activity that has closed meanwhile: its window is gone.
						if (!mcontext.isFinishing() && !mcontext.isDestroyed())
							window_devices
									.showAtLocation(mcontext.getWindow()
											.getDecorView(), Gravity.TOP, 0, 0);
					},
					400);
			// Re-posting keeps sync_devices on the handler's thread whatever thread reports the
			// change.
			Devices.setOnChangeListener(() -> {
				handler.post(() -> {
					sync_devices();
				});

			});

			RemoteService.broadcastScan();
			deviceadapter.showloading();
			sync_devices();

		} catch (Exception e) {

		}

	}

	/**
	 * Rebuilds the adapter from Devices.list() and scrolls to the row whose IP matches the current
	 * device, so it expects a current device to exist.
	 */
	public void sync_devices() {
		Log.e("changed", "changed devices 2");
		// Clearing first keeps devices from being listed twice across syncs.
		deviceadapter.clear();

		for (Device device : Devices.list()) {
			deviceadapter.add(device);
		}
		listview_devices.setSelection(deviceadapter
				.getPosbyIP(Devices.getCurrentDevice().ip));
		deviceadapter.notifyDataSetChanged();
	}

	@Override
	public void onDismiss() {
		try {
			// A failure here is ignored so the listener below is still cleared.
			RemoteService.stopScan();
		} catch (Exception e) {

		}
		Devices.setOnChangeListener(null);

	}

}
