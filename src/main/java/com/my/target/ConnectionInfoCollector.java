/*
 * Records the device's active network as two parameters: "connection" holds the network type name,
 * and "connection_type" holds the subtype name on mobile networks or the type name otherwise. Each
 * collectData call clears earlier params first, so only the latest result is kept.
 */
package com.my.target;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionInfoCollector extends BaseParamCollector {

    ConnectionInfoCollector() {
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void collectData(Context context) {
        // Clearing first means no connection params remain when there is no active network or
        // permission is denied.
        removeAll();
        try {
            NetworkInfo netInfo = null;

            ConnectivityManager mcm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mcm != null) {
                netInfo = mcm.getActiveNetworkInfo();
            }

            if (netInfo != null) {
                addParam("connection", netInfo.getTypeName());
                addConnectionType(netInfo);
            }
        } catch (SecurityException e) {
            Log2.log("No permissions for access to network state");
        }
    }

    private void addConnectionType(NetworkInfo netInfo) {
        String connectionString = "";
        int netType = netInfo.getType();

        if (netType == ConnectivityManager.TYPE_MOBILE) {
            // A null name is sent as an empty string rather than skipped, so "connection_type" is
            // added whenever a network is active.
            if (netInfo.getSubtypeName() != null) {
                connectionString = netInfo.getSubtypeName();
            }
        } else {
            if (netInfo.getTypeName() != null) {
                connectionString = netInfo.getTypeName();
            }
        }

        addParam("connection_type", connectionString);
    }
}
