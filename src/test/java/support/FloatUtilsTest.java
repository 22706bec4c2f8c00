/*
 * Checks that FloatUtils.floatToInt returns a float's IEEE 754 bit pattern, for 1.0 and -2.0.
 */
package support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FloatUtilsTest {
    @Test
    public void floatToIntGivesTheFloatsBits() {
        assertEquals(0x3F800000, FloatUtils.floatToInt(1.0f));
        assertEquals(0xC0000000, FloatUtils.floatToInt(-2.0f));
    }
}
