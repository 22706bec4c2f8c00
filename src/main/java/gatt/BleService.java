package gatt;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * One GATT service of a device: the characteristics it reads and those it subscribes to, and
 * the results the connection hands back.
 */
public abstract class BleService {
    protected final BleConnection connection;
    public final UUID serviceUuid;
    /**
     * Linked sets keep registration order and hold a characteristic registered twice only once.
     */
    public final Set<UUID> readCharacteristics = new LinkedHashSet<>();
    public final Set<UUID> notifyCharacteristics = new LinkedHashSet<>();

    protected BleService(BleConnection connection, UUID serviceUuid) {
        this.connection = connection;
        this.serviceUuid = serviceUuid;
    }

    protected void registerReadCharacteristic(UUID characteristicUuid) {
        readCharacteristics.add(characteristicUuid);
    }

    protected void registerNotifyCharacteristic(UUID characteristicUuid) {
        notifyCharacteristics.add(characteristicUuid);
    }

    /** Called when the connection starts over; subclasses drop what they cached. */
    public void reset() {
    }

    /**
     * status is the GATT status code, 0 on success; the example hands every read in with status 0.
     */
    public abstract void onCharacteristicRead(UUID characteristicUuid, byte[] value, int status, boolean finalRead);

    public abstract void onCharacteristicWrite(UUID characteristicUuid, int status);
}
