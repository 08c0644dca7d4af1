/*
 * FilenameFilter that accepts names equal to the given string, ignoring case; it matches the whole
 * name, not a suffix.
 */
package com.torbevex.neural.mobile.util;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilter implements FilenameFilter {
	private String extension;

	public FileFilter(String ext) {
		extension = ext;
	}

	public boolean accept(File dir, String name) {
		if (name.equalsIgnoreCase(extension)) {
			return true;
		}
		else {
			return false;
		}
	}
}
