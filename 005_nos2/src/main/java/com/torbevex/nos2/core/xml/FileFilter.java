package com.torbevex.nos2.core.xml;

import java.io.File;
import java.io.FilenameFilter;

/*
* FileName filter class
*/
public class FileFilter implements FilenameFilter {
	
	  private String filename;
	  
	  public FileFilter(String filename) {
	    this.filename = filename;
	  }
	  
	  /**
	   * Only names that start with the text are accepted, and matching is case-sensitive. A match
	   * later in the name is rejected, unlike DirFilter.
	   */
	  public boolean accept(File dir, String name) {
	    // Accept any name starting with the given filename
		  if(name.startsWith(filename)){
			  return true;
		  }else{
			  return false;
		  }
	  }
}
