/*
 * Tests the shared NOS2Configuration singleton. One test saves it to a file, changes every key,
 * then loads and saves it again. The other feeds console answers to input() and checks that the
 * folder settings move under the new working folder. Each test changes the singleton's state, so
 * @AfterEach puts back System.in and reloads the server's own config file.
 */
package com.torbevex.nos2.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NOS2ConfigurationTest
{
	/**
	 * Captured when the test instance is built, before any test replaces System.in.
	 */
	private final InputStream m_oStdIn = System.in;

	private NOS2Configuration m_oConfiguration;

	@BeforeEach
	void useTheServerConfiguration() throws Exception
	{
		// Takes the configuration instance using what ServerParts.start() returns.
		m_oConfiguration = NOS2Configuration.getInstance(ServerParts.start());
	}

	@AfterEach
	void restoreTheServerConfiguration()
	{
		System.setIn(m_oStdIn);
		// Reloads the server's file so later tests see its settings again.
		m_oConfiguration.load(ServerParts.HOME + File.separator + "config" + File.separator + "config.prop");
	}

	@Test
	void everySettingComesBackFromTheFileItIsSavedTo(@TempDir Path oHome) throws Exception
	{
		File oFile = oHome.resolve("config.prop").toFile();
		assertTrue(m_oConfiguration.save(oFile.getPath()));

		// every setting changed from the one in use
		Properties oChanged = read(oFile);
		for (String sKey : oChanged.stringPropertyNames())
		{
			String sValue = oChanged.getProperty(sKey);
			// Changes each value according to its form: "true" becomes "false", "9005" becomes
			// "90051", and any other x becomes "x_changed". This makes every key differ from the
			// value in use.
			oChanged.setProperty(sKey, sValue.matches("true|false") ? String.valueOf(!Boolean.parseBoolean(sValue))
					: sValue.matches("[0-9]+") ? sValue + "1" : sValue + "_changed");
		}
		try (FileOutputStream oOutput = new FileOutputStream(oFile))
		{
			oChanged.store(oOutput, "");
		}

		assertTrue(m_oConfiguration.load(oFile.getPath()));
		assertTrue(m_oConfiguration.save(oFile.getPath()));
		// The second save must give back exactly the changed set, so each key must be both read by
		// load and written by save.
		assertEquals(oChanged, read(oFile));
	}

	@Test
	void aWorkingFolderAnsweredOnTheConsoleMovesTheFoldersAskedAfterIt(@TempDir Path oHome) throws Exception
	{
		// Kept so the test can show that an empty answer leaves the port unchanged.
		int iCmdPort = m_oConfiguration.getCmdPort();

		// the working folder answered, Enter for everything else
		System.setIn(new ByteArrayInputStream((oHome + "\n" + "\n".repeat(100)).getBytes()));
		// The first console line answers the working folder. The 100 empty lines take the defaults
		// for every later question.
		assertTrue(m_oConfiguration.input());

		assertEquals(oHome.resolve("message").resolve("IN").toString(), m_oConfiguration.getInFolder());
		assertEquals(oHome.resolve("config").resolve("core_query.prop").toString(), m_oConfiguration.getCoreQueryPath());
		assertEquals(iCmdPort, m_oConfiguration.getCmdPort());
	}

	private static Properties read(File oFile) throws Exception
	{
		Properties oProperties = new Properties();
		try (FileInputStream oInput = new FileInputStream(oFile))
		{
			oProperties.load(oInput);
		}
		return oProperties;
	}
}
