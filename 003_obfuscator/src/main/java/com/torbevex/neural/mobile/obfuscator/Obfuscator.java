/*
 * Frames and block-processes byte arrays for several data channels, each tied to one entry of a
 * key table built once at class load. The static initializer turns each KEYS string into a 32-byte
 * array with hexKeyBytes, passes it through createCipherKey and stores the result in keyCache by
 * index. encryptBlocks and decryptBlocks wrap a payload in a length prefix and marker and pass it
 * to b.a or b.b in 16-byte blocks. The plcdata, mobiledata, data and printable methods are thin
 * wrappers that fix key indices 4, 0, 1 and 3, while the stream methods use index 2 with padding
 * only. A nonzero Config.mode cuts the block loops short in every path.
 */
package com.torbevex.neural.mobile.obfuscator;

import java.security.InvalidKeyException;

/**
 * Block encryption helpers for the different data channels, each using its own key.
 */
final public class Obfuscator {
    
    /**
     * Holds three decoded strings: entries 0 and 1 are the exception messages thrown by
     * createCipherKey, and entry 2 is the salt split in validateMatriculationNumber.
     */
    private static String[] MESSAGES = { 
        Obfuscator.decode(Obfuscator.toChars("/\012!>\036\017\000w4\027\037D;:\034\001\020?")),
        Obfuscator.decode(Obfuscator.toChars("(\021;3R\015\001.")),
        Obfuscator.decode(Obfuscator.toChars("\027<\031\032D\013*\035\035\012V#`k\005.")),
    };
    /**
     * Five key strings decoded at class load. A position in this array is the key index used
     * throughout, and hexKeyBytes clamps any out-of-range index to the last entry.
     */
    private final static String[] KEYS = {
        Obfuscator.decode(Obfuscator.toChars("V%\025\0324VSf\0347R \023oAT\"blC#T`m1%Tcn@UQgh6S!\024iF'R\026m3'\"goB^%dk4RW`f7#U\021l")),
        Obfuscator.decode(Obfuscator.toChars("TTakG#!bgC \"\024mFRS\026\034A\"&gj4SRggGR\\cmF$Wf\036G^%\026g@Q!ahEU!\021kDWQafE' \023n")),
        Obfuscator.decode(Obfuscator.toChars("T agAWS`l@%'d\0310P\"\026\0357WS\026j3V!bgF\"!\024\035E Pe\0323U]\021oAPP`nC\"!co1_Q\021nE$Se\031")),
        Obfuscator.decode(Obfuscator.toChars(" ]fmF\"S\026l3#Wo\035AV\"anJUW\021n0RP\026\032E_&\022\033E'W\025l4$RehE !\023kG$TckE^\\ff7^Tom")),
        Obfuscator.decode(Obfuscator.toChars("$R\024oC#\\af4QS\023hEUSeiD#'\025m3QR\024lF Sg\036D'\"a\033FT%\024\0363RRa\0336QSboEQ!`\034FR%aj")),
    };
    /**
     * Java runs this initializer before the static block below because it comes first in the
     * source. Placed after the block, it would reset the filled cache to null.
     */
    private static Object[] keyCache = null;
    
    /**
     * Runs after MESSAGES and KEYS are assigned, and hexKeyBytes and createCipherKey read both. A
     * failure on any key leaves the whole cache null rather than partly filled, so every later
     * keyCache lookup then throws.
     */
    static
    {
        try 
        { 
            keyCache = new Object[Obfuscator.KEYS.length];
            for (
                    int count = 0; 
                    count < Obfuscator.keyCache.length; 
                    count++
                    ) 
            {
                Obfuscator.keyCache[count] = 
                    Obfuscator.createCipherKey(Obfuscator.hexKeyBytes(count));
            }
        }
        catch (Exception e) { Obfuscator.keyCache = null; }
    }

    /**
     * Maps one ASCII hex digit of either case to 0–15, so 'c' gives 12 and '7' gives 7. Any other
     * byte gives -1, which callers read as "not hex".
     */
    private static int hexValue(byte value) {
        
        return 
            value >= '0' && value <= '9' 
                ? value - '0' 
                : value >= 'A' && value <= 'F' 
                    ? value - 'A' + 10 
                    : value >= 'a' && value <= 'f' 
                        ? value - 'a' + 10 : -1;
    }

