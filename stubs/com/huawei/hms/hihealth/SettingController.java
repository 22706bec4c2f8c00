// Stand-in for Huawei's Health Kit and ID (a sign-in and cloud health service, not rebuilt here).
// The authorization intent is answered by whoever handles it, through the activity result: an
// "errorCode" extra of 0 grants the scopes.
package com.huawei.hms.hihealth;

import android.content.Intent;

import com.huawei.hms.hihealth.result.HealthKitAuthResult;

public class SettingController {
    public static final String ACTION_AUTHORIZE = "com.huawei.hms.hihealth.ACTION_AUTHORIZE";
    static boolean authorized;

    public Intent requestAuthorizationIntent(String[] scopes, boolean enableHealthAuth) {
        return new Intent(ACTION_AUTHORIZE).putExtra("scopes", scopes);
    }

    public HealthKitAuthResult parseHealthKitAuthResultFromIntent(Intent data) {
        if (data == null) return null;
        HealthKitAuthResult result = new HealthKitAuthResult(
                data.getIntExtra("errorCode", HiHealthStatusCodes.NOT_AUTHORIZED));
        authorized = result.isSuccess();
        return result;
    }
}
