/*
 * Runs a remote-control screen. On creation it wires the toolbar, the bottom navigation and the
 * left drawer, loads Config and Remote, shows a "connecting" dialog, registers a ConnectCallback
 * with RemoteService, and then starts and connects the service. When the callback reports a
 * connection, work is posted to a main-thread Handler: it dismisses the dialog, toasts the device
 * name and asks for the server status, whose reply may raise an update or install prompt and
 * re-adds the current device under the server-reported name. Drawer items send numbered actions
 * through RemoteService or open the device list, and the service is stopped when the activity is
 * destroyed.
 */
package trinh.youremote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;

import org.json.JSONObject;

import trinh.youremote.content.Device;
import trinh.youremote.content.Devices;
import trinh.youremote.databinding.ActivityRemoteBinding;
import trinh.youremote.io.Config;
import trinh.youremote.io.ConnectCallback;
import trinh.youremote.io.Remote;
import trinh.youremote.io.RemoteHander;
import trinh.youremote.io.RemoteService;
import trinh.youremote.popup.DialogDevices;

public class RemoteActivity extends AppCompatActivity {
    static final String TAG = "Remote";

    /**
     * Static and replaced on every onCreate, so it always refers to the views of the most recently
     * created instance; the drawer listener reads it at click time.
     */
    public static ActivityRemoteBinding binding;
    private AppBarConfiguration mAppBarConfiguration;
    NavController navController;


    Dialog connecting_dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityRemoteBinding.inflate(getLayoutInflater());


        setContentView(binding.getRoot());

        setSupportActionBar(binding.appBarMain.toolbar);

