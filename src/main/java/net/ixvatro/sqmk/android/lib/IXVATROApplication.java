/*
 * Application subclass that starts the library's logging when it is constructed. It keeps a
 * per-process map of named objects that callers can add, look up and remove. It clears
 * ResourceManager resources when the application terminates.
 */
package net.ixvatro.sqmk.android.lib;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.manager.ResourceManager;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;

public class IXVATROApplication extends Application {
    private static final String ERROR_TAG = "net.ixvatro.lib.ERROR";

    public static final String LIB_PACK_NAME = "net.ixvatro.lib";
    
    /**
     * A plain HashMap, so it is not synchronized, it allows null keys and values, and adding an
     * existing key replaces that key's object.
     */
    private Map<String, Object> mPersistents;

	public void onTerminate() {
		ResourceManager.clearResources();
	}
	
	public static void printStackTrace(Object ins, Exception e) {
	}
	
	public IXVATROApplication() {
	    LogAdapter.init(LIB_PACK_NAME, false);
	    mPersistents = new HashMap<String, Object>(); 
	}
	
	public void addObject(String key, Object obj) {
	    mPersistents.put(key, obj);
	}
	
	public Object getObject(String key) {
	    return mPersistents.get(key);
	}
	
	public void removeObject(String key) {
	    mPersistents.remove(key);
	}
}
