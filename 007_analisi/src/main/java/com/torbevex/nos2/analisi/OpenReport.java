package com.torbevex.nos2.analisi;

/**
 * OpenReport: debug switch of the analisi web app.
 * Get counts it into its debugMode when it is created (stack traces on the console),
 * and flips it when a token request arrives in debug mode.
 */
public class OpenReport
{
	// debug output of the analisi servlets: off until switched on
	static boolean debugEnabled = false;
}
