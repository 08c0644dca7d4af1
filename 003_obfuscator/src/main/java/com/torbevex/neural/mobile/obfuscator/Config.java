package com.torbevex.neural.mobile.obfuscator;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Holds a small table of embedded properties and the mode flag used by the obfuscator.
 */
public class Config {
    
    final static Properties properties = new Properties();

    private final static String[][] entries = {
        { 
            Config.decode("").intern(),
            Config.decode("").intern(),
        },
        { 
            Config.decode("").intern(),
            "",
        },
        { 
            Config.decode("").intern(),
            "",
        },
    };

    public static int mode;

    static {
        
        for(
                int count = 0, limit = Config.entries.length; 
                count < limit; 
                count++
                ) {
            
            Config.properties.put(
                    Config.entries[count][0], 
                    Config.entries[count][1]);
        }
    }

    /**
     * Decodes an embedded string by XOR with a repeating five-value pattern.
     */
    private static String decode(String arg0) {

        char[] buffer = arg0.toCharArray();
        for (int count = 0; count < buffer.length; count++) {
            int mask;
            switch (count % 5) {
                case 0:
                    mask = 24;
                    break;
                case 1:
                    mask = 42;
                    break;
                case 2:
                    mask = 17;
                    break;
                case 3:
                    mask = 40;
                    break;
                default:
                    mask = 11;
                    break;
            }
            buffer[count] = (char) (buffer[count] ^ mask);
        }

        return new String(buffer);
    }
    
    /**
    * @param arg0 The property key.
    * @return Returns null if the value does not exist, otherwise the property.
    */
    public static String getValue(String arg0) {
        
        return Config.properties.getProperty(arg0);
    }
    
    /**
     * @param arg0 The property key.
     * @param arg1 The value to return if the key does not exist.
     * @return The property, or arg1 if it does not exist.
     */
    public static String getValue(
            String arg0, 
            String arg1) {
        
        return Config.properties.getProperty(arg0, arg1);
    }
    
    /**
     * Does nothing.
     */
    public static void dump(PrintStream arg0) { }
    
    /**
     * Does nothing.
     */
    public static void dump(PrintWriter arg0) { }
    
    /**
     * Enumerates property keys.
     */
    public static Enumeration keys() { return Config.properties.propertyNames(); }
    
}
