/*
 * Checks that a query catalogue saved with encrypt() comes back through decrypt() with every key
 * and value intact. The expected values show how the markers in the written text are read back:
 * "*001*" becomes ",", "*002*" becomes "{" and "*003*" becomes "}".
 */
package com.torbevex.nos2.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TorbevexPropertiesFileTest {

    @Test
    public void encryptedQueryCatalogueReadsBack(@TempDir File oDir) throws Exception {
        String sFileName = new File(oDir, "sql.prop").getPath();
        TorbevexPropertiesFile oWritten = new TorbevexPropertiesFile();
        oWritten.put("select_user", "SELECT name*001* role FROM users WHERE id = ?");
        oWritten.put("select_json", "SELECT '*002*\"a\": 1*003*'");
        oWritten.put("empty", "");
        // written as they are, the characters decrypt splits on still read back
        oWritten.put("select_plain", "SELECT name, role FROM users WHERE note = '{a}'");
        oWritten.encrypt(sFileName);
        // ISO-8859-1 turns every byte into a character, so the check never fails on decoding. It
        // proves the queries are not stored as plain text.
        assertFalse(new String(Files.readAllBytes(new File(sFileName).toPath()), "ISO-8859-1").contains("SELECT"));

        TorbevexPropertiesFile oRead = new TorbevexPropertiesFile();
        oRead.decrypt(sFileName);
        // Four entries means none was lost or merged, and the empty value was kept as well.
        assertEquals(4, oRead.size());
        assertEquals("SELECT name, role FROM users WHERE note = '{a}'", oRead.getProperty("select_plain"));
        assertEquals("SELECT name, role FROM users WHERE id = ?", oRead.getProperty("select_user"));
        assertEquals("SELECT '{\"a\": 1}'", oRead.getProperty("select_json"));
        assertEquals("", oRead.getProperty("empty"));
    }
}
