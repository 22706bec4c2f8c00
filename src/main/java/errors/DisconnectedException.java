package errors;

/** The device's connection is down. */
public class DisconnectedException extends Exception {
    public DisconnectedException() {
        // Fixed message and no cause; callers tell it apart by its type alone.
        super("Device is disconnected");
    }
}
