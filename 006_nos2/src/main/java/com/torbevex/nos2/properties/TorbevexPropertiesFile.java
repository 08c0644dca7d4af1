package com.torbevex.nos2.properties;

import com.torbevex.neural.mobile.obfuscator.Obfuscator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class TorbevexPropertiesFile extends Properties
{

	
	private void stringToProperties(String sData)
	{
		StringTokenizer tokenizer = null;
		String sToken = null;
		String key = null;
		String value = null;
		int index;
		try
		{
			// Each of '{', ',' and '}' is a separate delimiter, so tokens without '=' are skipped.
			tokenizer = new StringTokenizer(sData, "{,}");
			while(tokenizer.hasMoreTokens()) {
				sToken = tokenizer.nextToken();
				if ((index = sToken.indexOf('=')) >= 0) {
					// Splitting at the first '=' lets values contain '=': "{a=1, b=x=y}" gives a→1
					// and b→x=y.
					key = sToken.substring(0, index).trim();
					// A token ending in '=' gets an empty value, because substring past the end
					// would yield nothing useful.
					if (index + 1 < sToken.length()) {
						value = sToken.substring(index + 1).trim();
					} else {
						value = "";
					}
					super.put(replaceSpecialChar(key), replaceSpecialChar(value));
				}
			}
		}
		catch(Exception eStringToProperties)
		{
			// Malformed data: keep what was parsed so far
		}
		finally
		{
			sToken = null;
			key = null;
			value = null;
			tokenizer = null;			 
		}
	}

	public void decrypt(String sFileName) throws Exception
	{
		byte[] byFileData = null;
		File oFile = null;
		FileInputStream oFileInputStream = null;
		int iBytesRead = 0;
		try
		{
			oFile = new File(sFileName);
			if(oFile.exists()) 
			{
				byFileData = new byte[(int)oFile.length()];
				oFileInputStream = new FileInputStream(sFileName);
				iBytesRead = oFileInputStream.read(byFileData);
				// Entries are cleared only when one read call returned the whole file.
				if(iBytesRead >= oFile.length()) 
				{
					super.clear();				//Empty Properties Structure
					stringToProperties(new String(Obfuscator.mobiledataDecrypt(byFileData), "UTF-8"));
				}
			} 

		}
		catch(Exception eDecrypt)
		{
			throw eDecrypt;
		}
		finally
		{
			if(oFileInputStream != null){
				oFileInputStream.close();
			}
			byFileData = null;
			oFile = null;
			oFileInputStream = null;
		}  		  
	}

	public void encrypt(String sFileName) throws Exception
	{
		FileOutputStream oFileOutputStream = null;
		try 
		{
			oFileOutputStream = new FileOutputStream(sFileName);
			// , { } are written as decrypt reads them back (replaceSpecialChar)
			Properties oEscaped = new Properties();
			// Escaping first keeps the ", " and brace separators of toString unambiguous for
			// stringToProperties.
			for (Object oKey : super.keySet())
				oEscaped.put(escapeSpecialChar(String.valueOf(oKey)), escapeSpecialChar(String.valueOf(super.get(oKey))));
			oFileOutputStream.write(Obfuscator.mobiledataEncrypt(oEscaped.toString().getBytes("UTF-8")));
			oFileOutputStream.flush();
		}
		catch(Exception eEncrypt) 
		{
			throw eEncrypt;
		}

		finally
		{
			if (oFileOutputStream != null) {
				oFileOutputStream.close();
			}
			oFileOutputStream = null;
		}  
	}
	
	private String escapeSpecialChar(String sText)
	{
		return sText.replace(",", "*001*").replace("{", "*002*").replace("}", "*003*");
	}

	public String replaceSpecialChar(String sText)
	{
		String sFinalText = sText.replaceAll("\\*001\\*",",");
		sFinalText= sFinalText.replaceAll("\\*002\\*","{");
		sFinalText= sFinalText.replaceAll("\\*003\\*","}");

		return sFinalText;
	}

}