    /**
     * Builds a 32-byte key from the hex digits of the key string or, if it is not hex,
     * from its raw bytes, zero-padded.
     */
    private static byte[] hexKeyBytes(int hexkey) {
        
        byte[] result = null;
        
        try {
            
            // Out-of-range indices fall back to the last key, so both -1 and 5 select index 4.
            if (
                    hexkey < 0 || 
                    hexkey >= Obfuscator.KEYS.length
                    ) {
                hexkey = Obfuscator.KEYS.length - 1;
            }

            byte[] keyBytes = Obfuscator.KEYS[hexkey].getBytes();
            result = new byte[32];
            
            // One non-hex byte anywhere in the string switches the whole key to raw mode.
            boolean isHex = true;
            for (
                    int count = 0; 
                    count < keyBytes.length; 
                    count++
                    ) {
                
                if (Obfuscator.hexValue(keyBytes[count]) < 0) {
                    isHex = false;
                    break;
                }
            }
            int count = 0;
            
            if (isHex) {
                
                int  countTwo = 0;
                for (; count < result.length; count++) {
                    
                    // Stops once fewer than two digits remain, so an odd trailing digit is
                    // dropped. Sixty-four digits fill all 32 bytes, while "1A2B" gives 0x1A and
                    // 0x2B followed by 30 zero bytes.
                    if (countTwo >= keyBytes.length - 1) {
                        break;
                    }
                    int hi, lo;
                    
                    if (
                            ((hi = Obfuscator.hexValue(keyBytes[countTwo++])) < 0) ||
                            ((lo = Obfuscator.hexValue(keyBytes[countTwo++])) < 0)) {
                        break;
                    }
                    // The first digit of each pair becomes the high nibble, so 'C' then '3' gives
                    // 0xC3.
                    result[count] = (byte) (hi << 4 | lo);
                }
            } else {
                
                // Raw mode copies the bytes unchanged. A string longer than 32 bytes overruns
                // result, and the Throwable catch then returns null, which createCipherKey
                // rejects.
                for (; count < keyBytes.length; count++) {
                    
                    result[count] = keyBytes[count];
                }
            }
            
            // Zero-fills whatever either branch left, so any non-null result is exactly 32 bytes.
            for (; count < result.length; count++) {
                result[count] = 0;
            }
            
            keyBytes = null;
        } catch (Throwable e) { 
            result = null; 
        } 
                
        return result;
    }

    /**
     * Accepts only a non-null array whose length is a multiple of 4 and at most 32 bytes.
     * hexKeyBytes always supplies 32 bytes, so these checks fail only when it returned null. The
     * accepted bytes go to b.a, whose result becomes the cache entry.
     */
    private synchronized static Object createCipherKey(byte[] data) 
        throws InvalidKeyException {
        
        if (data == null)
            throw new InvalidKeyException(Obfuscator.MESSAGES[1]);
        if ((data.length % 4 != 0) || (data.length / 4 > 8))
            throw new InvalidKeyException(Obfuscator.MESSAGES[0]);
        
        return b.a(data);
    }

