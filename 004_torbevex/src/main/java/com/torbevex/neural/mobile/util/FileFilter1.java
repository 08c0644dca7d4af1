/*
 * FilenameFilter that accepts names starting with the given prefix, case-sensitively; the
 * directory argument is ignored.
 */
package com.torbevex.neural.mobile.util;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilter1 implements FilenameFilter {
	private String prefix;

	public FileFilter1(String pre) {
		prefix = pre;
	}

	public boolean accept(File dir, String name) {
		if (name.startsWith(prefix)) {
			return true;
		}
		else {
			return false;
		}
	}
}
