/*
 * Encrypts a password containing a non-ASCII letter and an equals sign, then decrypts it with a
 * second JCrypt2 instance. The round trip therefore needs no state kept by the encrypting
 * instance.
 */
package com.torbevex.nos2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

public class JCrypt2Test {

    @Test
    public void mailPasswordRoundTrips() throws Exception {
        String sCrypted = new JCrypt2().encrypt("smtp-Pässword=1");
        // The encrypted form must differ from the plain password.
        assertNotEquals("smtp-Pässword=1", sCrypted);
        assertEquals("smtp-Pässword=1", new JCrypt2().decrypt(sCrypted));
    }
}
