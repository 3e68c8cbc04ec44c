/*
 * Broadcast receiver that, on each delivered intent, first calls NetworkUtil.checkNetworkType and
 * then forwards the intent's no-connectivity flag through MessageManager under
 * ACTION_NETWORK_CHANGED. Because the check comes first, code reacting to the message runs after
 * the network type has been rechecked.
 */
package com.briveno.framework.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.briveno.framework.message.MessageManager;
import com.briveno.framework.support.os.Debug;
import com.briveno.framework.util.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();
    
    public static final String ACTION_NETWORK_CHANGED = "Action.NetworkChanged";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NetworkUtil.checkNetworkType(context);
        // A missing extra defaults to false, so such an intent is reported as connected.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (Debug.enable())
        {
            Log.d(TAG, "onReceive " + intent.getAction() + ", noConnectivity:" + noConnectivity);
        }
        MessageManager.getInstance().sendMessage(ACTION_NETWORK_CHANGED, noConnectivity);
    }
}
