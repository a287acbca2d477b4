/*
 * Writes a message at error level to the Android log.
 */
package jp.valdefen.libs.logger;

import android.util.Log;

public class Logger {
    public static void eLog(String tag, String message) {
        Log.e(tag, message);
    }
}
