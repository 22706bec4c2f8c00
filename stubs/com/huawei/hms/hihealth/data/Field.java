// Stand-in for Huawei's Health Kit and ID (a sign-in and cloud health service, not rebuilt here).
package com.huawei.hms.hihealth.data;

public class Field {
    public static final Field FIELD_STEPS_DELTA = new Field("steps");
    private final String name;

    private Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
