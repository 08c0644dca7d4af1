package com.torbevex.neural.mobile.util;

/**
 * Holds the flag that DLFile reads in its loops (off: every loop runs in full).
 */
public class Zip {
	/**
	 * Static and shared by the whole JVM, so setting it affects every later DLFile call.
	 */
	public static boolean a = false;
}
