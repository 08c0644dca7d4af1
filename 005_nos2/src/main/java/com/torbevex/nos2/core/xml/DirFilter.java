package com.torbevex.nos2.core.xml;

import java.io.File;
import java.io.FilenameFilter;

/*
* FileName filter class
*/
public class DirFilter implements FilenameFilter {
	
	  private String filename;
	  
	  public DirFilter(String filename) {
	    this.filename = filename;
	  }
	  
	  /**
	   * The text may appear anywhere in the name, and matching is case-sensitive. The dir argument
	   * is ignored.
	   */
	  public boolean accept(File dir, String name) {
	    // Accept any name containing the given filename
		  if(name.contains(filename)){
			  return true;
		  }else{
			  return false;
		  }
	  }
}
