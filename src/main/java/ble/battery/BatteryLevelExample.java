package ble.battery;

import async.AsyncOperation;

/**
 * The caller's part, as a short example (README: "Battery level example"): hands a connection to
 * BatteryService, subscribes to observeLevel and prints the levels its connection reads.
 */
public class BatteryLevelExample {
    public static void main(String[] args) throws Throwable {
        // The connection always reports itself as connected, so the example runs without a device.
        BatteryService service = new BatteryService(() -> true);
        AsyncOperation<Integer>.Subscription subscription = service.observeLevel(false)
                .subscribe(level -> System.out.println("battery level " + level + "%"),
                        error -> System.out.println("failed: " + error));
        // what the connection hands on as the device answers reads of the battery level
        for (int level : new int[]{87, 86, 85}) {
            // Each level arrives as a one-byte value, with status 0, marked as a final read.
            service.onCharacteristicRead(BatteryService.batteryLevelUuid, new byte[]{(byte) level}, 0, true);
        }
        subscription.dispose();
    }
}
