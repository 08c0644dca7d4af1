/*
 * Filename filter that accepts a name when it starts or ends with the given text,
 * case-sensitively; "log" accepts both "log1.txt" and "app.log".
 */
package com.torbevex.nos2.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Files filters
 */
public class FileFilter implements FilenameFilter
{

	private String filename;

	public FileFilter(String filename)
	{
		this.filename = filename;
	}

	public boolean accept(File dir, String name)
	{
		if(name.endsWith(filename))
		{
			return true;
		}
		if(name.startsWith(filename))
		{
			return true;
		}
		return false;
	}
}