        DrawerLayout drawer = binding.drawerLayout;
        // These five destinations are treated as top-level, so the toolbar shows the drawer toggle
        // instead of an Up arrow on them, and setOpenableLayout ties that toggle to this drawer.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_account, R.id.navigation_channel, R.id.navigation_queues, R.id.navigation_search
        ).setOpenableLayout(drawer).build();
        navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(binding.navView, navController);

        // The left drawer menu is handled by hand, while navView is bound to the NavController
        // above and navigates on its own.
        binding.navLeftView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();

                Log.e("yremote", "id:" + id);
                try {
                    // The drawer is closed before any action runs, and a lookup failure is
                    // swallowed so the chosen action still runs.
                    DrawerLayout drawer = (DrawerLayout) binding.getRoot().findViewById(R.id.drawer_layout);
                    drawer.closeDrawer(GravityCompat.START);
                } catch (Exception e) {
                }
                switch (id){
                    case R.id.nav_open_youtube:
                        try{
                            HashMap<String, String> param = new HashMap<>();
                            param.put("package","com.google.android.youtube.tv");
                            // Action code 47 carries a one-entry map with the package name; the
                            // third argument is left null, as in every send in this class.
                            RemoteService.send_action(47, param, null);
                        }catch (Exception e){}
                        break;
                    case R.id.nav_close_player:
                        try{
                            RemoteService.send_action(8, null, null);
                        }catch (Exception e){}
                        break;
                    case R.id.nav_show_devices:
                        try{
                            //show dialog device
                            new DialogDevices(RemoteActivity.this).show();
                        }catch (Exception e){
                            try{
                                Log.e(TAG, "error nav: " + e.getMessage());
                            }catch (Exception ee){}
                        }
                        break;
                }

                // Returning true marks any item as handled, including ids the switch does not
                // match.
                return true;
            }
        });

        // Both are set up before ServiceInit, which starts the service whose callback later reads
        // Config and calls Remote.
        Config.Init(this);
        Remote.Init(this);
        try {
            // An exception in one step skips the steps after it; the dialog is created first so
            // connected() has something to dismiss.
            ConnectWindowInit();
            ServiceInit();
            LayoutInit();
        } catch (Exception e) {
            Log.e("main functions", e.toString());
        }

    }

    void LayoutInit(){
    }

    /**
     * If building the dialog fails, the error is swallowed and connecting_dialog may stay null,
     * which showConnectPopup checks before use.
     */
    void ConnectWindowInit() {
        try{
            connecting_dialog = new Dialog(this);
            connecting_dialog.setTitle(getResources().getString(R.string.connecting));
            connecting_dialog.setContentView(R.layout.popup_connecting);
            connecting_dialog.show();
        } catch (Exception e){

        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread creating the activity, so posts
     * from the callbacks below run on that thread.
     */
    final Handler handler = new Handler();

    void ServiceInit() {
        RemoteService.setConnectCallback(new ConnectCallback(){

            @Override
            public void showConnectPopup() {
                // Shows the dialog again only when it exists and is hidden, so repeated calls
                // never stack dialogs.
                if (connecting_dialog != null && !connecting_dialog.isShowing()) connecting_dialog.show();
            }

            @Override
            public void connected() {
                // Posting moves the dialog, toast and status request onto the handler's thread,
                // whatever thread calls connected().
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            connecting_dialog.dismiss();

                            Device current_dev = Devices.getCurrentDevice();
                            // Falls back to the IP address when the device has no name.
                            String device_name = current_dev.name == null ? current_dev.ip : current_dev.name;
                            Toast.makeText(getBaseContext(), "Connected: " + device_name, Toast.LENGTH_SHORT).show();
                        } catch (Exception e){
                            Log.e("youtuberemote", "connected: " + e.getMessage());
                        }

                        //check app version
                        Remote.getServerStatus(new RemoteHander() {
                            @Override
                            public void onRemoteSuccess(JSONObject result) {
                                // The reply is posted to the handler as well, because it opens
                                // dialogs and writes Config.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            boolean update_required = false,
                                                    required_hide_version = false;

                                            // A version of -1 skips the check. Example:
                                            // server_version 20 and stored alert_version 0 give 23
                                            // > 20 and 0 < 23, so update_required is true; once
                                            // alert_version holds 23, or the server reports 23 or
                                            // more, it is false.
                                            if (Remote.server_version != -1) {
                                                update_required = 23 > Remote.server_version && Config.getInt("alert_version", 0) < 23;
                                            }
                                            // Checked only when no update is required. Example: a
                                            // stored value of 5 with server_hide_version 3 gives
                                            // true.
                                            if (!update_required && Remote.server_hide_version != -1) {
                                                required_hide_version = Config.getInt("required_hide_version", 0) > Remote.server_hide_version;
                                            }
                                            // Neither condition prompts unless can_update is
                                            // stored as true, which defaults to false.
                                            if (
                                                (update_required || required_hide_version)
                                                &&
                                                Config.getBoolean("can_update", false)
                                            ) {
                                                new AlertDialog.Builder(RemoteActivity.this)
                                                        .setTitle(getResources().getString(R.string.update_app_alert))
                                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                                            public void onClick(DialogInterface dialog, int which) {

                                                                // Choosing yes sends action 27 to the remote.
                                                                RemoteService.send_action(27, null, null);
                                                            }
                                                        })
                                                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    dialog.dismiss();
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        })
                                                        .show();

                                                // Stored as soon as the dialog is shown, whatever
                                                // the answer, so the update_required branch does not
                                                // fire again. The required_hide_version branch does
                                                // not depend on this value and can prompt on every
                                                // connection.
                                                Config.setInt("alert_version", 23);
                                            }

                                            // JSONObject.getString throws if errorReason is
                                            // missing, which jumps to the catch and skips
                                            // re-adding the device. The three listed reasons lead
                                            // to the install prompt, and any other value does
                                            // nothing.
                                            switch (result.getString("errorReason")) {
                                                case "SERVICE_MISSING":
                                                case "SERVICE_DISABLED":
                                                case "SERVICE_INVALID":
                                                    ShowAlertInstallYoutubeapp();
                                                    break;
                                                default:
                                                    break;
                                            }

                                            //add device
                                            Device device = Devices.getCurrentDevice();
                                            // The server's name replaces any stored name, and type
                                            // is fixed at 1 before the current device object is
                                            // handed to Devices.add.
                                            device.name = result.getString("name");
                                            device.type = 1;
                                            Devices.add(device);
                                        } catch (Exception e) {
                                            Log.e("youtube", "getServerStatus error: " + e.getMessage());
                                        }
                                    }
                                });
                            }

                            // Only the success path acts; on error or failure no prompt is shown
                            // and the device is not re-added.
                            @Override
                            public void onRemoteError(String error) {
                            }

                            @Override
                            public void onRemoteFail() {

                            }
                        }, null, false);


                    }
                });

            }
        });
        // The callback is registered before start and connect, so an early connection event
        // reaches it.
        RemoteService.start();

        RemoteService.connect();


    }

    /**
     * Both buttons send action 31; only the negative one dismisses the dialog explicitly.
     */
    public void ShowAlertInstallYoutubeapp() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.error_player_youtube_required2))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        RemoteService.send_action(31, null, null);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        RemoteService.send_action(31, null, null);

                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // A fresh lookup on the same host id returns the controller used in onCreate.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        // NavigationUI either navigates up or opens the drawer on a top-level destination; the
        // superclass handles the case it does not.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public void onDestroy() {
        try{
            // The service is stopped before the superclass teardown, and any error is ignored so
            // destruction always continues.
            RemoteService.stop();
        } catch (Exception e){}
        super.onDestroy();
    }
}
