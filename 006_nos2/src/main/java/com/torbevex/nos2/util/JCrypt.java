package com.torbevex.nos2.util;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * JCrypt utility: the UNIX crypt(3) DES hash of a password (13 characters).
 * crypt(3) reads only the first 8 characters, so callers hash longer passwords
 * in 8-character chunks. The salt is fixed, so the same password always gives
 * the same hash and can be compared with the stored one.
 */
public class JCrypt {
    /**
     * crypt(3) takes a two-character salt, which starts the 13-character result.
     */
    private static final String m_sSALT = "N2";

    public static String cryptpw(String sPassword) {
        return UnixCrypt.crypt(sPassword, m_sSALT);
    }
}
