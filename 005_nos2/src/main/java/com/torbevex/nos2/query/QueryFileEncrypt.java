package com.torbevex.nos2.query;

import com.torbevex.nos2.properties.TorbevexPropertiesFile;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Setup step: writes an encrypted query file, as CoreQueryProperties and XMLQueryProperties read it,
 * from plain query catalogues (java.util.Properties format, one name=SQL per query).
 * The characters , { } that decrypt reads as separators are written as *001* *002* *003*.
 *
 * Usage: java -cp NOS2.jar com.torbevex.nos2.query.QueryFileEncrypt <encrypted file> <plain file> [<plain file> ...]
 */
public class QueryFileEncrypt
{
	public static void main(String[] args) throws Exception
	{
		// The first argument is the encrypted file to write, and at least one plain catalogue must
		// follow it.
		if (args.length < 2)
		{
			System.out.println("Usage: java -cp NOS2.jar com.torbevex.nos2.query.QueryFileEncrypt <encrypted file> <plain file> [<plain file> ...]");
			System.exit(1);
		}

		TorbevexPropertiesFile oPlainQueries = new TorbevexPropertiesFile();
		// Every plain catalogue is loaded into one set, so a single encrypted file holds the
		// queries of all of them.
		for (int i = 1; i < args.length; i++)
		{
			Reader oReader = new InputStreamReader(new FileInputStream(args[i]), "UTF-8");
			try
			{
				oPlainQueries.load(oReader);
			}
			finally
			{
				oReader.close();
			}
		}

		TorbevexPropertiesFile oQueries = new TorbevexPropertiesFile();
		for (String sName : oPlainQueries.stringPropertyNames())
		{
			// Both names and SQL are escaped, because decrypt splits on , { } wherever they occur.
			// For example, "a,b" is written as "a*001*b".
			oQueries.setProperty(escapeSpecialChar(sName), escapeSpecialChar(oPlainQueries.getProperty(sName)));
		}
		oQueries.encrypt(args[0]);
		System.out.println(oQueries.size() + " queries written to " + args[0]);
	}

	/**
	 * The reverse of TorbevexPropertiesFile.replaceSpecialChar
	 */
	private static String escapeSpecialChar(String sText)
	{
		// The order of replacements does not matter, since no *00n* code contains a comma or a
		// brace.
		return sText.replace(",", "*001*").replace("{", "*002*").replace("}", "*003*");
	}
}
