// Stands in for the Live2D framework's licence key holder: it only holds what is registered; it
// checks nothing and makes no key.
package util;

import android.content.Context;

import java.util.ArrayList;

public class KeyStore {
    private static Context context;
    private static final ArrayList<String> keys = new ArrayList<>();

    public static boolean isInitialized() {
        return context != null;
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void register(String key) {
        keys.add(key);
    }

    public static void release() {
        keys.clear();
        context = null;
    }
}
