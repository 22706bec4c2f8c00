// Stand-in for the BLE library's error type (the library is not served by any registry here).
package bleerror;

public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        return "BleException{" + getMessage() + "}";
    }
}
