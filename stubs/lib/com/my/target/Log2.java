// Stand-in for the ad SDK's Log2: its debug log.
package com.my.target;

import android.util.Log;

public final class Log2 {

    public static void log(String message) {
        Log.d("com.my.target", message);
    }
}
