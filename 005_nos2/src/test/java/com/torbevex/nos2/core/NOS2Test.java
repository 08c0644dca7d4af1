/*
 * Runs NOS2's main in a separate JVM with this test's classpath on a temporary copy of the sample
 * home, then checks the log and config.prop it leaves. The server must finish configuring, refuse
 * to start without a licence key, log its exit, return status 0, remove the stop file it found and
 * save its configuration with folders under the new HOME.
 */
package com.torbevex.nos2.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.torbevex.nos2.ServerParts;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NOS2Test
{
	@Test
	void startOnACopyOfTheSampleHomeLoadsTheConfigurationAndStopsAtTheLicenceCheck(@TempDir Path oHome) throws Exception
	{
		ServerParts.copyFolder(Path.of("home"), oHome);
		// The stop file is created before launch so the test can check it is gone at the end.
		Files.createFile(oHome.resolve("stop"));

		// java -jar NOS2.jar -w HOME
		Process oProcess = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), NOS2.class.getName(), "-w", oHome.toString())
				.redirectErrorStream(true).redirectOutput(oHome.resolve("console.txt").toFile()).start();
		// waitFor returns false if the process is still running after 60 seconds.
		assertTrue(oProcess.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, oProcess.exitValue());

		String sLog = Files.readString(oHome.resolve("log").resolve("NOS2.log"));
		assertTrue(sLog.indexOf("Server configuration completed!") > 0, sLog);
		// indexOf gives -1 for a missing text, so these comparisons check both presence and order:
		// the cannot-start line first, then the missing key, then the exit.
		assertTrue(sLog.indexOf("No license key present") > sLog.indexOf("Cannot start server."), sLog);
		assertTrue(sLog.indexOf("NOS2 left the system") > sLog.indexOf("No license key present"), sLog);
		// a stale stop file is removed at the start
		assertFalse(Files.exists(oHome.resolve("stop")));

		// the configuration is saved back whole: the web applications find the server's folders under HOME
		Properties oSaved = new Properties();
		try (FileInputStream oInput = new FileInputStream(oHome.resolve("config").resolve("config.prop").toFile()))
		{
			oSaved.load(oInput);
		}
		// WebInFolder resolving under the temporary HOME shows the saved paths follow the HOME
		// passed with -w.
		assertEquals(oHome.resolve("message").resolve("WebIN").toString(), oSaved.getProperty("WebInFolder"));
		assertEquals("nos2", oSaved.getProperty("db_name"));
	}
}
