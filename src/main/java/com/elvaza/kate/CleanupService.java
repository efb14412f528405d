package com.elvaza.kate;

import android.app.IntentService;
import android.content.Intent;

/**
 * Runs the cache check off the main thread; Helper.cleanup starts it after the cache size changes.
 */
public class CleanupService extends IntentService {

    public CleanupService() {
        super("Kate.CleanupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Helper.checkCacheSizeSometimes(getApplicationContext());
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }
}
