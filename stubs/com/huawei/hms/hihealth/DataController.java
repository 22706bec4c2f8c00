// Stand-in for Huawei's Health Kit and ID (a sign-in and cloud health service, not rebuilt here).
// readTodaySummation sums today's step samples held here (only a test's own addSample puts them
// there), and fails with NOT_AUTHORIZED until an authorization result has granted the scopes.
package com.huawei.hms.hihealth;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.hihealth.data.DataType;
import com.huawei.hms.hihealth.data.SamplePoint;
import com.huawei.hms.hihealth.data.SampleSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataController {
    private static final List<SamplePoint> samples = new ArrayList<>();

    public static void addSample(SamplePoint point) {
        samples.add(point);
    }

    public Task<SampleSet> readTodaySummation(DataType dataType) {
        if (!SettingController.authorized) {
            return Task.failed(new Exception(String.valueOf(HiHealthStatusCodes.NOT_AUTHORIZED)));
        }
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long start = midnight.getTimeInMillis();
        long now = System.currentTimeMillis();
        int sum = 0;
        for (SamplePoint point : samples) {
            if (point.getDataType() == dataType && point.getStartTime(TimeUnit.MILLISECONDS) >= start) {
                sum += point.getValue();
            }
        }
        List<SamplePoint> points = new ArrayList<>();
        points.add(new SamplePoint(dataType, start, now, sum));
        return Task.succeeded(new SampleSet(points));
    }
}
