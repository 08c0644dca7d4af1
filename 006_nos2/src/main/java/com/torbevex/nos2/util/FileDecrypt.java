package com.torbevex.nos2.util;

import com.torbevex.neural.mobile.obfuscator.Obfuscator;

import java.io.File;
import java.io.FileInputStream;

/**
 * Reads an encrypted file and apply decrypt logic
 *
 *
 */
public class FileDecrypt
{

	/**
	 * Read a file
	 * @param file File File to read
	 * @param oLogger Logger Error log
	 * @return byte[] Content of file
	 */
	public static byte[] loadFile(File file, Logger oLogger)
	{
        FileInputStream oFileInputStream = null;
        byte[] the_xml = null, fileContent = null;
        
          try
          {
        	
        	  oFileInputStream = new FileInputStream(file);
              fileContent = new byte[(int) file.length()];
              oFileInputStream.read(fileContent);
              
              // Suffixes are tested without a dot and case-sensitively, so "dataxc2" matches as
              // well as "data.xc2", while "a.TXT" falls through to the raw branch.
              if (file.getName().endsWith("xc2") || file.getName().endsWith("txt"))
              {  //file is encrypted
                  the_xml = Obfuscator.mobiledataDecrypt(fileContent);
              }
              else if (file.getName().endsWith("xc1"))
              {  //file is encrypted
                  the_xml = Obfuscator.dataDecrypt(fileContent);
              }
              else
              {
            	  the_xml = fileContent;
              }
          }
          catch(Throwable t)
          {
        	  if (oLogger != null)
        	  {
    			  oLogger.LogThrown("Error in loadFile ",t);
        	  }
        	  else
        	  {
        		  t.printStackTrace();
        	  }
          }
          finally
          {
              try
              {
              	if (oFileInputStream != null)
              	{
              		oFileInputStream.close();
              	}
              	oFileInputStream = null;
              }
              catch(Throwable t)
              {
            	  if (oLogger != null)
            	  {
        			  oLogger.LogThrown("Error during ",t);
            	  }
            	  else
            	  {
            		  t.printStackTrace();
            	  }
              }
          }          
          
  	      // Null when opening, reading or decoding threw.
  	      return the_xml;
	}
}