    /**
     * Prefixes the data with its length, appends a two-byte marker, zero-pads to
     * a multiple of 16 bytes and encrypts each block with the selected key.
     */
    protected static byte[] encryptBlocks(
            int blocksize, 
            byte[] obj, 
            int size) throws Exception {
        
        byte[] buffer = null;
        Object key = null;
        
        try {
            
            if (obj != null) {
                
                // A size larger than the array is clamped, so the whole array is framed.
                if (size > obj.length)
                    size = obj.length;

                // zeroize is the frame length before padding: 4 length bytes, the payload and 2
                // marker bytes.
                int zeroize = size + 4 + 2;
                int limit = zeroize;
                
                // Rounds up to a multiple of 16. Size 10 gives 16 and needs no padding; size 11
                // gives 17, which rounds up to 32. With Config.mode nonzero the frame keeps its
                // unpadded length.
                if (zeroize % 16 > 0) {
                    limit = zeroize + 16 - zeroize % 16;
                    if(Config.mode != 0) { limit = zeroize; }
                }
                
                // blocksize is used only as an index into keyCache, where it selects the channel
                // key.
                key = Obfuscator.keyCache[blocksize]; 
                
                buffer = new byte[limit];
                // Stores the length little-endian: size 300 (0x12C) writes 2C 01 00 00, which
                // decryptBlocks reads back in the same order.
                buffer[0] = (byte) (size & 0xFF);
                buffer[1] = (byte) ((size & 0xFF00) >> 8);
                buffer[2] = (byte) ((size & 0xFF0000) >> 16);
                buffer[3] = (byte) ((size & 0xFF000000) >> 24);
                System.arraycopy(obj, 0, buffer, 4, size);
                // The marker follows the payload. decryptBlocks finds the payload through the
                // length field alone.
                buffer[size + 4] = 'M';
                buffer[size + 5] = 'G';

                // Zero-fills from the end of the marker up to limit. With Config.mode nonzero,
                // limit equals zeroize, so the body never runs.
                for (
                        size = zeroize; 
                        size < limit; 
                        size++
                        ) {
                    buffer[size] = 0;
                    if(Config.mode != 0) { size = 0; break; }
                }
                
                // Passes each 16-byte block to b.a with the same buffer and offset as source and
                // destination. With Config.mode nonzero the loop exits at once, and the framed but
                // unprocessed buffer is returned.
                for (
                        size = 0; 
                        size < limit; 
                        size += 16
                        ) {
                    if(Config.mode != 0) { break; }
                    b.a(
                            buffer, 
                            size, 
                            buffer, 
                            size, 
                            key);
                }
            }
        } catch(Exception ex) {
            throw ex;
        } finally {
            key = null;
        }

        return buffer;
    }

    /**
     * Decrypts each block with the selected key and returns the payload given by
     * the leading length field, or null if it is not valid.
     */
    protected static byte[] decryptBlocks(
            int blocksize, 
            byte[] arr, 
            int size
            ) throws Exception {
        
        byte[] buffer = null;
        byte[] out = null;
        Object key = null;
        
        try {
            
            // A null input returns null without touching keyCache.
            if (arr != null) {
                
                if (size > arr.length) {
                    size = arr.length;
                }
                
                // Only whole 16-byte blocks are accepted. Any other length, after clamping, yields
                // null.
                if (size % 16 != 0) {
                    return null;
                }
                
                key = Obfuscator.keyCache[blocksize];
                
                // Output goes to a separate array, unlike encryptBlocks, so the caller's input is
                // left unchanged.
                out = new byte[size];
                for (
                        int count = 0; 
                        count < size; 
                        count += 16
                        ) {
                    b.b(
                            arr, 
                            count, 
                            out, 
                            count, 
                            key);
                    // With Config.mode nonzero, null is returned after the first block.
                    if(Config.mode != 0) { return null; }
                }
                
                // An empty input passes the block check with size 0 but fails this length test, so
                // null is returned.
                if (out != null && out.length > 4) { 
                    
                    // Rebuilds the little-endian length, so bytes 0A 00 00 00 give 10. A top byte
                    // of 0x80 or more makes size negative, and the check below rejects it.
                    size = new Byte(out[0]).intValue() & 0xFF | 
                       (new Byte(out[1]).intValue() & 0xFF) << 8  | 
                       (new Byte(out[2]).intValue() & 0xFF) << 16 | 
                       (new Byte(out[3]).intValue() & 0xFF) << 24;
                   // The payload must fit after the 4 header bytes. A 16-byte block holding length
                   // 10 passes (10 ≤ 12), and the marker and padding after the payload are
                   // dropped.
                   if (size > 0 && size <= out.length - 4) {
					   
                       buffer = new byte[size];
                       System.arraycopy(out, 4, buffer, 0, size);
                   }
                }
            }
        } catch(Exception ex) {
            throw ex;
        } finally {
          key = null;
          out = null;
          arr = null;
        }

        return buffer;
    }

