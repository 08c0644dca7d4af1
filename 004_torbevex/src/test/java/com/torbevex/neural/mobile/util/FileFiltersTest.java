/*
 * Checks the two filename filters against a temporary folder of four empty files. FileFilter must
 * match one whole name in any case, and FileFilter1 must match a case-sensitive prefix.
 */
package com.torbevex.neural.mobile.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFiltersTest
{
	/**
	 * JUnit creates a fresh empty folder for each test and deletes it afterwards, so every test
	 * sees the same four files.
	 */
	@TempDir
	Path m_oTmp;

	@BeforeEach
	void createFiles() throws Exception
	{
		// config.prop.bak and Job_2.xml are near misses: the first shows that a match must cover
		// the whole name, the second that the prefix check keeps case.
		for (String sName : new String[] { "Config.prop", "config.prop.bak", "job_1.xml", "Job_2.xml" })
		{
			Files.createFile(m_oTmp.resolve(sName));
		}
	}

	@Test
	void fileFilterTakesTheNamedFileInAnyCase()
	{
		assertArrayEquals(new String[] { "Config.prop" }, new File(m_oTmp.toString()).list(new FileFilter("CONFIG.PROP")));
	}

	@Test
	void fileFilter1TakesTheFilesStartingWithThePrefix()
	{
		assertArrayEquals(new String[] { "job_1.xml" }, new File(m_oTmp.toString()).list(new FileFilter1("job_")));
	}
}
