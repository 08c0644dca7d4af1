/*
 * Encodes a text into DataMatrix blocks, prints each block, and feeds them in order to one
 * decoder. The first block creates the decoder and the others are added to it. It then prints the
 * type, whether the decoder is ready, and the decoded text.
 */
package com.torbevex.neural.example;

import java.util.UUID;
import java.util.Vector;

import com.torbevex.neural.mobile.dataMatrix.DataMatrixDecoder;
import com.torbevex.neural.mobile.dataMatrix.DataMatrixEncoder;

/**
 * Example: encodes a text into DataMatrix blocks and decodes the blocks back.
 * Usage: DataMatrixExample [text]
 */
public class DataMatrixExample
{
	public static void main(String[] args) throws Exception
	{
		// Command-line words are joined with single spaces; with no arguments, a built-in sample
		// text is used.
		String sText = (args.length > 0) ? String.join(" ", args) : "NOS2 DataMatrix example: job 4711, lot A-17, 250 pieces";
		// A random UUID without its dashes, 32 hex characters, used as the message GUID.
		String sGuid = UUID.randomUUID().toString().replace("-", "");

		DataMatrixEncoder oEncoder = new DataMatrixEncoder(sGuid, "TXT", sText.getBytes("UTF-8"));
		oEncoder.setBlockSize(1);
		Vector vBlocks = oEncoder.getData();
		oEncoder.close();

		DataMatrixDecoder oDecoder = null;
		for (int i = 0; i < vBlocks.size(); i++)
		{
			String sBlock = (String) vBlocks.get(i);
			System.out.println("block " + (i + 1) + "/" + vBlocks.size() + ": " + sBlock);
			if (oDecoder == null)
			{
				oDecoder = new DataMatrixDecoder(sBlock);
			}
			else
			{
				oDecoder.addDataMatrix(sBlock);
			}
		}
		System.out.println("type: " + oDecoder.getType() + ", ready: " + oDecoder.isReady());
		System.out.println("decoded: " + oDecoder.getData());
		oDecoder.close();
	}
}
