// Stand-in for Huawei's Health Kit and ID (a sign-in and cloud health service, not rebuilt here).
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {
}
