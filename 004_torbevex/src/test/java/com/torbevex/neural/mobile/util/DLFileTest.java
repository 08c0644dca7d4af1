/*
 * Tests DLFile's tree operations on a fresh temporary folder. It copies a tree and compares files
 * byte by byte, then moves the tree so the source is gone, then deletes it. A second test checks
 * that an empty subfolder survives both copy and move.
 */
package com.torbevex.neural.mobile.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DLFileTest
{
	/**
	 * JUnit creates a new temporary folder for each test and removes it afterwards, so the two
	 * tests never see each other's files.
	 */
	@TempDir
	Path m_oTmp;

	@Test
	void copiesComparesMovesAndDeletesATree() throws Exception
	{
		Path oSrc = m_oTmp.resolve("src");
		Files.createDirectories(oSrc.resolve("sub"));
		Files.writeString(oSrc.resolve("a.txt"), "hello");
		Files.write(oSrc.resolve("sub/b.bin"), new byte[3000]);
		String sDst = m_oTmp.resolve("dst").toString();

		assertTrue(DLFile.copyFiles(oSrc.toString(), sDst));
		// Only files are counted: the "sub" folder exists in the copy but does not add to the
		// count of 2.
		assertEquals(2, DLFile.countFiles(sDst));
		assertTrue(DLFile.compareFiles(oSrc.resolve("sub/b.bin").toString(), sDst + "/sub/b.bin"));
		// "hello" and "hellp" have the same length, so compareFiles must look at content and not
		// only at size.
		Files.writeString(Path.of(sDst, "a.txt"), "hellp");
		assertFalse(DLFile.compareFiles(oSrc.resolve("a.txt").toString(), sDst + "/a.txt"));

		String sMoved = m_oTmp.resolve("moved").toString();
		assertTrue(DLFile.moveFiles(sDst, sMoved));
		// After the move, the old tree no longer holds the file, and the moved copy still matches
		// the original.
		assertFalse(Files.exists(Path.of(sDst, "sub/b.bin")));
		assertTrue(DLFile.compareFiles(oSrc.resolve("sub/b.bin").toString(), sMoved + "/sub/b.bin"));

		assertTrue(DLFile.deleteFiles(sMoved));
		assertFalse(Files.exists(Path.of(sMoved)));
	}

	@Test
	void copiesAndMovesATreeWithAnEmptyFolder() throws Exception
	{
		Path oSrc = m_oTmp.resolve("src");
		// The folder has no files, so a copy or move that only walks files would not recreate it.
		Files.createDirectories(oSrc.resolve("empty"));
		Files.writeString(oSrc.resolve("a.txt"), "hello");
		String sDst = m_oTmp.resolve("dst").toString();

		assertTrue(DLFile.copyFiles(oSrc.toString(), sDst));
		assertTrue(Files.isDirectory(Path.of(sDst, "empty")));
		assertTrue(Files.exists(Path.of(sDst, "a.txt")));

		String sMoved = m_oTmp.resolve("moved").toString();
		assertTrue(DLFile.moveFiles(sDst, sMoved));
		assertTrue(Files.isDirectory(Path.of(sMoved, "empty")));
		assertTrue(Files.exists(Path.of(sMoved, "a.txt")));
		assertFalse(Files.exists(Path.of(sDst)));
	}
}