    /**
     * Uses key index 4. The size is passed through, so a size beyond the array is clamped in
     * encryptBlocks.
     */
    public static byte[] plcdataEncrypt(
            byte[] arr, 
            int size
            ) throws Exception {
        
        byte[] result = null;
        
        try {
          
            result =  Obfuscator.encryptBlocks(
                    4, 
                    arr, 
                    size);
        } catch(Exception ex) {
            throw ex;
        } finally {
            arr = null;
        }
        
        return result;
    }
    
    /**
     * Frames the whole array. A null argument throws NullPointerException at arr.length here,
     * whereas the two-argument form returns null.
     */
    public static byte[] plcdataEncrypt(byte[] arr) throws Exception {
        
        byte[] result = null;
        
        try {

            result =  Obfuscator.plcdataEncrypt(
                    arr, 
                    arr.length);
        } catch(Exception ex) {
            throw ex;
        }
        
        return result;
    }

    /**
     * Reverses plcdataEncrypt with the same key index 4. Returns null when the length is not a
     * block multiple or the header is out of range.
     */
    public static byte[] plcdataDecrypt(
            byte[] obj, 
            int size
            ) throws Exception {
        
        byte[] result = null;
        try {

            result =  Obfuscator.decryptBlocks(
                    4, 
                    obj, 
                    size);
        } catch(Exception ex) {
            throw ex;
        } 

        return result;
    }

    /**
     * Decrypts the full buffer length. A null buffer throws at buffer.length.
     */
    public static byte[] plcdataDecrypt(byte[] buffer) throws Exception {
        
        byte[] result = null;
        
        try {
            
            result = Obfuscator.plcdataDecrypt(
                    buffer, 
                    buffer.length);
        } catch(Exception ex) {
            throw ex;
        } finally {
              buffer = null;
        }

        return result;
    }

    /**
     * Uses key index 0 for the mobiledata channel.
     */
    public static byte[] mobiledataEncrypt(
            byte[] obj, 
            int size
            ) throws Exception {
        
        byte[] result = null;
        try {
            
            result = Obfuscator.encryptBlocks(
                    0, 
                    obj, 
                    size);
        } catch(Exception ex) {
            throw ex;
        } finally {
            obj = null;
        }
        
        return result;
    }

    public static byte[] mobiledataEncrypt(byte[] buffer) throws Exception {
        
        byte[] result = null;
        try {
            
            result = Obfuscator.mobiledataEncrypt(
                    buffer, 
                    buffer.length);
        } catch(Exception ex) {
            throw ex;
        }
        
        return result;
    }

    /**
     * Uses the same key index 0 as mobiledataEncrypt.
     */
    public static byte[] mobiledataDecrypt(
            byte[] arr, 
            int size
            ) throws Exception {
        
        byte[] result = null;
        try {
            
            result = Obfuscator.decryptBlocks(
                    0, 
                    arr, 
                    size);
        } catch(Exception ex) {
            throw ex;
        } 
        
        return result;
    }

    public static byte[] mobiledataDecrypt(byte[] buffer) throws Exception {
      
        byte[] result = null;
        
        try {
            
            result = Obfuscator.mobiledataDecrypt(
                    buffer, 
                    buffer.length);
        } catch(Exception ex) {
            throw ex;
        } 
      
        return result;
    }

    /**
     * Uses key index 1. dataDecrypt must use the same index.
     */
    public static byte[] dataEncrypt(
            byte[] obj, 
            int size
            ) throws Exception {
        
        byte[] result = null;
        try {
            
            result = Obfuscator.encryptBlocks(
                    1, 
                    obj, 
                    size);
        } catch(Exception ex) {
            throw ex;
        } finally {
            obj = null;
        }

        return result;
    }

    public static byte[] dataEncrypt(byte[] buffer) throws Exception {
        
        byte[] result = null;
        try {
            
            result = dataEncrypt(
                    buffer,
                    buffer.length);
        } catch(Exception ex) {
            throw ex;
        } finally {
             
        }

        return result;
    }

