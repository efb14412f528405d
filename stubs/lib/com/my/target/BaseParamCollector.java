// Stand-in for the ad SDK's BaseParamCollector: collects named request parameters.
package com.my.target;

import android.content.Context;

import java.util.HashMap;

public abstract class BaseParamCollector {
    private final HashMap<String, String> params = new HashMap<>();

    public abstract void collectData(Context context);

    protected synchronized void addParam(String name, String value) {
        params.put(name, value);
    }

    protected synchronized void removeAll() {
        params.clear();
    }
}
