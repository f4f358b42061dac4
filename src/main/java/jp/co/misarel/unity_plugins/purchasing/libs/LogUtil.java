/*
 * Debug logging that is switched off at compile time: ENABLE is false, so both log methods return
 * before calling Log.d.
 */
package jp.co.misarel.unity_plugins.purchasing.libs;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "PURCHASE";
    private static final boolean ENABLE = false;

    public LogUtil() {
    }

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(String tag, String message) {
        if (!ENABLE) {
            return;
        }

        Log.d(tag, message);
    }
}
