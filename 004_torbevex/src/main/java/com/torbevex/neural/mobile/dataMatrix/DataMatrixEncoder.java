package com.torbevex.neural.mobile.dataMatrix;

import com.torbevex.neural.mobile.obfuscator.Obfuscator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Deflater;

public class DataMatrixEncoder {
	private int blockSize;
	private int blockNumber;
	private int padding;
	private int sequence;
	private int dataLength;
	private String prefix;
	private String suffix;
	private String encoded;
	/**
	 * When true, each loop below stops after its first pass.
	 */
	public static boolean loopGuard;

	/**
	 * Returns null for a null or empty array.
	 */
	private String encodeBytes(byte[] data) throws Exception {
		boolean loopConditionCheck = loopGuard;

		try {
			if (data != null) {
				if (data.length > 0) {
					Deflater deflater = new Deflater();
					deflater.setLevel(Deflater.BEST_COMPRESSION);
					deflater.setInput(data);
					deflater.finish();
					ByteArrayOutputStream baos = new ByteArrayOutputStream(
							data.length);

					byte[] tmp = new byte[(1 << 10)];

					// Deflate in 1 KB chunks until the deflater reports it is finished.
					do {
						if (deflater.finished()) {
							try {
								baos.close();
							} catch (IOException ioe) {
							}

							break;
						}

						int count = deflater.deflate(tmp);
						baos.write(tmp, 0, count);

						if (loopConditionCheck) {
							break;
						}
					} while (true);

					byte[] compressed = baos.toByteArray();
					byte[] encd = Obfuscator.streamEncrypt(compressed);

					StringBuffer encoder = new StringBuffer();
					// Extra bytes added by streamEncrypt over the compressed length, never below
					// zero.
					this.padding = (encd.length - compressed.length);

					if (this.padding < 0) {
						this.padding = 0;
					}

					int i = 0;

					// each byte is written as three decimal digits
					do {
						if (i >= encd.length) {
							break;
						}

						// A negative byte is masked to 0..255, so -3 becomes 253 and is written as
						// "253".
						int zsfrmt = encd[i];

						if (zsfrmt < 0) {
							zsfrmt = zsfrmt & 255;
						}

						int zz = zsfrmt / 100;
						int ww = (zsfrmt % 100) / 10;
						int xx = zsfrmt % 10;
						encoder.append((char) (zz + 48));
						encoder.append((char) (ww + 48));
						encoder.append((char) (xx + 48));
						i++;

						if (loopConditionCheck) {
							break;
						}
					} while (true);

					return new String(encoder);
				}
			}

			return null;
		} catch (Exception e) {
			throw e;
		}
	}

	public DataMatrixEncoder(String at, String licterator, byte[] bytes)
			throws Exception {
		try {
			blockSize = 1;
			blockNumber = 0;
			padding = 0;
			sequence = 0;

			// A null array throws here, before any encoding.
			this.dataLength = bytes.length;
			this.prefix = at;
			this.suffix = licterator;

			encoded = encodeBytes(bytes);

			return;
		} catch (Exception e) {
			throw e;
		}
	}

	public void setBlockSize(int size) {
		// Sizes of 5 or more become 7, and size 3 gives blocks of 384 digits; a size below 1
		// switches to a single block.
		if (size >= 5) {
			size = 7;
		}

		blockSize = (size < 1) ? 0 : size;
		blockNumber = (size < 1) ? 1 : 0;
	}

	public void setBlockNumber(int number) {
		// A positive count replaces the size setting; anything else restores one 128-digit block
		// size.
		blockSize = (number > 0) ? 0 : 1;
		blockNumber = (number > 0) ? number : 0;
	}

	public Vector getData() throws Exception {
		boolean loopConditionCheck = loopGuard;
		Vector blocks = null;

		try {
			String blockAux = null;
			int definitivePitch = 0;
			int maximumBlockSize = 0;
			int maxSize = encoded.length();
			int totalBlocks = 0;
			boolean pitchReady = false;
			blocks = new Vector();

			if (blockNumber > 0) {
				totalBlocks = blockNumber;
				// Ceiling division, so 1000 digits in 3 blocks gives 334 digits per block.
				maximumBlockSize = (maxSize + blockNumber - 1) / blockNumber;

				if (!loopConditionCheck) {
					pitchReady = true;
				}
			}

			if (!pitchReady) {
				maximumBlockSize = 128 * blockSize;
				totalBlocks = maxSize / maximumBlockSize;

				if ((maxSize % maximumBlockSize) > 0) {
					totalBlocks++;
				}
			}

			// 100 or more blocks yields null instead of a list.
			if (totalBlocks >= 100) {
				return null;
			}

			int i = 1;

			do {
				if (i > totalBlocks) {
					break;
				}

				sequence = 0;
				definitivePitch = (i - 1) * maximumBlockSize;
				// Offsets are clamped to the string length so substring stays in range.
				int min = (definitivePitch > maxSize) ? maxSize : definitivePitch;
				int max = i * maximumBlockSize;
				max = (max > maxSize) ? maxSize : max;

				blockAux = encoded.substring(min, max);

				StringBuffer sblock = new StringBuffer(blockAux);

				// fill a short block up to the block size with a running digit
				while (sblock.length() < maximumBlockSize) {
					sequence++;
					sblock.append((char) ((sequence % 10) + 48));

					if (loopConditionCheck) {
						return blocks;
					}
				}

				DataMatrix dxm = new DataMatrix(prefix, i, totalBlocks,
						padding, sequence, suffix, sblock.toString());
				String buffer = dxm.getDataMatrix();

				blocks.add(buffer);

				dxm.clear();
				dxm = null;

				i++;
			} while (!loopConditionCheck);

			return blocks;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * After this, getData fails on the cleared encoded string.
	 */
	public void close() throws Exception {
		try {
			encoded = null;
			prefix = null;
			suffix = null;

			return;
		} catch (Exception e) {
			throw e;
		}
	}
}
