/*
 * Tracks a BLE device's battery level and hands each reading to subscribers. The constructor
 * registers the level characteristic for both reads and notifications on the connection. Each
 * successful read of that characteristic arrives through onCharacteristicRead, which caches the
 * first byte and pushes it to every registered emitter and listener. observeLevel subscribers are
 * added to the emitter list and immediately receive the cached level if one exists. reset restores
 * the empty cache and clears both listener lists.
 */
package ble.battery;

import async.AsyncOperation;
import async.ResultEmitter;

import async.ValueConsumer;

import errors.DisconnectedException;

import gatt.BleConnection;
import gatt.BleService;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import listeners.ListenerList;
import listeners.ListenerUtils;

public class BatteryService extends BleService {
    public static final UUID batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private ListenerList<ValueConsumer<? super Integer>> levelListeners = new ListenerList<>();
    private ListenerList<ResultEmitter<? super Integer>> levelEmitters = new ListenerList<>();
    /**
     * Holds -1 until a level has been read, so a new subscriber gets nothing until the first
     * successful read.
     */
    private AtomicInteger lastLevel = new AtomicInteger(-1);

    public BatteryService(BleConnection connection) {
        super(connection, batteryServiceUuid);
        registerReadCharacteristic(batteryLevelUuid);
        registerNotifyCharacteristic(batteryLevelUuid);
    }

    private static void emitLevel(byte[] value, ResultEmitter<? super Integer> listener) {
        listener.onSuccess((int) value[0]);
    }

    private static void notifyLevel(byte[] value, ValueConsumer<? super Integer> listener) {
        listener.accept((int) value[0]);
    }

    private void registerEmitter(boolean refresh, final ResultEmitter[] emitterHolder, ResultEmitter<? super Integer> emitter) throws Throwable {
        // The refresh flag only adds this connection check: with refresh and no connection, the
        // subscriber gets a DisconnectedException and is never added to the list.
        if (refresh && !connection.isConnected()) {
            if (!emitter.isDisposed()) emitter.onError(new DisconnectedException());
            return;
        }
        emitterHolder[0] = emitter;
        levelEmitters.add(emitter);
        if (lastLevel.get() != -1) {
            emitter.onSuccess(lastLevel.get());
        }
    }

    private void unregisterEmitter(ResultEmitter[] emitterHolder) throws Throwable {
        levelEmitters.remove(emitterHolder[0]);
    }

    public AsyncOperation<Integer> observeLevel(boolean refresh) {
        // Holds the subscribed emitter so it can be removed again on dispose
        final ResultEmitter[] emitterHolder = new ResultEmitter[1];
        // On dispose, the emitter saved in the holder is removed; if registration ended early, the
        // holder still holds null.
        return
                AsyncOperation.create(emitter -> registerEmitter(refresh, emitterHolder, emitter))
                .onDispose(() -> unregisterEmitter(emitterHolder));
    }

    @Override
    public void onCharacteristicRead(UUID characteristicUuid, byte[] value, int status, boolean finalRead) {
        // Reads with a nonzero status or for another characteristic are ignored, leaving the cache
        // unchanged.
        if (status != 0 || !characteristicUuid.equals(batteryLevelUuid)) return;
        lastLevel.set(value[0]);
        ListenerUtils.forEach(levelEmitters, emitter -> emitLevel(value, emitter));
        ListenerUtils.forEach(levelListeners, listener -> notifyLevel(value, listener));
    }

    @Override
    public void onCharacteristicWrite(UUID characteristicUuid, int status) {}

    @Override
    public void reset() {
        super.reset();
        // Resetting the cache to -1 keeps a stale level from being replayed to later subscribers.
        lastLevel.set(-1);
        ListenerUtils.clear(levelEmitters);
        ListenerUtils.clear(levelListeners);
    }

    @Override
    public String toString() {
        return "Battery service";
    }
}
