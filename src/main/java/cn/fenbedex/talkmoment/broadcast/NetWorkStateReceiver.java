/*
 * Reacts to connectivity broadcasts by switching GroupSettings on for network type 1 (marked wifi)
 * and off for type 0 (marked mobile), leaving it unchanged for any other type. It then calls
 * RequestTask.retryAll whenever ClickGuard reports the network available.
 */
package cn.fenbedex.talkmoment.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.fenbedex.talkmoment.WaApplication;

import unnamed.ClickGuard;
import unnamed.GroupSettings;
import cn.fenbedex.corelib.core.Logger2;
import unnamed.RequestTask;

public class NetWorkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (ClickGuard.getNetworkType(WaApplication.getInstance()) == 1) { //wifi
            updateNetworkState(true);

        } else if (ClickGuard.getNetworkType(WaApplication.getInstance()) == 0) { // mobile network
            updateNetworkState(false);

        }

        if (ClickGuard.isNetworkAvailable()) {
            RequestTask.retryAll();
        }


    }

    private void updateNetworkState(boolean isWifi) {
        if (isWifi) {  //wifi网络
            GroupSettings.getInstance().setEnabled(true);
            Logger2.log("yyy", "wifi网络");
        } else {  //移动网络
            GroupSettings.getInstance().setEnabled(false);
            Logger2.log("yyy", "移动网络");
        }

    }
}
