/*
 * Parses the command line, creates the log directory, starts NOS2Server and then polls once per
 * second for a file named stop in the working directory. When that file appears, or when startup
 * fails, it asks the server to shut down and waits a bounded time for it to terminate. It then
 * exits the JVM.
 */
package com.torbevex.nos2.core;

import com.torbevex.nos2.util.Logger;

import java.io.File;

public class NOS2 {

	final static private int	SLEEP_TIME				= 1000;
	final static private int	MAX_TERMINATE_WAIT_TIME	= 5000;

	/**
	 * Main entry point of NOS2 application
	 *
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		File oStopFile;
		long lTimer;
		boolean isServerArgsValid;
		boolean isRun;
		boolean isWait;
		String sLogFile = null;
		String sWorkingDir = null;
		Logger oLogger = null;

		try {
			isServerArgsValid = false;

			// check the command line for working directory
			if (args.length > 0 && (args.length % 2) == 0) {
				// Flag matching ignores case, and each recognised flag takes the following
				// argument as its value.
				for (int i = 0; i < args.length; i++) {
					if (args[i].equalsIgnoreCase("-l")) {
						sLogFile = args[++i];
					} else
						if (args[i].equalsIgnoreCase("-w")) {
						sWorkingDir = args[++i];
					}
				}
				// Any non-empty, even-length argument list counts as valid here; the
				// working-directory check below decides whether the server runs.
				isServerArgsValid = true;
			}
			//
			if (sWorkingDir != null && isServerArgsValid == true) {

				// Creates the log folder under the working directory so the default log files
				// below can be opened.
				File dir = new File(sWorkingDir + File.separator + "log");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				dir = null;

				// start the NOS2 core
				NOS2Server oNOS2 = new NOS2Server();
				oNOS2.setWorkingDir(sWorkingDir);

				// NOS2 SERVER LOG FILE
				if (sLogFile != null) {
					// An explicit -l path replaces only the main log; the cell log always goes
					// under the working directory.
					oNOS2.setLogger(new Logger(sLogFile));
				} else {
					oNOS2.setLogger(new Logger(sWorkingDir + File.separator + "log" + File.separator + "NOS2.log"));
				}
				// NOS2 CELL LOG FILE
				oNOS2.setCellServerLogger(new Logger(sWorkingDir + File.separator + "log"
						+ File.separator + "CellServer.log"));

				//
				oLogger = oNOS2.getLogger();
				//
				oLogger.LogInfo("Starting NOS2 server...");
				oLogger.LogInfo("");
				oLogger.LogInfo("........... " + System.currentTimeMillis());

				//
				int iStatus = oNOS2.execute();
				// Only status 0 counts as started; 1, 2 and 3 get specific messages, and any other
				// value logs only the generic error.
				isRun = (iStatus == 0)? true : false;
				if (isRun) {
					if (oLogger != null) {
						oLogger.LogInfo("");
						oLogger.LogInfo("NOS2 server started!");
					}
				} else {
					if (oLogger != null) {
						oLogger.LogInfo("");
						oLogger.LogError("Cannot start server.");
						if (iStatus == 1) {
							oLogger.LogError("Cannot load server configuration.");

						} else
							if (iStatus == 2) {
							oLogger.LogError("Cannot load mail configuration.");
						} else
							if (iStatus == 3) {
							oLogger.LogError("No license key present");
						}
					}
				}

				// check now and then the existence of the stop file
				oStopFile = new File(oNOS2.getWorkingDir() + File.separator + "stop");

				//
				if (oStopFile.exists()) {
					// A stop file left over from an earlier run is deleted first, otherwise the
					// loop below would end after its first second.
					oStopFile.delete();
				}

				// cycling here
				while (isRun) {
					try {
						Thread.sleep(SLEEP_TIME);
					} catch (Exception e) {
						if (oLogger != null) {
							oLogger.LogThrown("Error: ", e);
						} else
							e.printStackTrace();
					}

					// wait here for the stop file
					if (oStopFile.exists()) {
						oStopFile.delete();
						isRun = false;
					}
				}

				// SHUTDOWN
				if (oLogger != null) {
					oLogger.LogInfo("Stopping NOS2...");
				}
				// notify server shutdown
				oNOS2.shutdown();
				// wait a limited time for the server to terminate
				lTimer = System.currentTimeMillis();
				isWait = true;
				// The exit condition is tested after each one-second sleep, so the timeout fires
				// at the first test past 5000 ms, about five to six seconds after shutdown was
				// requested.
				while (isWait) {
					try {
						Thread.sleep(SLEEP_TIME);
					} catch (Exception e) {
						if (oLogger != null) {
							oLogger.LogThrown("Error: ", e);
						} else
							e.printStackTrace();
					}
					// too much time waiting?
					if (((System.currentTimeMillis() - lTimer) > MAX_TERMINATE_WAIT_TIME)) {
						if (oLogger != null)
							oLogger.LogWarning("Shutdown timeout, forcing exit");
						isWait = false;
					} else {
						// wait for server
						isWait = !oNOS2.terminated();
					}
				}
				// exit now
				if (oLogger != null)
					oLogger.LogInfo("NOS2 left the system");
				// Ends the process even if server threads are still running after the timeout.
				System.exit(0);
			} else {
				// Reached when -w is absent or the argument count is zero or odd.
				usage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Display the usage of the command line arguments
	 */
	private static void usage() {
		System.out.println("                                  NOS2 SERVER");
		System.out.println("Usage: java -server -jar nos2jarfile -w <path of working directory> [args...]");
		//
		System.out.println("");
		System.out.println("where args include:");
		System.out.println("    -l <path of log filename>");
		//
		System.out.println("");
		System.out.println("Examples");
		System.out.println("    java -server -jar ../NOS2.jar -w c:\\NOS2");
		System.out.println("");
		System.out.println("    java -server -jar ../NOS2.jar -w c:\\NOS2 -l c:\\NOS2\\test.log");
	}
}
