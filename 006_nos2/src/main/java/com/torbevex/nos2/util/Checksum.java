package com.torbevex.nos2.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Checksum utility: the 16-bit CRC (polynomial 0x8005, reflected, initial value 0) used by the
 * jms datalink frames and by the name server for the files a device checks before download.
 */
public class Checksum {

	/**
	 * Adds one byte to the CRC.
	 * @param byData byte to add
	 * @param iCrc CRC so far (0 to start)
	 * @return int the new CRC, 0..0xFFFF
	 */
	public static int compute(byte byData, int iCrc) {
		// Masking with 0xFF keeps a byte over 0x7F from sign-extending into the high bits.
		iCrc = (iCrc ^ (byData & 0xFF)) & 0xFFFF;
		for (int x = 0; x < 8; x++) {
			// Shifts right one bit per input bit. 0xA001 is 0x8005 with its bits reversed.
			iCrc = ((iCrc & 1) != 0) ? ((iCrc >>> 1) ^ 0xA001) : (iCrc >>> 1);
		}
		return iCrc;
	}

	/**
	 * CRC of a whole file.
	 * @param sFileName String file name
	 * @return int the CRC of the file's bytes
	 * @throws IOException if the file can't be read
	 */
	public static int compute(String sFileName) throws IOException {
		// Starts at 0. An empty file gives CRC 0.
		int iCrc = 0;
		int iData;
		InputStream oInputStream = null;
		try {
			oInputStream = new BufferedInputStream(new FileInputStream(sFileName));
			// read() returns -1 at end of file, otherwise 0..255. The cast back to byte is undone
			// by the mask in compute.
			while ((iData = oInputStream.read()) >= 0) {
				iCrc = compute((byte) iData, iCrc);
			}
		} finally {
			if (oInputStream != null) {
				oInputStream.close();
			}
		}
		return iCrc;
	}
}
