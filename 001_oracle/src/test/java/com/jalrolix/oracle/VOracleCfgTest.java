/*
 * Checks VOracleCfg.init against the shipped config/VOracleRAC.cfg, which is read relative to the
 * working directory, and against copies of it with one line changed. The pool tests in this
 * package reuse configWith to point a pool at such a copy.
 */
package com.jalrolix.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class VOracleCfgTest {

    /** A copy of the shipped config with one line replaced. */
    static String configWith(String line, String replacement) throws Exception {
        // Each call writes to a new temp file that is deleted when the JVM exits, so copies never
        // overwrite each other.
        File cfg = File.createTempFile("VOracleRAC", ".cfg");
        cfg.deleteOnExit();
        String shipped = Files.readString(new File("config/VOracleRAC.cfg").toPath());
        // If the shipped file no longer holds the line, this assertion fails instead of silently
        // producing an unchanged copy.
        assertTrue(shipped.contains(line));
        Files.writeString(cfg.toPath(), shipped.replace(line, replacement));
        return cfg.getPath();
    }

    @Test
    public void initLoadsTheFileAndRefusesABlankPathOrABadNumber() throws Exception {
        VOracleCfg.cfgFile = "config/VOracleRAC.cfg";
        assertTrue(VOracleCfg.init());
        assertEquals("org.h2.Driver", VOracleCfg.connectionFactory);
        assertEquals("vpool", VOracleCfg.password);
        assertEquals(2, VOracleCfg.initialPoolSize);
        assertFalse(VOracleCfg.enableCFC);

        // An empty path must make init return false, not throw.
        VOracleCfg.cfgFile = "";
        assertFalse(VOracleCfg.init());

        // A value for maxPoolSize that is not a number must also make init return false.
        VOracleCfg.cfgFile = configWith("VOracleRAC.maxPoolSize=15", "VOracleRAC.maxPoolSize=fifteen");
        assertFalse(VOracleCfg.init());
    }
}
