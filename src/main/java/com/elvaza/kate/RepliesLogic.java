/*
 * Caches a Notifications object through Java serialization in a per-session file named from the
 * session's getMid() value. readCache returns null on any failure, reports every failure except a
 * missing file, and logs how long it took. saveCache overwrites the file and reports failures
 * instead of throwing them.
 */
package com.elvaza.kate;

import android.content.Context;
import android.util.Log;

import com.elvaza.kate.api.Notifications;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class RepliesLogic {
	
	public static Notifications readCache() {
		long tm=System.currentTimeMillis();
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new BufferedInputStream(KApplication.current.openFileInput(getFileName())));
			return (Notifications) in.readObject();
		} catch (Throwable e) {
			// A missing file is the normal case before the first save, so it is not reported.
			if (! (e instanceof FileNotFoundException) ) {
				e.printStackTrace();
				Helper.reportError(e);
			}
			return null;
		} finally {
			Helper.closeStream(in);
			Log.i("Kate.RepliesLogic", "readCache took "+(System.currentTimeMillis()-tm)+" ms");
		}
	}

	public static void saveCache(Notifications notifications) {
		ObjectOutputStream out=null;
		try {
			out=new ObjectOutputStream(new BufferedOutputStream(KApplication.current.openFileOutput(getFileName(), Context.MODE_PRIVATE)));
			out.writeObject(notifications);
		}
		catch (Throwable e){
			e.printStackTrace();
			Helper.reportError(e);
		}
		finally{
            Helper.closeStream(out);
		}
	}
	
	private static String getFileName() {
		return "notifications-"+KApplication.session.getMid()+".bin";
	}
}
