/*
 * Reads and writes string and boolean values in one private preferences file, named by FILE_NAME,
 * through the application context. Writes use commit, which stores the value synchronously; its
 * success flag is ignored here.
 */
package s5helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
 
    /** 保存在手机里面的文件名 */
    public static final String FILE_NAME = "boss_shared";
 
    
 
    public static String getString(Context context, String key, String defaultObject){
        SharedPreferences sp = getPrefs(context);
 
          return sp.getString(key, defaultObject);
  
 
    }
 
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor sp = getPrefs(context).edit();
          sp.putString(key, value);
        sp.commit();
    }
	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor sp = getPrefs(context).edit();
		sp.putBoolean(key, value);
		sp.commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultObject){
		SharedPreferences sp =getPrefs(context);
		return sp.getBoolean(key, defaultObject);
	}
 

	public static SharedPreferences getPrefs(Context context){
		 
		// Every accessor goes through here, so all keys from any caller share the same file.
		return context.getApplicationContext().getSharedPreferences(FILE_NAME, context.MODE_PRIVATE);
	}
}
