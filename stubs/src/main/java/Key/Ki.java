/*
 * STAND-IN for the licence key manager (Key.Ki), outside code that cannot be had here.
 * It holds only the members NOS2 calls (KeyUpdateManager, WebRequest) and ALWAYS REFUSES:
 * no licence information, no key code, no code accepted, every key update fails.
 * It never fills the check signature, so the callers' own signature check fails as well.
 */
package Key;

public class Ki {

	public Ki() {
	}

	/** Key code update status: greater than 0 done, less than 0 failed, 0 still running */
	public int f(short[] data, short[] sig, short[] check) {
		return -1;
	}

	/** Licence information (serial number, ...): none */
	public String[] b(short[] data, short[] sig, short[] check) {
		return null;
	}

	/** Key code for the licence: none */
	public String d(String sInfo, String sSerialNumber, short[] data, short[] sig, short[] check) {
		return null;
	}

	/** Check of a key code: never valid */
	public boolean e(String sCode, short[] data, short[] sig, short[] check) {
		return false;
	}

	/** Licence information: none */
	public String[] readLicenseInfo(short[] data, short[] sig, short[] check) {
		return null;
	}
}
