/*
 * Starts or stops the background sync service whenever connectivity changes or the app sends its
 * own sync broadcast. Both paths read the NetworkInfo extra from the intent, so a sync broadcast
 * must carry one; without it the service is stopped.
 */
package com.zenrarel.travelcamera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.zenrarel.travelcamera.service.XBDService;
import com.zenrarel.travelcamera.util.LogUtils;

public class NetworkReceiver extends BroadcastReceiver {

    private static final String TAG = LogUtils.makeLogTag("NetworkReceiver");
    public static final String SYNC_ACTION = "android.zenrarel.sync.START_SYNC";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.LOGI(TAG, "Receive Action~~~~" + action);
        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(SYNC_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // The network must be connected and be Wi-Fi, unless the only_wifi preference is
            // false; that preference defaults to true, so a connected mobile network stops the
            // service until the user turns the option off.
            if(networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("only_wifi", true))) {
                context.startService(new Intent(context, XBDService.class));
            } else {
                context.stopService(new Intent(context, XBDService.class));
            }
        }
    }
}
