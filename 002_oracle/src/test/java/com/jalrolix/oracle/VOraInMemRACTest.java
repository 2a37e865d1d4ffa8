/*
 * Tests VOraInMemRAC, which is constructed first and then started with startPool, or with initPool
 * followed by startConnectionPool. It checks that borrowing validates a connection with "select
 * sysdate from dual", and that the TimesTen connection sees seed rows or is null when ttUsed=0. It
 * also checks that RACManager.run recycles dead connections, and that both starting and borrowing
 * retry until a file-based database appears. Each test uses its own pool name and ends with
 * destroyConnectionPool.
 */
package com.jalrolix.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.ucp.UniversalConnectionPoolStatistics;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import org.junit.Test;

public class VOraInMemRACTest {

    @Test
    public void getConnectionHandsOutAConnectionValidatedBySysdate() throws Exception {
        VOraInMemRAC rac = new VOraInMemRAC("SYSDATE", "config/VOracleRAC.cfg");
        rac.startPool();
        // Opens a separate admin connection straight to the same H2 database, using the static
        // config values that startPool loaded.
        try (Connection admin = DriverManager.getConnection(VOracleCfg.url, VOracleCfg.user, VOracleCfg.password);
             Statement stmt = admin.createStatement()) {
            // H2 records each statement run after this switch. An execution count of 1 for the
            // sysdate query therefore shows that the single borrow below ran the validation query
            // once.
            stmt.execute("set query_statistics true");
            Connection conn = rac.getConnection();
            ResultSet rs = stmt.executeQuery("select execution_count from information_schema.query_statistics"
                    + " where sql_statement = 'select sysdate from dual'");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // Auto-commit on the borrowed connection follows racAutoCommit from the config, not a
            // fixed value.
            assertEquals(VOracleCfg.racAutoCommit, conn.getAutoCommit());
            assertEquals(1, rac.getBorrowedConnectionsCount());
            conn.close();
            stmt.execute("set query_statistics false");
        }
        rac.destroyConnectionPool();
    }

    @Test
    public void getTimeStenConCountsTheSeedRowsAndIsNullWithoutTimesTen() throws Exception {
        VOraInMemRAC rac = new VOraInMemRAC("TIMESTEN", "config/VOracleRAC.cfg");
        rac.startPool();
        assertTrue(rac.isTTEnable());
        // The TimesTen connection goes to the url in the config. The count expects exactly three
        // rows in vcgw3.subscriber_postpaid_bccs.
        try (Connection tt = rac.getTimeStenCon()) {
            ResultSet rs = tt.createStatement().executeQuery("select count(*) from vcgw3.subscriber_postpaid_bccs");
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
        }
        rac.destroyConnectionPool();

        // The same config with ttUsed set to 0 turns TimesTen off, so isTTEnable is false and
        // getTimeStenCon returns null instead of a connection.
        VOraInMemRAC noTimesTen = new VOraInMemRAC("NO_TIMESTEN", VOracleCfgTest.configWith("VOracleRAC.ttUsed=1", "VOracleRAC.ttUsed=0"));
        noTimesTen.startPool();
        assertFalse(noTimesTen.isTTEnable());
        assertNull(noTimesTen.getTimeStenCon());
        noTimesTen.destroyConnectionPool();
    }

    @Test
    public void racManagerRecyclesThePool() throws Exception {
        VOraInMemRAC rac = new VOraInMemRAC("RECYCLE", "config/VOracleRAC.cfg");
        rac.startPool();
        UniversalConnectionPoolStatistics stats = rac.getConnectionPool().getStatistics();
        // After startPool the pool has created initialPoolSize connections, which is 2.
        assertEquals(2, stats.getConnectionsCreatedCount());
        // Recycling replaces only invalid connections: closing the database invalidates both.
        DriverManager.getConnection(VOracleCfg.url, VOracleCfg.user, VOracleCfg.password).createStatement().execute("shutdown");
        // run is called directly on this thread, so the count can be checked at once. Both dead
        // connections are replaced: 2 + 2 = 4.
        new RACManager(rac).run();
        assertEquals(4, stats.getConnectionsCreatedCount());
        rac.destroyConnectionPool();
    }

    @Test(timeout = 30000)
    public void getConnectionRetriesUntilTheDatabaseIsUpAndBorrowsOnce() throws Exception {
        File dir = Files.createTempDirectory("rac").toFile();
        String url = "jdbc:h2:" + dir + "/rac;MODE=Oracle";
        VOraInMemRAC rac = new VOraInMemRAC("REBORROW", VOracleCfgTest.configWith(
                "VOracleRAC.url=jdbc:h2:mem:vpool;MODE=Oracle;DB_CLOSE_DELAY=-1", "VOracleRAC.url=" + url + ";IFEXISTS=TRUE"));
        rac.initPool();
        // The database file does not exist yet, so starting the pool fails and startConnectionPool
        // returns false.
        assertFalse(rac.startConnectionPool());
        Connection[] borrowed = new Connection[1];
        // getConnection has to keep retrying on this thread until the database file is created a
        // second later.
        Thread borrower = new Thread(() -> borrowed[0] = rac.getConnection());
        borrower.start();
        Thread.sleep(1000);
        DriverManager.getConnection(url, "vpool", "vpool").close();
        borrower.join();
        // A count of exactly 1 after several failed attempts shows that the retries left no extra
        // borrowed connection behind.
        assertEquals(1, rac.getBorrowedConnectionsCount());
        borrowed[0].close();
        rac.destroyConnectionPool();
    }

    @Test(timeout = 30000)
    public void startPoolRetriesUntilTheDatabaseIsUp() throws Exception {
        File dir = Files.createTempDirectory("rac").toFile();
        String url = "jdbc:h2:" + dir + "/rac;MODE=Oracle";
        VOraInMemRAC rac = new VOraInMemRAC("RETRY", VOracleCfgTest.configWith(
                "VOracleRAC.url=jdbc:h2:mem:vpool;MODE=Oracle;DB_CLOSE_DELAY=-1", "VOracleRAC.url=" + url + ";IFEXISTS=TRUE"));
        // startPool runs on its own thread while the main thread polls the pool manager. Polling
        // stops once a pool named RETRY exists and reports LIFE_CYCLE_FAILED, which shows at least
        // one start attempt failed against the missing file.
        Thread starter = new Thread(rac::startPool);
        starter.start();
        UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
        UniversalConnectionPool pool = null;
        while (pool == null || pool.getLifeCycleState() != UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_FAILED) {
            Thread.sleep(100);
            try {
                // The manager throws until startPool has registered the pool, so the exception is
                // swallowed and the loop tries again 100 ms later.
                pool = mgr.getConnectionPool("RETRY");
            } catch (UniversalConnectionPoolException notCreatedYet) {
            }
        }
        // Creating the database lets the next start attempt succeed. startPool then returns and
        // the pool ends up RUNNING.
        DriverManager.getConnection(url, "vpool", "vpool").close();
        starter.join();
        assertEquals(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING, pool.getLifeCycleState());
        rac.destroyConnectionPool();
    }
}
