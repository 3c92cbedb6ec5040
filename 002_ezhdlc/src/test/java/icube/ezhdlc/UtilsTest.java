/*
 * Checks that Utils turns hex text into bytes, ignoring spaces and letter case, writes bytes back
 * as uppercase hex, and rejects other characters.
 */
package icube.ezhdlc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilsTest {
    @Test
    void hexTextTurnsIntoExactlyItsBytesAndBack() throws Exception {
        byte[] bytes = { 0x7E, (byte) 0xA0, 0x07 };
        assertArrayEquals(bytes, Utils.hexStringToBytes("7E A0 07"));
        assertArrayEquals(bytes, Utils.hexStringToBytes("7ea007"));
        assertEquals("7EA007", Utils.bytesToHexString(bytes));
    }

    @Test
    void illegalCharacterIsRejected() {
        // A dash is neither a hex digit nor a space, so the whole conversion fails.
        assertThrows(EzHdlcException.class, () -> Utils.hexStringToBytes("7E-A0"));
    }
}
