/*
 * Registers a serial number, logs in a device over UDP and sends a WINID_ACTIVATION push. It then
 * waits for a matching .ntf file in the notifications folder and checks the file's decrypted
 * NOTIFICATION, PARAM_1 and PARAM_2.
 */
package com.torbevex.nos2.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.torbevex.nos2.ServerParts;
import com.torbevex.nos2.core.config.NOS2Configuration;
import com.torbevex.nos2.properties.TorbevexPropertiesFile;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;

/**
 * WinID activation push: a PUSH_NOTIFICATION event writes the encrypted notification file.
 */
class NotificationRequestHandlerTest
{
	@Test
	void aWinIDActivationWritesTheEncryptedNotificationFile() throws Exception
	{
		// nanoTime makes the contract, and so the file name prefix, unique to this run.
		String sContract = "C" + System.nanoTime();
		String sSerial = "SN-" + sContract;
		ServerParts.databaseManager().editSN(sSerial);
		DatagramSocket oDevice = ServerParts.loginDevice("winid" + sContract, "winid", 1);
		String sMessage = "{QUEUENAME=PUSH_NOTIFICATION,UDP_ID=6,TYPE=WINID_ACTIVATION,CONTRACT_ID=" + sContract + "}";
		// Using the char count as the byte count holds because the message is ASCII.
		oDevice.send(new DatagramPacket(sMessage.getBytes(), sMessage.length()));

		File oFolder = new File(NOS2Configuration.getInstance().getNotificationsFolder());
		File[] oFiles = null;
		// Polls up to 50 times, 100 ms apart (5 s). listFiles gives null while the folder is
		// missing, hence the null check.
		for (int i = 0; i < 50 && (oFiles == null || oFiles.length == 0); i++)
		{
			Thread.sleep(100);
			// The length test skips a file that exists but is still empty.
			oFiles = oFolder.listFiles((oDir, sName) -> sName.startsWith("WINID_ACTIVATION_" + sContract + "_") && sName.endsWith(".ntf")
					&& new File(oDir, sName).length() > 0);
		}
		assertNotNull(oFiles);
		assertEquals(1, oFiles.length);
		TorbevexPropertiesFile oNotification = new TorbevexPropertiesFile();
		oNotification.decrypt(oFiles[0].getPath());
		assertEquals("WINID_ACTIVATION", oNotification.getProperty("NOTIFICATION"));
		assertEquals(sSerial, oNotification.getProperty("PARAM_1"));
		assertEquals(sContract, oNotification.getProperty("PARAM_2"));
		oDevice.close();
	}
}
