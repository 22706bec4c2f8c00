// Stand-in for Huawei's Health Kit and ID (a sign-in and cloud health service, not rebuilt here).
package com.huawei.hms.hihealth;

public class HiHealthStatusCodes {
    public static final int SUCCESS = 0;
    public static final int NOT_AUTHORIZED = 50005;

    public static String getStatusCodeMessage(int code) {
        return code == SUCCESS ? "SUCCESS" : code == NOT_AUTHORIZED ? "NOT_AUTHORIZED" : "UNKNOWN_ERROR";
    }
}
