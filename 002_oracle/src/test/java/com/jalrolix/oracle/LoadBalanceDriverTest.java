/*
 * Runs the load-balance driver in a child JVM and reads its merged output until two rounds are
 * seen. A round adds the URL from a "get connection is success" line, and then the line two below
 * a "cmd:" line, which holds a row count. The collected text must be that URL and 3, twice.
 */
package com.jalrolix.oracle;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/** Starts the load-balance driver as the README does and reads two of its rounds. */
public class LoadBalanceDriverTest {

    @Test(timeout = 60000)
    public void eachRoundLogsTheRacUrlAndPrintsTheTimesTenRowCount() throws Exception {
        Process driver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "com.jalrolix.oracle.test")
                .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(driver.getInputStream()));
            StringBuilder rounds = new StringBuilder();
            int counted = 0;
            String line;
            while (counted < 2 && (line = out.readLine()) != null) {
                if (line.contains("get connection is success ")) {
                    // 8 is the length of "success ", so this keeps the rest of the line, for
                    // example "jdbc:h2:mem:vpool".
                    rounds.append(line.substring(line.indexOf("success ") + 8)).append(' ');
                } else if (line.startsWith("cmd:")) {
                    // Skips the line right after "cmd:". The line after that is the one holding
                    // the count.
                    out.readLine();
                    rounds.append(out.readLine()).append(' ');
                    counted++;
                }
            }
            assertEquals("jdbc:h2:mem:vpool 3 jdbc:h2:mem:vpool 3 ", rounds.toString());
        } finally {
            // The driver is killed after two rounds are read, whether or not it would go on
            // running.
            driver.destroyForcibly();
        }
    }
}
