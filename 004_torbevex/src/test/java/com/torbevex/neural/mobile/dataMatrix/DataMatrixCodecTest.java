/*
 * Round-trips text through DataMatrixEncoder and DataMatrixDecoder. The encoder splits a typed
 * payload tagged with a GUID into block strings. A decoder built from any one block collects the
 * rest through addDataMatrix until isReady, and then getData rebuilds the text. The tests also
 * cover refused blocks (another GUID, a repeated block), an out-of-range block index, plain text
 * with no header, an altered padding field, and every block count from 2 to 7.
 */
package com.torbevex.neural.mobile.dataMatrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class DataMatrixCodecTest
{
	private static Vector encode(String sGuid, byte[] byData) throws Exception
	{
		DataMatrixEncoder oEncoder = new DataMatrixEncoder(sGuid, "TXT", byData);
		// With a block size of 1, the texts used here span several blocks, as the first test
		// asserts.
		oEncoder.setBlockSize(1);
		return oEncoder.getData();
	}

	@Test
	void blocksDecodeBackToTheText() throws Exception
	{
		String sText = "job 4711; lot A-17; 250 pieces; operator Rossi; machine M01; note: àèìòù €";
		Vector vBlocks = encode("ab12", sText.getBytes(StandardCharsets.UTF_8));
		assertTrue(vBlocks.size() > 1);

		// blocks may be read in any order
		DataMatrixDecoder oDecoder = new DataMatrixDecoder((String) vBlocks.lastElement());
		for (int i = 0; i < vBlocks.size() - 1; i++)
		{
			assertTrue(oDecoder.addDataMatrix((String) vBlocks.get(i)));
		}
		assertTrue(oDecoder.isReady());
		assertEquals("TXT", oDecoder.getType());
		assertEquals(sText, oDecoder.getData());

		// a UTF-16 text is told by its byte order mark
		DataMatrixDecoder oUtf16 = new DataMatrixDecoder((String) encode("ab13", "lot B-2".getBytes(StandardCharsets.UTF_16)).get(0));
		// StandardCharsets.UTF_16 writes a byte order mark when encoding, so the decoded text
		// keeps the leading U+FEFF.
		assertEquals("\uFEFFlot B-2", oUtf16.getData());
	}

	@Test
	void refusesBlocksOfAnotherMessageRepeatedOrOutOfRange() throws Exception
	{
		byte[] byData = "job 4711; lot A-17; 250 pieces; operator Rossi; machine M01; shift 2; notes none".getBytes(StandardCharsets.UTF_8);
		Vector vFirst = encode("ab12", byData);
		Vector vOther = encode("cd34", byData);

		DataMatrixDecoder oDecoder = new DataMatrixDecoder((String) vFirst.get(0));
		// This block has the right shape but carries the GUID "cd34", so a decoder for "ab12"
		// refuses it.
		assertFalse(oDecoder.addDataMatrix((String) vOther.get(1)));
		// The block the decoder was built from counts as a repeat and is refused.
		assertFalse(oDecoder.addDataMatrix((String) vFirst.get(0)));
		assertFalse(oDecoder.isReady());
		// Until every block has arrived, getData gives null rather than a partial text.
		assertEquals(null, oDecoder.getData());

		// header 6 + GUID 34, then the block index: 99 of 03
		String sBlock = (String) vFirst.get(0);
		assertThrows(IllegalArgumentException.class, () -> new DataMatrixDecoder(sBlock.substring(0, 40) + "99" + sBlock.substring(42)));
	}

	@Test
	void plainDataIsReadAsItIsAndAPayloadCutShortGivesNoText() throws Exception
	{
		// without the header the data is not protected: one block holding the text itself
		DataMatrixDecoder oPlain = new DataMatrixDecoder("job 4711; lot A-17");
		assertTrue(oPlain.isReady());
		assertEquals("job 4711; lot A-17", oPlain.getData());

		// header 6 + GUID 34 + index 2 + of 2, then the padding after the compressed data: a larger one cuts that data short
		DataMatrixEncoder oEncoder = new DataMatrixEncoder("ab16", "TXT", "job 4711; lot A-17; 250 pieces; operator Rossi; machine M01; shift 2".getBytes(StandardCharsets.UTF_8));
		// A single block holds the whole payload, so one altered field is enough to test the cut.
		oEncoder.setBlockNumber(1);
		String sBlock = (String) oEncoder.getData().get(0);
		DataMatrixDecoder oCut = new DataMatrixDecoder(sBlock.substring(0, 44) + "40" + sBlock.substring(46));
		// The timeout turns a decoder that loops on the bad padding into a failure instead of a
		// hung build.
		assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> oCut.getData()));
	}

	@Test
	void blocksOfAChosenNumberDecodeBackToTheText() throws Exception
	{
		// the encoded text (3 digits a byte) is split in 2 to 7 blocks, most of which do not divide it evenly
		String sText = "job 4711; lot A-17; 250 pieces; operator Rossi; machine M01";
		// Each block count gets a fresh encoder, so one setting does not carry over to the next.
		for (int iBlocks = 2; iBlocks <= 7; iBlocks++)
		{
			DataMatrixEncoder oEncoder = new DataMatrixEncoder("ab15", "TXT", sText.getBytes(StandardCharsets.UTF_8));
			oEncoder.setBlockNumber(iBlocks);
			Vector vBlocks = oEncoder.getData();
			assertEquals(iBlocks, vBlocks.size());

			DataMatrixDecoder oDecoder = new DataMatrixDecoder((String) vBlocks.get(0));
			for (int i = 1; i < vBlocks.size(); i++)
			{
				assertTrue(oDecoder.addDataMatrix((String) vBlocks.get(i)));
			}
			assertEquals(sText, oDecoder.getData(), iBlocks + " blocks");
		}
	}
}
