package s5helper;

import androidx.activity.ComponentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * The plug-in host's part, as a short example (README: "S5 host example"): wraps an activity in the
 * AbsSDKInstance stand-in, calls S5Manager's public methods and prints what its callbacks receive.
 * -Dmac=address picks the watch to connect to.
 */
@RunWith(RobolectricTestRunner.class)
public class S5HostExample {
    @Test
    public void run() {
        // The host instance wraps a real activity, so S5Manager can get its context from it.
        AbsSDKInstance host = new AbsSDKInstance(Robolectric.buildActivity(ComponentActivity.class).setup().get());
        S5Manager manager = S5Manager.getInstance();
        manager.startScan(host, devices -> System.out.println("devices: " + devices));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        manager.stopScan();
        // Without -Dmac, a fixed placeholder address is used.
        manager.connect(host, System.getProperty("mac", "00:00:5E:00:53:01"), true,
                status -> System.out.println("status: " + status));
        manager.requestCurrentData(data -> System.out.println("current data: " + data));
        manager.requestHeartHistory(System.currentTimeMillis(), data -> System.out.println("heart history: " + data));
        // Ten seconds of looper time for replies. There are no assertions; the callbacks only
        // print.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        manager.disconnect();
    }
}
