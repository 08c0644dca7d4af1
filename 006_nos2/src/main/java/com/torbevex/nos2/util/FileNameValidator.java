package com.torbevex.nos2.util;

/**
 * Files name validator
 *
 */
public class FileNameValidator
{

	/**
	 * Check if filename is valid
	 * @param sFileName String Filename to be checked
	 * @return boolean Filename is valid (true) or not (false)
	 */
	public static boolean isValid(String sFileName)
	{
		boolean isValid = false;
		
		// A null name throws NullPointerException. The first forbidden character found returns
		// false.
		if (sFileName.indexOf(" ") >= 0)
		{  //contains spaces
			isValid = false;
		}
		else
		if (sFileName.indexOf(",") >= 0)
		{  //contains commas
			isValid = false;
		}
		else
		if (sFileName.indexOf("/") >= 0)
		{  //contains /
			isValid = false;
		}
		else
		if (sFileName.indexOf("\\") >= 0)
		{  //contains \
			isValid = false;
		}
		else
		if (sFileName.indexOf("|") >= 0)
		{  //contains pipes
			isValid = false;
		}
		else
		if (sFileName.indexOf("*") >= 0)
		{  //contains asterisk
			isValid = false;
		}
		else
		if (sFileName.indexOf(":") >= 0)
		{  //contains colon
			isValid = false;
		}
		else
		if (sFileName.indexOf("\"") >= 0)
		{  //contains quotes
			isValid = false;
		}
		else
		if (sFileName.indexOf("<") >= 0)
		{  //contains the less than
			isValid = false;
		}
		else
		if (sFileName.indexOf(">") >= 0)
		{  //contains the greater than
			isValid = false;
		}
		else
		if (sFileName.indexOf("?") >= 0)
		{  //contains the questionmark
			isValid = false;
		}
		else
		{  //valid filename
			isValid = true;
		}
		
		return isValid;
	}
	
	
	/**
	 * Replace invalid chars from a filename
	 * @param sFileName String Filename to be validated
	 * @return String Filename validated
	 */
	public static String validate(String sFileName)
	{
		String sValidateFileName = "";
				
		// Only leading and trailing spaces are removed. Inner spaces stay, so "a b,c" becomes "a
		// b_c", which isValid still rejects.
		sValidateFileName = sFileName.trim();
		
		sValidateFileName = sValidateFileName.replace(',', '_');
		sValidateFileName = sValidateFileName.replace('/', '_');
		sValidateFileName = sValidateFileName.replace('\\', '_');
		sValidateFileName = sValidateFileName.replace('|', '_');
		sValidateFileName = sValidateFileName.replace('*', '_');
		sValidateFileName = sValidateFileName.replace(':', '_');
		sValidateFileName = sValidateFileName.replace('"', '_');
		sValidateFileName = sValidateFileName.replace('?', '_');
		sValidateFileName = sValidateFileName.replace('<', '_');
		sValidateFileName = sValidateFileName.replace('>', '_');
		
		return sValidateFileName;
	}
}
