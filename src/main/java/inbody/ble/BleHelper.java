/*
 * Decides whether a band notification may be shown and stores the band's notice flags. readPref
 * returns 0 within 7 seconds after markCallTime, or while the foreground task belongs to this app
 * or to a package matching certain substrings. Otherwise it returns the flags saved for the named
 * paired device, or 0 if there is none. writePref packs two bytes into one flags value and saves
 * it on the matching stored device through PairedDevices.
 */
package inbody.ble;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.calretix.inbodysdk.IB_BTDeviceInfo;

import java.util.Calendar;
import java.util.UUID;

public class BleHelper {
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set only by markCallTime; while it is 0, the 7-second check passes for any current clock
     * time.
     */
    private static long lastCallTime = 0;

    public static int readPref(Context context, String name) {
        int noticeFlags = 0;

		// An empty name falls back to the default band name; a null name is passed on unchanged.
		if("".equals(name)){
			name = "InBodyBand2";
		}

		//Check foreground app
		String topPackageName = getTopPackage(context);
		String myPackageName = getAppPackage(context);

        // Example: markCallTime at 10000 ms and readPref at 15000 ms give skipTime 5000, which is
        // under 7000, so 0 is returned.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long skipTime = (currentTime - lastCallTime);

        //calling time check
        if (7000L > skipTime) {
            Log.i("IB_BleManager", "Continuous msg was canceled.");
            return 0;
        }

        //Check if host app in main view.
        if (!"".equals(topPackageName) && topPackageName.equals(myPackageName)) {
            Log.i("IB_BleManager", "Application is Top");
            return 0;
        }

        //Check other app in main view.
        if(!"".equals(topPackageName) && topPackageName.contains("inbody")){
            return 0;
        }

        if (!"".equals(topPackageName) && topPackageName.contains("bodykey")) {
            return 0;
        }

        if(!"".equals(topPackageName) && topPackageName.contains("amway")){
            return 0;
        }

        if (context != null) {
        		IB_BTDeviceInfo deviceInfo = PairedDevices.findDevice(context, name);
        		if (deviceInfo != null) {
        			noticeFlags = deviceInfo.getNoticeFlags();
				}
        }

        Log.i("IB_BleManager", "Pref Read : " + noticeFlags);
        return noticeFlags;
    }

    public static void markCallTime() {
        lastCallTime = Calendar.getInstance().getTimeInMillis();
    }

    public static void writePref(byte upper, byte lower, Context context, String name) {
        // The masks stop each byte's sign bit from spreading. Upper (byte)0x80 gives 0x8000 and
        // lower (byte)0xF0 gives 0xF0, so the pair yields 0x80F0.
        int iUp = (upper << 8) & 0x0000ff00;
        int iLow = lower & 0x000000ff;
        int intResult = iUp | iLow;

		// Nothing is written when no stored device has getName() equal to name.
		IB_BTDeviceInfo deviceInfo = PairedDevices.findDevice(context, name);
		if (deviceInfo != null) {
			deviceInfo.setNoticeFlags(intResult);
			PairedDevices.save(context, deviceInfo);
		}

        Log.i("IB_BleManager", "Pref Write");
    }

    /** get package name of the top activity*/
    private static String getTopPackage(Context context) {
        try {
            // Any exception here, including an empty task list or a null context, ends in the
            // empty string returned below.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if(am != null){
				ActivityManager.RunningTaskInfo topTask = am.getRunningTasks(1).get(0);
				return topTask.topActivity.getPackageName();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** Get package name*/
    private static String getAppPackage(Context context) {
        String packageName = "";
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        if (null == packageInfo.packageName) {
            packageName = "";
        } else {
            packageName = packageInfo.packageName;
        }
        return packageName;
    }
}
