package codec;

/**
 * Turns the bytes a band advertises into the layout BleManager2.parseAdvertisement reads: same
 * length, bytes 21 to 26 the address and 27 to 30 name characters. It assumes the advertisement
 * already carries them in that layout, so the transform is a plain copy.
 */
public class ByteTransformer {
    public static byte[] transform(byte[] data) {
        // A copy, so later changes to the result never reach the caller's array.
        return data.clone();
    }
}
