package com.jalrolix.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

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
        rac.destroyConnectionPool();
    }

    @Test
    public void poolOperationsActOnTheNamedPool() throws Exception {
        VOracleRAC rac = new VOracleRAC("OPS", "config/VOracleRAC.cfg");
        assertEquals("OPS", rac.getConnectionPool().getName());
        UniversalConnectionPoolStatistics stats = rac.getConnectionPool().getStatistics();

        rac.refreshConnectionPool();
        assertEquals(4, stats.getConnectionsCreatedCount());

        // Recycling replaces only invalid connections: closing the database invalidates both.
        rac.recycleConnectionPool();
        assertEquals(4, stats.getConnectionsCreatedCount());
        DriverManager.getConnection(VOracleCfg.url, VOracleCfg.user, VOracleCfg.password).createStatement().execute("shutdown");
        rac.recycleConnectionPool();
        assertEquals(6, stats.getConnectionsCreatedCount());

        rac.purgeConnectionPool();
        assertEquals(0, rac.getAvailableConnectionsCount());

        rac.stopConnectionPool();
        assertEquals(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED, rac.getConnectionPool().getLifeCycleState());

        rac.destroyConnectionPool();
        assertNull(rac.getConnectionPool());
    }
}
