// Stand-in for Huawei's Health Kit and ID (a sign-in and cloud health service, not rebuilt here).
package com.huawei.hms.hihealth;

import android.content.Context;

import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class HuaweiHiHealth {
    public static SettingController getSettingController(Context context, AuthHuaweiId id) {
        return new SettingController();
    }

    public static DataController getDataController(Context context, AuthHuaweiId id) {
        return new DataController();
    }
}
