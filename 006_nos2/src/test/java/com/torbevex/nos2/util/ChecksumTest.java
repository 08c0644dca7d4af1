package com.torbevex.nos2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChecksumTest
{
	/** The CRC a datalink frame carries, byte by byte as JMSFrame computes it (bytes over 0x7F too), and the CHECKFILE CRC of a file. */
	@Test
	void frameAndFileCrc(@TempDir Path oFolder) throws Exception
	{
		// Only the first nine bytes, "123456789", go into the frame CRC. The last three are
		// written to the file below.
		byte[] byData = { '1', '2', '3', '4', '5', '6', '7', '8', '9', (byte) 0x80, (byte) 0xFF, 0x7E };
		int iCrc = 0;
		for (int i = 0; i < 9; i++)
			iCrc = Checksum.compute(byData[i], iCrc);
		// 0xBB3D is the CRC of "123456789" with this polynomial and initial value.
		assertEquals(0xBB3D, iCrc);

		File oFile = oFolder.resolve("firmware.bin").toFile();
		Files.write(oFile.toPath(), new byte[] { (byte) 0x80, (byte) 0xFF, 0x7E });
		// Every byte of the file is 0x80 or above, or 0x7E, which checks the masking in compute.
		assertEquals(0x38C0, Checksum.compute(oFile.getPath()));
	}
}
