/*
 * Answers licence questions by asking FPWorkshopSentinel. checkLicense logs in to the main
 * workshop licence, reads the key id from the session info through getKeyId, then logs out.
 * checkIfModuleIsActive maps a module name either to a fixed answer or to a login and logout pair
 * on a fresh sentinel. Each static method catches and prints its own exceptions, so callers get
 * null or false rather than an exception. The singleton accessor holds no state that these methods
 * use.
 */
package com.torbevex.nos2.core.config;

import com.torbevex.nos2.license.FPWorkshopSentinel;

public class ActiveModules {
	
	private static ActiveModules                  m_oActiveModules = null;

	/**
	 * Creates the instance on the first call and returns that same object afterwards; the class
	 * has no instance fields, so the object carries no state.
	 */
	public static ActiveModules getInstance() {
		if (m_oActiveModules == null) {
			m_oActiveModules = new ActiveModules();
		}
		return m_oActiveModules;
	}
	
	public static String checkLicense() {
		String     sKeyId = null ;
		
		try {
			FPWorkshopSentinel oSentinel = new FPWorkshopSentinel();
			// Returns null when the login reports false or when something throws; logout is only
			// attempted after a successful login.
			boolean isLicenseActive = oSentinel.LoginFpWorkshop();
			if (isLicenseActive) {
				System.out.println(oSentinel.GetSessionInfoFPW());
				System.out.println("----------------------------");
				sKeyId = getKeyId(oSentinel);
				
				System.out.println(sKeyId);
				oSentinel.LogoutFpWorkshop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sKeyId;
	}
	
	public static String getKeyId(FPWorkshopSentinel oSentinel) {
		String sKeyId = null;
		
		try {
		    // The start index skips the three characters of "id=" plus one more, and the end index
		    // stops two characters before "type="; if "type=" is missing the end index goes
		    // negative, substring throws, and the exception is printed and null returned.
		    String sKeyInfo = oSentinel.GetSessionInfoFPW();
		    // key id sits between "id=" and "type=" in the session info
		    sKeyId = sKeyInfo.substring(sKeyInfo.indexOf("id=")+4, sKeyInfo.indexOf("type=")-2);
		    System.out.println("------ " + sKeyId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sKeyId;
	}

	public static boolean checkIfModuleIsActive(String sModule) {
		boolean isModuleActive = false;
		
		try {
			// "core" returns at once, before any other name is tested.
			if (sModule.equalsIgnoreCase("core")) {
				return true;
			}
			
			// ANALYSIS, SCHEDULER, CE, WI and MAT report true without consulting the sentinel.
			if (sModule.equalsIgnoreCase("ANALYSIS")) {
				isModuleActive = true;
			}
			else if (sModule.equalsIgnoreCase("ACCESS")) {
				System.out.println("CHECK ACCESS CONTROL.................");
				// ACCESS, ZOOMER, DRIVER and TIMEMARKER each use their own sentinel login, and the
				// matching logout runs only when that login succeeded.
				FPWorkshopSentinel oSentinel = new FPWorkshopSentinel();
				isModuleActive = oSentinel.LoginFpWorkshopAccess();
				System.out.println("ACCESS CONTROL.. " + isModuleActive);
				if (isModuleActive) {
					oSentinel.LogoutFpWorkshopAccess();
				}
			}
			else if (sModule.equalsIgnoreCase("ZOOMER")) {
				System.out.println("CHECK ZOOMER.................");
				FPWorkshopSentinel oSentinel = new FPWorkshopSentinel();
				isModuleActive = oSentinel.LoginFpWorkshopZoomer();
				System.out.println("ZOOMER.. " + isModuleActive);
				if (isModuleActive) {
					oSentinel.LogoutFpWorkshopZoomer();
				}
			}
			else if (sModule.equalsIgnoreCase("DRIVER")) {
				System.out.println("CHECK DRIVER.................");
				FPWorkshopSentinel oSentinel = new FPWorkshopSentinel();
				isModuleActive = oSentinel.LoginFpWorkshopDriver();
				System.out.println("DRIVER... " + isModuleActive);
				if (isModuleActive) {
					oSentinel.LogoutFpWorkshopDriver();
				}
			}
			else if (sModule.equalsIgnoreCase("DESIGNER")) {
				FPWorkshopSentinel oSentinel = new FPWorkshopSentinel();
				// DESIGNER goes through the Zoomer login and logout, so it reports the same result
				// as ZOOMER.
				isModuleActive = oSentinel.LoginFpWorkshopZoomer();
				if (isModuleActive) {
					oSentinel.LogoutFpWorkshopZoomer();
				}
			}
			else if (sModule.equalsIgnoreCase("SCHEDULER")) {
				isModuleActive = true;
			}
			else if (sModule.equalsIgnoreCase("TIMEMARKER")) {
				System.out.println("CHECK TIMETRACK.................");
				FPWorkshopSentinel oSentinel = new FPWorkshopSentinel();
				isModuleActive = oSentinel.LoginFpWorkshopTimetrack();
				System.out.println("TIMETRACK.. " + isModuleActive);
				if (isModuleActive) {
					oSentinel.LogoutFpWorkshopTimetrack();
				}
			}
			else if (sModule.equalsIgnoreCase("CE")) {
				isModuleActive = true;
			}
			else if (sModule.equalsIgnoreCase("WI")) {
				isModuleActive = true;
			}
			else if (sModule.equalsIgnoreCase("MAT")) {
				isModuleActive = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Unrecognised names fall through as false; a null name throws inside the try and also
		// yields false.
		return isModuleActive;
	}
}
