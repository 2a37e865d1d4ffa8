package com.jalrolix.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class VOracleCfgTest {

    @Test
    public void initLoadsTheFileAndRefusesABlankPathOrABadNumber() throws Exception {
        VOracleCfg.cfgFile = "config/VOracleRAC.cfg";
        assertTrue(VOracleCfg.init());
        assertEquals("org.h2.Driver", VOracleCfg.connectionFactory);
        assertEquals("vpool", VOracleCfg.password);
        assertEquals(2, VOracleCfg.initialPoolSize);
        assertFalse(VOracleCfg.enableCFC);

        VOracleCfg.cfgFile = "";
        assertFalse(VOracleCfg.init());

        File bad = File.createTempFile("VOracleRAC", ".cfg");
        bad.deleteOnExit();
        Files.writeString(bad.toPath(), Files.readString(new File("config/VOracleRAC.cfg").toPath())
                .replace("VOracleRAC.maxPoolSize=15", "VOracleRAC.maxPoolSize=fifteen"));
        VOracleCfg.cfgFile = bad.getPath();
        assertFalse(VOracleCfg.init());
    }
}
