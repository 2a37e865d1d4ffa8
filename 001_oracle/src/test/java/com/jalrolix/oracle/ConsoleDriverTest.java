/*
 * Runs the console driver as a separate JVM with this test's class path, writes four commands to
 * its standard input in one go, and reads its combined output line by line. The test passes only
 * if some line starts with "e: " and the first eight BorrowedConnectionsCount values logged are 1,
 * 1, 2, 2, 1, 1, 1, 1, in that order.
 */
package com.jalrolix.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Starts the console driver as the README does and types 11, 12, 21 and 25 at it. */
public class ConsoleDriverTest {

    @Test(timeout = 60000)
    public void borrowsAndClosesSlotsAndLogsTheStatisticsAfterEachAction() throws Exception {
        // redirectErrorStream merges stderr into stdout, so lines from the console logging
        // handler, which writes to System.err, come through the same reader.
        Process driver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "com.jalrolix.oracle.test")
                .redirectErrorStream(true).start();
        try {
            driver.getOutputStream().write("11\n12\n21\n25\n".getBytes());
            // The flush is needed so the child receives the commands. The stream is never closed,
            // so the driver's input stays open.
            driver.getOutputStream().flush();
            BufferedReader out = new BufferedReader(new InputStreamReader(driver.getInputStream()));
            List<String> borrowed = new ArrayList<>();
            boolean emptySlot = false;
            String line;
            // The loop stops after eight counts or at end of output. The kept value is the text
            // after the last space, so "...: BorrowedConnectionsCount 2" gives "2".
            while (borrowed.size() < 8 && (line = out.readLine()) != null) {
                emptySlot |= line.startsWith("e: ");
                if (line.contains(": BorrowedConnectionsCount ")) {
                    borrowed.add(line.substring(line.lastIndexOf(' ') + 1));
                }
            }
            assertTrue(emptySlot);
            // Statistics are logged after each action and after each Enter key.
            assertEquals(List.of("1", "1", "2", "2", "1", "1", "1", "1"), borrowed);
        } finally {
            // Kills the driver whether or not it has finished, because its standard input is never
            // closed.
            driver.destroyForcibly();
        }
    }
}
