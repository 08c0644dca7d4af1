/*
 * Round-trip tests for the block encryption channels and the matriculation check digits. Each
 * channel must decrypt its own output back to the input. The mobile, data and plc outputs must all
 * differ from one another for the same input. Ciphertext whose length is not a multiple of 16 must
 * decrypt to null.
 */
package com.torbevex.neural.mobile.obfuscator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class ObfuscatorTest {

    /**
     * The input is 37 ASCII bytes, so it takes three 16-byte blocks. That is why the stream round
     * trip comes back as 48 bytes.
     */
    private static final byte[] DATA = "<NOS2_WEB_REQUEST id=\"1\"/> 0123456789".getBytes();

    @Test
    public void eachChannelRoundTrips() throws Exception {
        byte[] mobile = Obfuscator.mobiledataEncrypt(DATA);
        byte[] data = Obfuscator.dataEncrypt(DATA);
        byte[] plc = Obfuscator.plcdataEncrypt(DATA);
        assertEquals(0, mobile.length % 16);
        assertFalse(Arrays.equals(mobile, data));
        assertFalse(Arrays.equals(mobile, plc));
        assertArrayEquals(DATA, Obfuscator.mobiledataDecrypt(mobile));
        assertArrayEquals(DATA, Obfuscator.dataDecrypt(data));
        assertArrayEquals(DATA, Obfuscator.plcdataDecrypt(plc));

        // the stream channel keeps the zero padding up to the block size
        byte[] stream = Obfuscator.streamDecrypt(Obfuscator.streamEncrypt(DATA));
        assertEquals(48, stream.length);
        assertArrayEquals(DATA, Arrays.copyOf(stream, DATA.length));

        // The printable form is upper-case hex only, and decryption also accepts it in lower case.
        String sPrintable = Obfuscator.encryptPrintable(DATA);
        assertTrue(sPrintable.matches("[0-9A-F]+"));
        assertArrayEquals(DATA, Obfuscator.decryptPrintable(sPrintable.toLowerCase()));
    }

    @Test
    public void ciphertextNotMultipleOf16IsRefused() throws Exception {
        byte[] data = Obfuscator.dataEncrypt(DATA);
        // Cutting one byte off a valid ciphertext, or using 17 bytes, gives null instead of an
        // exception.
        assertNull(Obfuscator.dataDecrypt(Arrays.copyOf(data, data.length - 1)));
        assertNull(Obfuscator.streamDecrypt(new byte[17]));
    }

    @Test
    public void matriculationCheckDigitsMatchOnlyTheirNumber() throws Exception {
        // The check digits are eight upper-case hex characters. They are repeatable for the same
        // number, change when the last digit changes, and are null for a null number.
        String sCrc = Obfuscator.validateMatriculationNumber("00000012345678901");
        assertTrue(sCrc.matches("[0-9A-F]{8}"));
        assertEquals(sCrc, Obfuscator.validateMatriculationNumber("00000012345678901"));
        assertNotEquals(sCrc, Obfuscator.validateMatriculationNumber("00000012345678902"));
        assertNull(Obfuscator.validateMatriculationNumber(null));
    }
}
