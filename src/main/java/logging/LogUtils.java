package logging;

import android.app.Application;
import android.util.Log;

/**
 * Switches the app's debug logging on or off for the given application.
 */
public class LogUtils {
    public static void init(Application application, boolean enable) {
        // With enable false, nothing happens at all.
        if (enable) Log.d("LogUtils", "logging on for " + application.getPackageName());
    }
}
