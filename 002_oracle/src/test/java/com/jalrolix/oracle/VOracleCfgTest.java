/*
 * Checks that VOracleCfg.init decrypts password, ttpwd and ttOrapwd from the config's hex cipher
 * text using the share key. It also checks that init returns false for a missing setting, a
 * missing key line, text that is not hex, or altered cipher text. configWith copies the shipped
 * config with one line swapped, and VOraInMemRACTest uses it too.
 */
package com.jalrolix.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class VOracleCfgTest {

    /** A copy of the shipped config with one line replaced; its hex passwords were made with openssl. */
    static String configWith(String line, String replacement) throws Exception {
        File cfg = File.createTempFile("VOracleRAC", ".cfg");
        cfg.deleteOnExit();
        String shipped = Files.readString(new File("config/VOracleRAC.cfg").toPath());
        assertTrue(shipped.contains(line));
        Files.writeString(cfg.toPath(), shipped.replace(line, replacement));
        return cfg.getPath();
    }

    @Test
    public void initDecryptsThePasswordsAndRefusesAMissingKeyOrBadCipherText() throws Exception {
        VOracleCfg.cfgFile = "config/VOracleRAC.cfg";
        assertTrue(VOracleCfg.init());
        assertEquals("vpool", VOracleCfg.password);
        assertEquals("ttpass", VOracleCfg.ttpwd);
        assertEquals("ttorapass", VOracleCfg.ttOrapwd);
        assertEquals("org.h2.Driver", VOracleCfg.connectionFactory);

        // Replacing the line with an empty string deletes the ttRetryInterval setting, and a
        // missing setting must make init fail.
        VOracleCfg.cfgFile = configWith("VOracleRAC.ttRetryInterval=2", "");
        assertFalse(VOracleCfg.init());
        // Renaming the key line leaves the config with no share_key entry, so init must fail.
        VOracleCfg.cfgFile = configWith("VOracleRAC.share_key=", "VOracleRAC.other_key=");
        assertFalse(VOracleCfg.init());
        // "zz" is not hex, so the parse inside hexStringToByteArray throws and init must return
        // false.
        VOracleCfg.cfgFile = configWith("VOracleRAC.ttpwd=10c2", "VOracleRAC.ttpwd=zz");
        assertFalse(VOracleCfg.init());
        // Changing the first byte of the ttpwd cipher text from 0x10 to 0x11 must also make init
        // return false.
        VOracleCfg.cfgFile = configWith("VOracleRAC.ttpwd=10c2", "VOracleRAC.ttpwd=11c2");
        assertFalse(VOracleCfg.init());
    }
}
