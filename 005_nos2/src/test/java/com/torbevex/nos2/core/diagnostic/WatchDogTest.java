/*
 * Registers a monitor that is never cleared, then polls NOS2.log up to 90 times, every 500 ms (45
 * s in all). That is long enough to cover the two 20 s checks before the first warning.
 */
package com.torbevex.nos2.core.diagnostic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbevex.nos2.ServerParts;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class WatchDogTest
{
	@Test
	void aSilentThreadIsReportedInTheLog() throws Exception
	{
		ServerParts.start();
		String sName = "Silent-" + System.currentTimeMillis();
		WatchDog.getInstance().register(new WatchDogMonitor(sName));

		// checks every 20 s: the second check without a clear() is the first warning
		File oLog = new File(ServerParts.HOME, "log/NOS2.log");
		String sWarning = "First warning! No response from the thread " + sName;
		boolean isReported = false;
		for (int i = 0; i < 90 && !isReported; i++)
		{
			Thread.sleep(500);
			isReported = Files.readString(oLog.toPath()).contains(sWarning);
		}
		assertTrue(isReported, sWarning);
	}
}
