/*
 * Builds a VGenLog for two names inside a temp directory and checks that each name logs to its own
 * file. Levels come from the given properties file: the root INFO level hides First's debug
 * message, while Second.level=FINE lets Second's debug message through. error(Throwable) must
 * write the stack trace as well as the message.
 */
package com.jalrolix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class VGenLogTest {

    @Test
    public void eachNameLogsToItsFileInTheLogDirAtItsConfiguredLevel() throws Exception {
        Path dir = Files.createTempDirectory("vgenlog");
        Path cfg = Files.writeString(dir.resolve("log.cfg"), ".level=INFO\nSecond.level=FINE\n");
        // The log subdirectory does not exist yet, so the constructor must create it.
        new VGenLog(2, new String[] {"First", "Second"}, dir.resolve("log").toString(), cfg.toString());

        VGenLog.info("first info");
        // With no index given, the call goes to the first name, First, whose INFO level drops this
        // FINE message.
        VGenLog.debug("first debug");
        VGenLog.error(new IllegalStateException("first failure"));
        VGenLog.debug(1, "second debug");

        String first = Files.readString(dir.resolve("log/First.log"));
        assertTrue(first.contains("first info"));
        assertFalse(first.contains("first debug"));
        // This text appears only if the stack trace is written, because the exception was created
        // in this test method.
        assertTrue(first.contains("at com.jalrolix.util.VGenLogTest"));
        assertTrue(Files.readString(dir.resolve("log/Second.log")).contains("second debug"));
    }
}
