package s5helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default preferences, reached without a context: the Application hands its context in
 * through init before any activity starts.
 */
public class PreferenceUtils {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        // Package name plus "_preferences" is the file the platform's default preferences use.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        // Throws until init has run, because preferences is still null.
        return preferences.getBoolean(key, defaultValue);
    }
}
