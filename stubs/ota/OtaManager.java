// Stand-in for the OTA SDK's entry point (the SDK is not served by any registry here): init makes
// the update directory under the app's files folder.
package ota;

import android.app.Application;
import android.util.Log;

import java.io.File;

public class OtaManager {
    public static void init(Application application, OtaConfig otaConfig) {
        File directory = new File(application.getFilesDir(), otaConfig.directory);
        directory.mkdirs();
        if (otaConfig.debug) Log.d("OtaManager", "init " + directory + " autoUpdate=" + otaConfig.autoUpdate);
    }
}
