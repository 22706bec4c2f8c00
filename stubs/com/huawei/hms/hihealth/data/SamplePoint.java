// Stand-in for Huawei's Health Kit and ID (a sign-in and cloud health service, not rebuilt here).
// One sample of a single-field data type (the step delta): its time span and value.
package com.huawei.hms.hihealth.data;

import java.util.concurrent.TimeUnit;

public class SamplePoint {
    private final DataType dataType;
    private final long startMillis;
    private final long endMillis;
    private final int value;

    public SamplePoint(DataType dataType, long startMillis, long endMillis, int value) {
        this.dataType = dataType;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.value = value;
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public int getValue() {
        return value;
    }

    /**
     * Field is ignored; Health Kit returns that field's own value.
     */
    public Value getFieldValue(Field field) {
        return new Value(value);
    }
}
