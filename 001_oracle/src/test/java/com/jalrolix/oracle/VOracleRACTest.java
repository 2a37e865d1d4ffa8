/*
 * Drives VOracleRAC pools against the H2 database named in the config. The constructor builds and
 * starts a pool under the given name, and each test ends with destroyConnectionPool so the name is
 * freed. The tests read static VOracleCfg fields, such as the url, that the constructor has
 * loaded. One test points the pool at a database file that does not exist yet, to show that
 * getConnection waits between retries instead of spinning.
 */
package com.jalrolix.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalrolix.util.VGenLog;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.ucp.UniversalConnectionPoolStatistics;
import org.junit.Test;

public class VOracleRACTest {

    @Test
    public void getConnectionBorrowsAWorkingConnectionThatCloseReturns() throws Exception {
        VOracleRAC rac = new VOracleRAC("BORROW", "config/VOracleRAC.cfg");
        Connection conn = rac.getConnection();
        ResultSet rs = conn.createStatement().executeQuery("select 1 from dual");
        assertTrue(rs.next());
        assertTrue(conn.getAutoCommit());
        assertEquals(1, rac.getBorrowedConnectionsCount());
        conn.close();
        assertEquals(0, rac.getBorrowedConnectionsCount());
        // A second pool with a name still in use must throw IllegalStateException. The first pool
        // is destroyed only after this check, so the name is still taken here.
        assertThrows(IllegalStateException.class, () -> new VOracleRAC("BORROW", "config/VOracleRAC.cfg"));
        rac.destroyConnectionPool();
    }

    @Test(timeout = 30000)
    public void getConnectionWaitsBetweenRetriesUntilTheDatabaseIsUp() throws Exception {
        File dir = Files.createTempDirectory("rac").toFile();
        // IFEXISTS=TRUE makes H2 refuse every connection until the database file exists. That
        // keeps the borrower failing until the test creates the file with a plain connect.
        String url = "jdbc:h2:" + dir + "/rac;MODE=Oracle";
        VOracleRAC rac = new VOracleRAC("RETRY", VOracleCfgTest.configWith(
                "VOracleRAC.url=jdbc:h2:mem:vpool;MODE=Oracle;DB_CLOSE_DELAY=-1", "VOracleRAC.url=" + url + ";IFEXISTS=TRUE"));
        AtomicInteger attempts = new AtomicInteger();
        // Counts records whose message starts with "Begin get new connection" on the logger that
        // VGenLog uses before any instance replaces it. Each such record marks one connection
        // attempt.
        Handler counter = new Handler() {
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("Begin get new connection")) attempts.incrementAndGet();
            }
            public void flush() {}
            public void close() {}
        };
        Logger.getLogger(VGenLog.class.getName()).addHandler(counter);
        Connection[] borrowed = new Connection[1];
        Thread borrower = new Thread(() -> borrowed[0] = rac.getConnection());
        borrower.start();
        // Leaves the borrower about 1.5 s to fail against the missing database.
        Thread.sleep(1500);
        DriverManager.getConnection(url, "vpool", "vpool").close();
        borrower.join();
        Logger.getLogger(VGenLog.class.getName()).removeHandler(counter);
        // Fewer than five attempts in roughly 1.5 s means getConnection waits between retries.
        assertTrue(attempts.get() < 5);
        assertTrue(borrowed[0].isValid(1));
        borrowed[0].close();
        rac.destroyConnectionPool();
    }

    @Test
    public void poolOperationsActOnTheNamedPool() throws Exception {
        VOracleRAC rac = new VOracleRAC("OPS", "config/VOracleRAC.cfg");
        assertEquals("OPS", rac.getConnectionPool().getName());
        UniversalConnectionPoolStatistics stats = rac.getConnectionPool().getStatistics();

        rac.refreshConnectionPool();
        // The stats object is read again after each operation and reflects new counts. With
        // initialPoolSize 2, refreshing replaces both connections: 2 + 2 = 4.
        assertEquals(4, stats.getConnectionsCreatedCount());

        // Recycling replaces only invalid connections: closing the database invalidates both.
        rac.recycleConnectionPool();
        // Both connections are still valid, so recycling creates none and the count stays at 4.
        assertEquals(4, stats.getConnectionsCreatedCount());
        // H2's "shutdown" closes the in-memory database that DB_CLOSE_DELAY=-1 otherwise keeps
        // open. This invalidates the pool's two connections, and the next recycle replaces them: 4
        // + 2 = 6.
        DriverManager.getConnection(VOracleCfg.url, VOracleCfg.user, VOracleCfg.password).createStatement().execute("shutdown");
        rac.recycleConnectionPool();
        assertEquals(6, stats.getConnectionsCreatedCount());

        rac.purgeConnectionPool();
        assertEquals(0, rac.getAvailableConnectionsCount());

        rac.stopConnectionPool();
        // Stopping leaves the pool registered under its name but in the STOPPED state.
        assertEquals(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED, rac.getConnectionPool().getLifeCycleState());

        rac.destroyConnectionPool();
        // Once the pool is destroyed, getConnectionPool returns null.
        assertNull(rac.getConnectionPool());
    }
}
