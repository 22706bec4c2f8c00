// Stand-in for the plug-in host's SDK instance (the host program is not rebuilt here): it hands the
// plug-in the context of the host's current Activity.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class AbsSDKInstance {
    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
