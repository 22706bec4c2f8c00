package gatt;

/**
 * The GATT connection a service runs on. The caller implements it around its own connection and
 * hands it to the service; the connection calls the service's onCharacteristicRead and
 * onCharacteristicWrite with what the device answers.
 */
public interface BleConnection {
    /**
     * The one thing a service asks of its connection; results come back through the service's own
     * callbacks.
     */
    boolean isConnected();
}
