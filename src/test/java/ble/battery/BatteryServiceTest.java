/*
 * Checks how the battery service caches and streams levels: observe subscribes and collects
 * delivered levels and errors into the two lists, and read feeds characteristic reads to the
 * service as if they came from the device.
 */
package ble.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import async.AsyncOperation;
import errors.DisconnectedException;

public class BatteryServiceTest {
    private boolean connected = true;
    /**
     * The lambda reads the field on every call, so setting connected inside a test changes what
     * the service sees from then on.
     */
    private final BatteryService service = new BatteryService(() -> connected);
    private final List<Integer> levels = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();

    private AsyncOperation<Integer>.Subscription observe(boolean refresh) {
        return service.observeLevel(refresh).subscribe(levels::add, errors::add);
    }

    private void read(UUID uuid, int status, int level) {
        // The level travels as a single byte; the tests use status 0 for a successful read and 5
        // for a failed one.
        service.onCharacteristicRead(uuid, new byte[]{(byte) level}, status, true);
    }

    @Test
    public void subscriberGetsTheLastLevelAndEveryLaterRead() {
        // This read happens before anyone subscribes, so 80 can reach the subscriber only through
        // the cached last level.
        read(BatteryService.batteryLevelUuid, 0, 80);
        observe(false);
        read(BatteryService.batteryLevelUuid, 0, 79);
        assertEquals(List.of(80, 79), levels);
    }

    @Test
    public void failedOrOtherReadsChangeNothing() {
        observe(false);
        read(BatteryService.batteryLevelUuid, 5, 50);
        read(BatteryService.batteryServiceUuid, 0, 40);
        assertEquals(List.of(), levels);
    }

    @Test
    public void refreshOnADroppedConnectionFails() {
        connected = false;
        observe(true);
        read(BatteryService.batteryLevelUuid, 0, 70);
        assertTrue(errors.get(0) instanceof DisconnectedException);
        assertEquals(List.of(), levels);
    }

    @Test
    public void disposeStopsLevelsAndResetClearsTheCache() throws Throwable {
        // Disposing at once keeps the later 60 from this subscriber; that read would still be
        // cached, as in the first test, so reset must clear it for the fresh subscriber to get
        // nothing.
        observe(false).dispose();
        read(BatteryService.batteryLevelUuid, 0, 60);
        assertEquals(List.of(), levels);
        service.reset();
        observe(false);
        assertEquals(List.of(), levels);
    }
}