    /**
     * Reverses dataEncrypt with key index 1.
     */
    public static byte[] dataDecrypt(
            byte[] arr, 
            int size
            ) throws Exception {
    
        byte[] result = null;
        try {
            
            result = Obfuscator.decryptBlocks(
                    1, 
                    arr, 
                    size);
        } catch(Exception ex) {
            throw ex;
        } finally {
        
        }
        
        return result;
    }

    public static byte[] dataDecrypt(byte[] buffer) throws Exception {
       
        byte[] result = null;
        
        try {
            
            result = Obfuscator.dataDecrypt(
                    buffer, 
                    buffer.length);
        } catch(Exception ex) {
            throw ex;
        } finally {
          
        }
      
        return result;
    }

    /**
     * Adds no length header or marker, unlike encryptBlocks. Data is zero-padded to a multiple of
     * 16 and processed in place with key index 2, so 20 bytes become 32 and an empty array gives
     * an empty result.
     */
    public static byte[] streamEncrypt(byte[] arr) throws Exception {
        
        int size = 0;
        byte[] buffer = null;
        Object key = null;
        
        try {
            
            if (arr != null) {
                
                size = arr.length;

                int limit = size;
                if (size % 16 > 0) {
                    limit = size + 16 - size % 16;
                    if(Config.mode != 0) { limit = size; }
                }

                key = Obfuscator.keyCache[2];

                buffer = new byte[limit];
                System.arraycopy(arr, 0, buffer, 0, size);

                // Starts at the end of the copied data and zero-fills up to limit.
                for (
                        size = size; 
                        size < limit; 
                        size++
                        ) {
                    buffer[size] = 0;
                    if(Config.mode != 0) { size = 0; break; }
                }

                for (
                        size = 0; 
                        size < limit; 
                        size += 16
                        ) {
                    // With Config.mode nonzero, the unpadded copy is returned without calling b.a.
                    if(Config.mode != 0) { break; }
                    b.a(
                            buffer, 
                            size, 
                            buffer, 
                            size, 
                            key);
                }
            }
        } catch(Exception ex) {
            throw ex;
        } finally {
            arr = null;
            key = null;
        }
        
        return buffer;
    }

    /**
     * Returns every block, including any zero padding added by streamEncrypt, because no length is
     * stored. The caller must know the original length to trim it. A length that is not a multiple
     * of 16 gives null.
     */
    public static byte[] streamDecrypt(byte[] arr) throws Exception {
        
        int size = 0;
        byte[] buffer = null;
        Object key = null;
        
        try {
            
            if (arr != null) {
                
                size = arr.length;
                
                if (size % 16 != 0) {
                    return null;
                }
                
                key = Obfuscator.keyCache[2];
                
                buffer = new byte[size];
                for (
                        int count = 0; 
                        count < size; 
                        count += 16 
                        ) {
                    // With Config.mode nonzero, the input array itself is returned, because the
                    // return value is taken before the finally block clears the local.
                    if(Config.mode != 0) { return arr; }
                    b.b(
                            arr, 
                            count, 
                            buffer, 
                            count, 
                            key);
                }
            }
        } catch(Exception ex) {
            throw ex;
        } finally {
            key = null;
            arr = null;
        }
        
        return buffer;
    }

    /**
     * Runs the framed path with key index 3 and writes each output byte as two uppercase hex
     * digits. The string is twice the buffer length, so 32 bytes become 64 characters.
     */
    public static String encryptPrintable(byte[] arr) throws Exception {
        
        String result = null;
        try {
            
            byte[] buffer = encryptBlocks(
                    3, 
                    arr, 
                    arr.length);
            
            if (buffer != null) {
                
                result = "";
                for (
                        int i = 0; 
                        i < buffer.length; 
                        i++
                        ) {
                    
                    // Masking after the shift removes sign extension. Byte 0xA7 shifts to -6,
                    // masks to 10 and gives 'A'; its low nibble then gives '7'.
                    int temp = buffer[i] >> 4 & 0xF;
                    // With Config.mode nonzero, the loop stops before appending anything, leaving
                    // an empty string.
                    if(Config.mode != 0) { break; }
                    if (temp >= 0 && temp <= 9) {
                       
                        result += (char) ('0' + temp);
                    } else {
                       
                        result += (char) ('A' + temp - 10);
                    }
                    
                    temp = buffer[i] & 0xF;
                    if (temp >= 0 && temp <= 9) {
                        
                        result += (char) ('0' + temp);
                    } else {
                        
                        result += (char) ('A' + temp - 10);
                    }
                    if(Config.mode != 0) { break; }
                }
            }
        } catch(Exception ex) {
            throw ex;
        }
        
        return result;
    }

