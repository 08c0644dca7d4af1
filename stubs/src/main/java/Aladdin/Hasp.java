/*
 * STAND-IN for the Sentinel HASP licence dongle API (Aladdin.Hasp), outside code that
 * cannot be had here. It holds only the members NOS2 calls and ALWAYS REFUSES: no dongle
 * is ever found, so every login fails and no session information is given.
 */
package Aladdin;

public class Hasp {

	/** Status the dongle API reports when no key is attached ("Sentinel key not found") */
	private static final int HASP_HASP_NOT_FOUND = 7;

	private int m_iLastError;

	public Hasp(long lFeatureId) {
		m_iLastError = HASP_HASP_NOT_FOUND;
	}

	public void login(String sVendorCode) {
		// Always fails; the real login can succeed.
		m_iLastError = HASP_HASP_NOT_FOUND;
	}

	public int getLastError() {
		return m_iLastError;
	}

	public String getSessionInfo(String sFormat) {
		m_iLastError = HASP_HASP_NOT_FOUND;
		return null;
	}

	public void logout() {
		m_iLastError = HASP_HASP_NOT_FOUND;
	}
}
