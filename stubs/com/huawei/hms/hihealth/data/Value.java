// Stand-in for Huawei's Health Kit and ID (a sign-in and cloud health service, not rebuilt here).
package com.huawei.hms.hihealth.data;

public class Value {
    private final int value;

    Value(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
