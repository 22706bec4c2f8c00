// Stand-in for Huawei's Health Kit and ID (a sign-in and cloud health service, not rebuilt here).
package com.huawei.hms.hihealth.data;

import java.util.List;

public class SampleSet {
    private final List<SamplePoint> samplePoints;

    public SampleSet(List<SamplePoint> samplePoints) {
        this.samplePoints = samplePoints;
    }

    public List<SamplePoint> getSamplePoints() {
        return samplePoints;
    }
}