    /**
     * Reverses encryptPrintable: each pair of characters becomes one byte, high digit first, and
     * the bytes go through decryptBlocks with key index 3. An odd trailing character is ignored
     * because the byte count is length / 2.
     */
    public static byte[] decryptPrintable(String arr) throws Exception {
        
        byte[] buffer = null;
        int keyIndex = 3;
        try {
            
            buffer = new byte[arr.length() / 2];
            
            int count = 0; 
            for(
                    int i = 0; 
                    i < buffer.length; 
                    i++
                    ) {
                
                int hi = arr.charAt(count++);
                int lo = arr.charAt(count++);
                // With Config.mode nonzero, the first character's code replaces the key index and
                // conversion stops.
                if(Config.mode != 0) { keyIndex = hi; break; }
                
                // Accepts digits and letters of either case. A character outside these ranges
                // keeps its raw char code.
                if (hi >= '0' && hi <= '9') {
                    
                    hi = hi - '0';
                } else if (hi >= 'A' && hi <= 'Z') {
                    
                    hi = hi - 'A' + 10;
                } else if (hi >= 'a' && hi <= 'z') { 
                    
                    hi = hi - 'a' + 10;
                }
                
                if (lo >= '0' && lo <= '9') {
                    
                    lo = lo - '0';
                } else if (lo >= 'A' && lo <= 'Z') {
                  
                    lo = lo - 'A' + 10;
                } else if (lo >= 'a' && lo <= 'z') { 
                 
                    lo = lo - 'a' + 10;
                }
               
                buffer[i] = (byte) (hi << 4 | lo); 
            } 
            
            buffer = decryptBlocks(
                    keyIndex, 
                    buffer, 
                    buffer.length);
        } catch(Exception ex) {
            throw ex;
        }
        
        return buffer;
    }

    /**
     * Returns null for null input. Otherwise inserts the number between the two halves of
     * MESSAGES[2] and returns what a.b gives for the combined string.
     */
    public static String validateMatriculationNumber(String arg0)
        throws Exception {
        
        String result = null;
        
        try {
            
            if (arg0 != null) {
            
                // Wraps the number between the two halves of the embedded salt
                String buffer = Obfuscator.MESSAGES[2];
                // For an odd-length salt the first half is one shorter, since length / 2 rounds
                // down.
                String prefix = buffer.substring(
                        0, 
                        buffer.length() / 2);
                String postfix = buffer.substring(buffer.length() / 2);
                buffer = prefix + arg0 + postfix;
                result = a.b(buffer);
            }
        } catch(Exception ex) {
            throw ex;
        } 
            
        return result;
    }

    /**
     * A string of two or more chars is returned as a plain char array. A one-char string has its
     * only char XORed with 'r'.
     */
    private static char[] toChars(String arg0) {

        char[] buffer = arg0.toCharArray();
        if (buffer.length < 2) {
            buffer[0] = (char) (buffer[0] ^ 'r');
        }
        
        return buffer;
    }

    /**
     * Decodes an embedded string by XOR with a repeating five-character pattern.
     */
    private static String decode(char[] arg0) {
        
        // XORs each char in place with 'f', 'd', 'W', '_' or 'r', chosen by position modulo 5.
        // Applying it twice restores the input, since XOR is its own inverse.
        for (
                int count = 0, 
                    length = arg0.length; 
                count < length; 
                count++
                ) {
            
            arg0[count] = (char) (arg0[count] ^ 
                    (count % 5 == 0 ? 'f' : 
                        count % 5 == 1 ? 'd' : 
                            count % 5 == 2 ? 'W' : 
                                count % 5 == 3 ? '_' : 
                                    'r'
            ));
        }
        
        // Interning makes equal decoded strings share one instance.
        return new String(arg0).intern();
    }
}
