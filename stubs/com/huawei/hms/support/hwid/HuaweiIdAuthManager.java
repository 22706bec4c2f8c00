// Stand-in for Huawei's Health Kit and ID (a sign-in and cloud health service, not rebuilt here).
package com.huawei.hms.support.hwid;

import com.huawei.hms.hihealth.HiHealthOptions;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public class HuaweiIdAuthManager {
    public static AuthHuaweiId getExtendedAuthResult(HiHealthOptions options) {
        return new AuthHuaweiId();
    }
}
