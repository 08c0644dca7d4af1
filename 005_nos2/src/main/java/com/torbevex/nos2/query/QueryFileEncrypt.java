package com.torbevex.nos2.query;

import com.torbevex.nos2.properties.TorbevexPropertiesFile;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Setup step: writes an encrypted query file, as CoreQueryProperties and XMLQueryProperties read it,
 * from plain query catalogues (java.util.Properties format, one name=SQL per query).
 * encrypt writes the characters , { } that decrypt reads as separators as *001* *002* *003*.
 *
 * Usage: java -cp NOS2.jar com.torbevex.nos2.query.QueryFileEncrypt <encrypted file> <plain file> [<plain file> ...]
 */
public class QueryFileEncrypt
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.out.println("Usage: java -cp NOS2.jar com.torbevex.nos2.query.QueryFileEncrypt <encrypted file> <plain file> [<plain file> ...]");
			System.exit(1);
		}

		TorbevexPropertiesFile oPlainQueries = new TorbevexPropertiesFile();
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

		oPlainQueries.encrypt(args[0]);
		System.out.println(oPlainQueries.size() + " queries written to " + args[0]);
	}
}
