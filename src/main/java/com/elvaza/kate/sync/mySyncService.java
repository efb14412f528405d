package com.elvaza.kate.sync;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

@TargetApi(5)
public class mySyncService extends Service {
	
	//! Hold reference to our SyncAdapter here.
	//! Always pass the same instance...
	//! like a Singleton
    @SuppressLint("StaticFieldLeak")
	private static SyncAdapterImpl mSyncAdapter = null;
	
    public mySyncService() {
        super();
    }
	
    /**
     * One adapter is shared by every instance of this service in the process. The application
     * context keeps the static field from holding this service. Android calls onCreate before
     * onBind, so onBind sees a non-null adapter.
     */
    public void onCreate() {
        super.onCreate();
        if (mSyncAdapter == null)
            mSyncAdapter = new SyncAdapterImpl(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
        return mSyncAdapter.getSyncAdapterBinder();
    }

}
