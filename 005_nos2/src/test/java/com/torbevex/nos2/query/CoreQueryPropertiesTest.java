/*
 * Compares each query of the plain sql/core_query.prop, read as UTF-8 from the working directory,
 * with what CoreQueryProperties returns after ServerParts.start(). A missing or altered key fails
 * with its name as the message.
 */
package com.torbevex.nos2.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbevex.nos2.ServerParts;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CoreQueryPropertiesTest
{
	@Test
	void everyQueryComesBackWholeFromTheEncryptedCatalogue() throws Exception
	{
		ServerParts.start();
		Properties oPlainQueries = new Properties();
		try (Reader oReader = new InputStreamReader(new FileInputStream("sql/core_query.prop"), "UTF-8"))
		{
			oPlainQueries.load(oReader);
		}
		// This key must also be in the catalogue, and its braces and :: cast must come back
		// unchanged.
		oPlainQueries.setProperty("test_escapes", "select '{a,b}'::text[] as q");

		for (String sName : oPlainQueries.stringPropertyNames())
		{
			assertEquals(oPlainQueries.getProperty(sName), CoreQueryProperties.getInstance().getProperty(sName), sName);
		}
	}
}
