/*
 * Sends core-module web requests to the web request service, started once per class, and reads the
 * answer elements they return. The image test stores an image, finds it in the image list, then
 * links a layer row to it by SQL and finds it in the layer list. The updater test plays the update
 * agent over IPC and checks that variables it sets show up in status answers and that download and
 * reset queries change config.prop. The mail test sets notification recipients, reads them back
 * and clears them afterwards.
 */
package com.torbevex.nos2.core.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.DatabaseManager;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.ipc.IPCClient;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Requests of the zoomer, designer and admin clients through the running web request service:
 * images and plant layers, the update status of the running Updater, the mail configuration. The zoomer and
 * designer modules are licence-bound (refused by the stand-in), so the requests are sent as core, reaching the
 * code behind that check.
 */
class ZoomerUpdaterMailRequestTest
{
	@BeforeAll
	static void startService() throws Exception
	{
		ServerParts.webXMLHandler();
	}

	private static Element ask(String sType, String sBody) throws Exception
	{
		// Same as the three-argument form with no extra attributes.
		return ask(sType, "", sBody);
	}

	private static Element ask(String sType, String sAttributes, String sBody) throws Exception
	{
		// sAttributes is appended right after lang="en", so it must begin with a space. The
		// nanoTime suffix gives every request its own name.
		return ServerParts.webRequest(sType + "_" + System.nanoTime(), "<NOS2_WEB_REQUEST module=\"core\" type=\"" + sType + "\" lang=\"en\""
				+ sAttributes + ">" + sBody + "</NOS2_WEB_REQUEST>");
	}

	private static Element rowOf(Element oAnswer, String sAttribute, String sValue)
	{
		// Returns the first ROW child whose attribute equals sValue, or null if none does. Calling
		// equals on sValue keeps rows that lack the attribute, which yield null, from throwing.
		for (Iterator oIterator = oAnswer.getChildren("ROW").iterator(); oIterator.hasNext();)
		{
			Element oRow = (Element) oIterator.next();
			if (sValue.equals(oRow.getAttributeValue(sAttribute)))
				return oRow;
		}
		return null;
	}

	@Test
	void anImageStoredIsListedAndShownOnItsLayer() throws Exception
	{
		String sName = "plant" + System.nanoTime() + ".png";
		byte[] oImage = new byte[300];
		for (int i = 0; i < oImage.length; i++)
			oImage[i] = (byte) (i * 7);
		// The MIME encoder breaks its output into lines; for 300 bytes, 400 characters, there are
		// line breaks, which the MIME decoder on the read side skips.
		ask("insert_image", " name=\"" + sName + "\" description=\"Hall A\"", "<IMG>" + Base64.getMimeEncoder().encodeToString(oImage) + "</IMG>");

		Element oRow = rowOf(ask("get", "<QUERY name=\"zoomer_image_list\"/>"), "PATH", sName);
		assertNotNull(oRow);
		assertEquals("Hall A", oRow.getAttributeValue("DESCRIPTION"));
		assertArrayEquals(oImage, Base64.getMimeDecoder().decode(oRow.getChildText("IMG").trim()));

		DatabaseManager oDatabaseManager = ServerParts.databaseManager();
		Connection oConnection = oDatabaseManager.getConnection();
		try
		{
			// The layer takes the id 'L' plus the image id and points at the stored image, found
			// by its path.
			oConnection.createStatement().execute("insert into zoomer_layers (id, description, position, image_id) select 'L' || id, 'Hall A map', 1, id from images where path = '"
					+ sName + "'");
		}
		finally
		{
			oDatabaseManager.closeConnection(oConnection);
		}
		oRow = rowOf(ask("get", "<QUERY name=\"layer_list\"/>"), "PATH", sName);
		assertEquals("Hall A map", oRow.getAttributeValue("DESCRIPTION"));
		assertArrayEquals(oImage, Base64.getMimeDecoder().decode(oRow.getChildText("IMG").trim()));
	}

	@Test
	void updateStatusAndRequestComeFromTheRunningUpdater() throws Exception
	{
		ServerParts.updater();
		// Before the agent sets anything, the status check must answer 16.
		assertEquals("16", ask("get", "<QUERY name=\"status_check\"/>").getChildText("STATUS_ID"));

		// the update agent reports through the IPC variables (and has served any earlier request), and stays connected
		IPCClient oAgent = new IPCClient("localhost", NOS2Configuration.getInstance().getIpcPort(), ServerParts.start());
		try
		{
			oAgent.setVariable("UPDATES_REQUEST", "FALSE");
			oAgent.setVariable("UPDATES_STATUS", "33");
			Element oAnswer = null;
			// The agent's new status may not be seen at once, so the query is repeated up to 50
			// times until STATUS_ID reads 33.
			for (int i = 0; i < 50 && (oAnswer == null || !"33".equals(oAnswer.getChildText("STATUS_ID"))); i++)
				oAnswer = ask("get", "<QUERY name=\"status_check\"/><QUERY name=\"request_check\"/>");
			assertEquals("33", oAnswer.getChildText("STATUS_ID"));
			assertEquals("FALSE", oAnswer.getChildText("REQUEST"));

			// A download query must set UPDATES_REQUEST to TRUE, as the agent reads it, and write
			// automatic_updates_enabled=true to config.prop; a reset query writes it back as
			// false.
			assertEquals("OK", ask("get", "<QUERY name=\"download\"/>").getChildText("DOWNLOAD"));
			assertEquals("TRUE", oAgent.getVariable("UPDATES_REQUEST"));
			assertEquals("TRUE", ask("get", "<QUERY name=\"request_check\"/>").getChildText("REQUEST"));
			assertEquals("true", configProperty("automatic_updates_enabled"));
			assertEquals("OK", ask("get", "<QUERY name=\"resetConfiguration\"/>").getChildText("RESET"));
			assertEquals("false", configProperty("automatic_updates_enabled"));
		}
		finally
		{
			// Shut down in finally so the agent's connection ends even when an assertion fails.
			oAgent.shutdown();
		}
	}

	private static String configProperty(String sKey) throws Exception
	{
		Properties oProperties = new Properties();
		// The file is loaded fresh on every call, so the value is what the server last wrote;
		// getProperty gives null for a missing key.
		try (FileInputStream oInput = new FileInputStream(new File(NOS2Configuration.getInstance().getConfigurationsFolder(), "config.prop")))
		{
			oProperties.load(oInput);
		}
		return oProperties.getProperty(sKey);
	}

	@Test
	void theMailConfigurationSetIsReadBack() throws Exception
	{
		try
		{
			// Two recipients separated by a semicolon must come back as one ROW each, carrying the
			// enabled flag.
			ask("update", "<NOTIFICATION enabled=\"1\" recipients=\"boss@plant.example;it@plant.example\"/>");
			Element oAnswer = ask("get", "<QUERY name=\"get_mail_configuration\"/>");
			assertEquals("1", rowOf(oAnswer, "recipient", "boss@plant.example").getAttributeValue("enabled"));
			assertNotNull(rowOf(oAnswer, "recipient", "it@plant.example"));
		}
		finally
		{
			// Disables notification and empties the recipients even when an assertion failed.
			ask("update", "<NOTIFICATION enabled=\"0\" recipients=\"\"/>");
		}
	}
}
