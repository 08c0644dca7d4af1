package com.torbevex.neural.mobile.obfuscator;

import java.util.zip.CRC32;

/**
 * Check digits of a matriculation number: the CRC-32 of the salted number
 * as eight upper-case hex digits (the tail of the badge code after the 17-digit number).
 */
final class a {

    /**
     * Hashes the string exactly as given. %08X always gives 8 hex digits, e.g. 0x1F becomes
     * 0000001F.
     */
    static String b(String arg0) throws Exception {

        CRC32 crc = new CRC32();
        crc.update(arg0.getBytes("UTF-8"));
        return String.format("%08X", crc.getValue());
    }
}
