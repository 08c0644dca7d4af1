/*
 * Accepts only entries whose name equals the stored name, ignoring case; the directory is not
 * consulted and a null stored name matches nothing.
 */
package com.torbevex.neural.reports;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilter implements FilenameFilter {

	private String filename;

	public FileFilter(String filename){
		this.filename=filename;
	}

	public boolean accept(File dir,String name) {
		if (name.equalsIgnoreCase(filename))
			return true;
		else
			return false;
	}
}
