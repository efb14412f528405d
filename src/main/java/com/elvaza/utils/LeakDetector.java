/*
 * Development-only tracker that holds registered objects through weak references. checkLeaks
 * requests a collection and lists the class names of objects still reachable. A single instance is
 * created lazily.
 */
package com.elvaza.utils;

import android.text.TextUtils;

import com.elvaza.kate.KApplication;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class LeakDetector {
	
	private static LeakDetector instance;

    private final Vector<WeakReference> refs = new Vector<WeakReference>();

    private LeakDetector() {
    }
    
    public static LeakDetector getInstance() {
    	if (instance == null) {
    		instance = new LeakDetector();
    	}
    	return instance;
    }
    
    public void monitorObject(Object obj) {
    	// Outside dev builds nothing is recorded, so checkLeaks then returns an empty list.
    	if (!KApplication.is_dev) {
    		return;
    	}
    	
    	if (obj == null) {
    		return;
    	}
    	// The comparison is by identity, so the same object is registered only once.
    	for (WeakReference ref : refs) {
            if (ref.get() == obj) {
            	return;
            }
        }    	
    	refs.add(new WeakReference(obj));
    }
        
    public Vector<String> checkLeaks() {
    	// System.gc is only a request, so a listed object may simply not have been collected yet.
    	System.gc();
    	Vector<String> leaks = new Vector<String>();
    	// The loop walks backward so that removing cleared references does not shift indexes it
    	// has yet to visit.
    	for(int i = refs.size() - 1; i >= 0; --i) {
    		Object ref = refs.elementAt(i).get();
            if(ref != null) {
            	String name = ref.getClass().getName();
            	if (TextUtils.isEmpty(name)) {
            		name = "Unknown class";
            	}
            	leaks.add(name);
            } else { 
                refs.remove(i);
            }
        }
    	refs.trimToSize();
    	return leaks;
    } 
}
