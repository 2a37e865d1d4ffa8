/*
 * Wraps an Oracle UCP PoolDataSourceImpl and its pool manager under one pool name, plus an
 * optional TimesTen data source, configured from static VOracleCfg settings. initPool must run
 * first to load the configuration into pds. startConnectionPool then registers the pool once, sets
 * up TimesTen when ttUsed is 1 and starts the pool, while startPool runs both steps and retries
 * the start until it succeeds. The stop, refresh, recycle, purge, destroy and getConnectionPool
 * calls go through mgr, which only startConnectionPool assigns. getConnection, getConNoRetry and
 * getTimeStenCon each run a probe query and apply the configured auto-commit mode before returning
 * a connection.
 */
package com.jalrolix.oracle;

import com.timesten.jdbc.TimesTenDataSource;
import com.jalrolix.util.VGenLog;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.JDBCConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSourceImpl;
import oracle.ucp.jdbc.ValidConnection;

// Oracle RAC connection pool (UCP) with an optional TimesTen data source.
public class VOraInMemRAC {
    /**
     * Holds every pool setting; both constructors create it, so it is never null, and initPool
     * fills it before the manager creates the pool from it.
     */
    private PoolDataSourceImpl pds;
    /**
     * Pool manager singleton, null until startConnectionPool runs; the lifecycle methods below
     * dereference it without a null check.
     */
    private UniversalConnectionPoolManager mgr;
    /**
     * Stays null unless startConnectionPool ran with ttUsed equal to 1; getTimeStenCon returns
     * null while it is null, and getTTUrl needs it set.
     */
    private TimesTenDataSource ttDataSrc = null;
    /**
     * The no-arg constructor keeps this default; the same name is given to pds in initPool and
     * used by every mgr call that looks the pool up.
     */
    private String poolName = "VPOOL";
    /**
     * Set once TimesTen has been configured, so startPool's retries do not build a second TimesTen
     * data source.
     */
    private boolean timestenInit = false;
    /**
     * Makes the pool be created in the manager once only, so that startPool's retries start the
     * pool that the first try created.
     */
    private boolean poolCreated = false;


    /**
     * The path goes into the static VOracleCfg.cfgFile, which every instance shares, so the last
     * constructed instance's path is the one in place when any instance calls initPool.
     */
    public VOraInMemRAC(String poolName, String cfgLibFile) {
        pds = new PoolDataSourceImpl();
        VOracleCfg.cfgFile = cfgLibFile;
        this.poolName = poolName;
    }

    /**
     * Leaves VOracleCfg.cfgFile as it is and keeps the default pool name.
     */
    public VOraInMemRAC() {
        pds = new PoolDataSourceImpl();
    }

    /**
     * If VOracleCfg.init reports failure, nothing is applied to pds and the method just returns.
     * An exception from any setter is logged and swallowed, so pds can end up partly configured
     * with no signal to the caller.
     */
    public void initPool() {
        if (!VOracleCfg.init()) {
            VGenLog.error("Loading configuration false!");
            return;
        }
        try {
            pds.setLoginTimeout(VOracleCfg.loginTimeout);
            // The configured values are multiplied by 1000 and passed as strings, e.g. a
            // connectionTimeout of 10 becomes "10000"; these Oracle Net properties are read in
            // milliseconds.
            pds.setConnectionProperty("oracle.net.CONNECT_TIMEOUT", Integer.toString(VOracleCfg.connectionTimeout * 1000));
            pds.setConnectionProperty("oracle.net.READ_TIMEOUT", Integer.toString(VOracleCfg.connectionReadTimeout * 1000));

            VGenLog.info("getPoolDataSource()");
            pds.setConnectionFactoryClassName(VOracleCfg.connectionFactory);
            VGenLog.info("setConnectionFactoryClassName() is " + VOracleCfg.connectionFactory);

            pds.setURL(VOracleCfg.url);
            VGenLog.info("setURL() is " + VOracleCfg.url);

            pds.setUser(VOracleCfg.user);
            VGenLog.info("setUser() is " + VOracleCfg.user);

            // Unlike the settings around it, the password is not written to the log.
            pds.setPassword(VOracleCfg.password);

            pds.setMinPoolSize(VOracleCfg.minPoolSize);
            VGenLog.info("setMinPoolSize() is " + VOracleCfg.minPoolSize);

            pds.setMaxPoolSize(VOracleCfg.maxPoolSize);
            VGenLog.info("setMaxPoolSize() is " + VOracleCfg.maxPoolSize);

            pds.setInitialPoolSize(VOracleCfg.initialPoolSize);
            VGenLog.info("setInitialPoolSize() is " + VOracleCfg.initialPoolSize);

            pds.setInactiveConnectionTimeout(VOracleCfg.inactiveConnectionTimeout);
            VGenLog.info("setInactiveConnectionTimeout() is " + VOracleCfg.inactiveConnectionTimeout);

            pds.setConnectionWaitTimeout(VOracleCfg.connectionWaitTimeout);
            VGenLog.info("setConnectionWaitTimeout() is " + VOracleCfg.connectionWaitTimeout);

            pds.setConnectionPoolName(poolName);
            VGenLog.info("setConnectionPoolName() is " + poolName);

            // ONS configuration and Fast Connection Failover are set only when enableCFC is true;
            // the failover flag is passed that same variable, so it is always true inside this
            // branch.
            if (VOracleCfg.enableCFC) {
                pds.setONSConfiguration(VOracleCfg.onsString);
                VGenLog.info("setONSConfiguration() is " + VOracleCfg.onsString);

                pds.setFastConnectionFailoverEnabled(VOracleCfg.enableCFC);
                VGenLog.info("setFastConnectionFailoverEnabled() is " + VOracleCfg.enableCFC);
            } else VGenLog.info("------- Not set ONS --------");
            // Sits outside the enableCFC branch, so validation on borrow is applied in both cases.
            pds.setValidateConnectionOnBorrow(VOracleCfg.validateConnectionOnBorrow);
            VGenLog.info("setValidateConnectionOnBorrow() is " + VOracleCfg.validateConnectionOnBorrow);

        } catch (Exception ex) {
            ex.printStackTrace();
            VGenLog.error(ex.getMessage());
        }
    }

    /**
     * Returns true only when ttUsed is exactly 1; 0, 2 or any other value gives false.
     */
    public boolean isTTEnable() {
        try {
            if (VOracleCfg.ttUsed != 1)
                return false;

        } catch (Exception ex) {
            VGenLog.error(ex);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when every step through mgr.startConnectionPool completed; any exception
     * is logged and turned into false, which is what startPool's retry loop tests.
     */
    public boolean startConnectionPool() {
        boolean success = false;
        VGenLog.info("-- Start Universal Connection Pool -- ");
        try {
            mgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
            // poolCreated stops a retry from registering the same pool a second time with the
            // manager.
            if (!poolCreated)
                mgr.createConnectionPool(pds);
            // Reached only when createConnectionPool returned normally or was skipped, because an
            // exception jumps straight to the catch block.
            poolCreated = true;
            if (mgr != null)
                VGenLog.info(poolName + " is created!");
            //make timesten connection
            if (VOracleCfg.ttUsed == 1 && !timestenInit) {
                VGenLog.info("initializing timesten connection");
                ttDataSrc = new TimesTenDataSource();
                ttDataSrc.setUrl(VOracleCfg.tturl);
                ttDataSrc.setUser(VOracleCfg.ttuser);
                ttDataSrc.setOraclePassword(VOracleCfg.ttOrapwd);
                ttDataSrc.setPassword(VOracleCfg.ttpwd);
                VGenLog.info(" timesten initialized");
                timestenInit = true;
            }
            // Starts the pool by name, so poolName must match the name that initPool gave pds.
            mgr.startConnectionPool(poolName);
            VGenLog.info("Universal Connection Pool is started");
            VGenLog.info("Available connections count : " + pds.getAvailableConnectionsCount());
            success = true;
        } catch (Exception ex) {
            success = false;
            VGenLog.error(ex);
        }
        return success;
    }

    /**
     * initPool runs once, before the loop; only the start step is retried, every 5000 ms, with no
     * limit on attempts. If the sleep is interrupted, the InterruptedException ends the method
     * through the outer catch without a started pool.
     */
    public void startPool() {
        try {
            this.initPool();
            VGenLog.info("-- Start Pool -- ");
            while (!this.startConnectionPool()) {
                VGenLog.error("-- Start Pool failure ");
                VGenLog.info(" retrying the Start Pool process ... ");
                Thread.sleep(5000);
            }
            VGenLog.info("-- Start Pool successful ");
        } catch (Exception e) {
            e.printStackTrace();
            VGenLog.error(e.getMessage());
        }
    }

    /**
     * A UCP exception from the stop is logged and not rethrown, despite the throws clause.
     */
    public void stopConnectionPool() throws UniversalConnectionPoolException {
        try {
            VGenLog.info("-- Stop Universal Connection Pool -- ");
            mgr.stopConnectionPool(poolName);
            VGenLog.info("Universal Connection Pool is stopped");
            VGenLog.info("Available connections count : " + pds.getAvailableConnectionsCount());
        } catch (UniversalConnectionPoolException e) {
            e.printStackTrace();
            VGenLog.error("VOracleRAC - StopConnectionPool() - Exception occurred : " + e.getMessage());
        }
    }

    /**
     * Refresh, recycle and purge look the pool up in mgr by poolName, log a
     * UniversalConnectionPoolException instead of throwing it, then log the available and borrowed
     * counts. UCP's refresh replaces the pool's connections with new ones.
     */
    public void refreshConnectionPool() throws UniversalConnectionPoolException, SQLException {
        try {
            VGenLog.info("-- Refresh Universal Connection Pool -- ");
            mgr.refreshConnectionPool(poolName);
            VGenLog.info("Universal Connection Pool is refreshed");
            VGenLog.info("Available connections in the pool after refresh" + pds.getAvailableConnectionsCount());
            VGenLog.info("Borrowed connections in the pool after refresh" + pds.getBorrowedConnectionsCount());
        } catch (UniversalConnectionPoolException e) {
            VGenLog.error("VOracleRAC - RefreshConnectionPool() - Exception occurred : " + e.getMessage());
        }
    }

    /**
     * RACManager.run calls this on each run; UCP's recycle replaces only connections that are no
     * longer valid, leaving good ones in place.
     */
    public void recycleConnectionPool() throws UniversalConnectionPoolException, SQLException {
        try {
            VGenLog.info("-- Recycle Universal Connection Pool -- ");
            mgr.recycleConnectionPool(poolName);
            VGenLog.info("Universal Connection Pool is recycled");
            VGenLog.info("Available connections in the pool after refresh" + pds.getAvailableConnectionsCount());
            VGenLog.info("Borrowed connections in the pool after refresh" + pds.getBorrowedConnectionsCount());
        } catch (UniversalConnectionPoolException e) {
            VGenLog.error("VOracleRAC - RecycleConnectionPool() - Exception occurred : " + e.getMessage());
        }
    }

    /**
     * UCP's purge removes the pool's connections without creating replacements.
     */
    public void purgeConnectionPool() throws UniversalConnectionPoolException, SQLException {
        try {
            VGenLog.info("-- Purge Universal Connection Pool -- ");
            mgr.purgeConnectionPool(poolName);
            VGenLog.info("Universal Connection Pool is purged");
            VGenLog.info("Available connections in the pool after refresh" + pds.getAvailableConnectionsCount());
            VGenLog.info("Borrowed connections in the pool after refresh" + pds.getBorrowedConnectionsCount());
        } catch (UniversalConnectionPoolException e) {
            VGenLog.error("VOracleRAC - purgeConnectionPool() - Exception occurred : " + e.getMessage());
        }
    }

    /**
     * Returns null instead of throwing when the manager call raises a
     * UniversalConnectionPoolException, so callers must test the result.
     */
    public UniversalConnectionPool getConnectionPool() {
        UniversalConnectionPool pool = null;
        try {
            VGenLog.info("-- Get the Universal Connection Pool Object -- ");
            pool = mgr.getConnectionPool(poolName);
            VGenLog.info("Universal Connection Pool Object for " + pool.getName() + " is obtained");
        } catch (UniversalConnectionPoolException e) {
            pool = null;
            VGenLog.error("VOracleRAC - getConnectionPool() - Exception occurred : " + e.getMessage());
        }

        return pool;
    }

    /**
     * poolCreated stays true after this, so a later startConnectionPool skips createConnectionPool
     * and only tries to start a pool the manager no longer holds.
     */
    public void destroyConnectionPool() throws UniversalConnectionPoolException, SQLException {
        try {
            VGenLog.info("-- Destroy Universal Connection Pool -- ");
            mgr.destroyConnectionPool(poolName);
            VGenLog.info("Universal Connection Pool " + poolName + " is destroyed");

        } catch (UniversalConnectionPoolException e) {
            VGenLog.error("VOracleRAC - destroyConnectionPool() - Exception occurred : " + e.getMessage());
        }
    }

    /**
     * Loops until a connection passes the probe query or a failure is judged not worth retrying. A
     * retry happens only on SQLException when conn is null or UCP's isValid says false; any other
     * exception, or an SQLException on a connection that still reports valid, ends the loop and
     * returns conn as it stands. If pds.getConnection returns null without throwing, the method
     * returns null at once.
     */
    public Connection getConnection() { // získat connection + test (validate) + return
        Connection conn = null;
        boolean retry = false;
        Statement stmt = null;
        ResultSet rset = null;
        do {
            retry = false;
            try {
                VGenLog.info("Begin get new connection ...");
                conn = pds.getConnection();
                if (conn != null) {
                    VGenLog.info("Obtained a new connection from pool ...");
                    // Probe query; on an unusable connection it throws SQLException, sending
                    // control to the retry check below.
                    String sql = "select sysdate from dual";
                    stmt = conn.createStatement();
                    rset = stmt.executeQuery(sql);
                    rset.next();
                    VGenLog.info("  connection info:" + sql + ";Instance name: " + rset.getString(1));
                    VGenLog.info("pds.getStatistics().getTotalConnectionsCount(): " + pds.getStatistics().getTotalConnectionsCount());
                    // Auto-commit is set after the probe, from racAutoCommit, so the caller
                    // receives the configured mode.
                    conn.setAutoCommit(VOracleCfg.racAutoCommit);
                    VGenLog.info("rac setAutoCommit:" + conn.getAutoCommit() +
                            ";DefaultExecuteBatch:" + ((OracleConnection) conn).getDefaultExecuteBatch());
                    retry = false;
                    // Closing and nulling here keeps the cleanup after the retry block from
                    // closing them a second time.
                    rset.close();
                    rset = null;
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException sqlexc) {
                VGenLog.error("SQLException detected ...");
                VGenLog.error(sqlexc.getMessage());
                try {
                    // On the first pass, when pds.getConnection itself throws, conn is null: the
                    // || skips the cast, conn.close() throws a NullPointerException that the inner
                    // catch logs, and retry is still set, so the method waits and tries again.
                    if (conn == null || !((ValidConnection) conn).isValid()) {
                        VGenLog.debug("Connection retry necessary ...");
                        try {
                            conn.close();
                        } catch (Exception closeExc) {
                            VGenLog.error("Exception detected when closing connection:");
                            VGenLog.error(closeExc.getMessage());
                        }
                        retry = true;
                    }
                } catch (SQLException ex) {
                    VGenLog.error(ex.getMessage());
                }
            } catch (Exception ex) {
                VGenLog.error(ex.getMessage());
            }

            if (retry) {
                try {
                    VGenLog.info("Waiting " + VOracleCfg.racRetryInterval + " second for reconnect to the database...");
                    // racRetryInterval is in seconds, e.g. 5 waits 5000 ms; an interrupt only
                    // prints a stack trace and the loop still retries.
                    Thread.sleep(VOracleCfg.racRetryInterval * 1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Closes a result set and statement left open when the probe failed partway, before
            // the next try opens new ones.
            try {
                if (rset != null)
                    rset.close();
            } catch (SQLException ex) {
                VGenLog.error(ex);
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException ex) {
                VGenLog.error(ex);
            }
        } while (retry);
        return conn;
    }

    /**
     * Same probe and auto-commit steps as getConnection, but a single attempt. Success returns at
     * once; every other path, including a null from the pool, waits racRetryInterval seconds once
     * and returns conn, which may be null, a connection closed after failing its check, or one
     * that failed the probe but still reports valid.
     */
    public Connection getConNoRetry() { // získat connection + test (validate) + return
        Connection conn = null;
        Statement stmt = null;
        ResultSet rset = null;

        try {
            VGenLog.info("Begin get new connection ...");
            conn = pds.getConnection();
            if (conn != null) {
                VGenLog.info("Obtained a new connection from pool ...");
                String sql = "select sysdate from dual";
                stmt = conn.createStatement();
                rset = stmt.executeQuery(sql);
                rset.next();
                VGenLog.info("  connection info:" + sql + ";Instance name: " + rset.getString(1));
                VGenLog.info("pds.getStatistics().getTotalConnectionsCount(): " + pds.getStatistics().getTotalConnectionsCount());
                conn.setAutoCommit(VOracleCfg.racAutoCommit);
                VGenLog.info("setAutoCommit:" + conn.getAutoCommit() +
                        ";DefaultExecuteBatch:" + ((OracleConnection) conn).getDefaultExecuteBatch());
                rset.close();
                rset = null;
                stmt.close();
                stmt = null;
                return conn;
            }
        } catch (SQLException sqlexc) {
            VGenLog.error(sqlexc);
            try {
                if (conn == null || !((ValidConnection) conn).isValid()) {
                    VGenLog.debug("Connection retry necessary ...");
                    // With conn null this close throws a NullPointerException, which the catch
                    // below logs.
                    conn.close();

                }
            } catch (Exception ex) {
                VGenLog.error(ex);
            }
        } catch (Exception ex) {
            VGenLog.error(ex);
        }
        // Runs on every path that did not return above, so a failed attempt always costs one retry
        // interval before the caller gets its result.
        try {
            VGenLog.info("Waiting " + VOracleCfg.racRetryInterval + " second for reconnect to the database...");
            Thread.sleep(VOracleCfg.racRetryInterval * 1000);
        } catch (InterruptedException ex) {
            VGenLog.error(ex);
        }

        try {
            if (rset != null)
                rset.close();
        } catch (SQLException ex) {
            VGenLog.error(ex);
        }
        try {
            if (stmt != null)
                stmt.close();
        } catch (SQLException ex) {
            VGenLog.error(ex);
        }

        return conn;
    }

    /**
     * Returns null at once, without waiting, when TimesTen was never configured or ttUsed is 0.
     * Otherwise it follows getConNoRetry's pattern with a lighter probe, ttAutoCommit, and a
     * ttRetryInterval wait on failure.
     */
    public Connection getTimeStenCon() {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rset = null;
        try {
            if (ttDataSrc == null || VOracleCfg.ttUsed == 0)
                return null;
            VGenLog.info("Begin get new timesten connection ...");
            conn = ttDataSrc.getConnection();
            if (conn != null) {
                VGenLog.info("Obtained a new timesten connection ...");
                String sql = "select 1 from dual";
                stmt = conn.createStatement();
                rset = stmt.executeQuery(sql);
                rset.next();
                conn.setAutoCommit(VOracleCfg.ttAutoCommit);
                VGenLog.info("tt setAutoCommit:" + conn.getAutoCommit());
                rset.close();
                rset = null;
                stmt.close();
                stmt = null;
                return conn;
            }
        } catch (SQLException sqlexc) {
            VGenLog.error(sqlexc);
            try {
                // TimesTen connections do not come from the UCP pool, so they are checked with
                // the plain JDBC isValid.
                if (conn == null || !conn.isValid(0)) {
                    VGenLog.debug("Connection retry necessary ...");
                    conn.close();

                }
            } catch (Exception ex) {
                VGenLog.error(ex);
            }
        } catch (Exception ex) {
            VGenLog.error(ex);
        }
        try {
            VGenLog.info("Waiting " + VOracleCfg.ttRetryInterval + " second for reconnect to the timesten...");
            // ttRetryInterval is in seconds and multiplied by 1000 for the sleep, e.g. 3 gives
            // 3000 ms.
            Thread.sleep(VOracleCfg.ttRetryInterval * 1000);
        } catch (InterruptedException ex) {
            VGenLog.error(ex);
        }

        try {
            if (rset != null)
                rset.close();
        } catch (SQLException ex) {
            VGenLog.error(ex);
        }
        try {
            if (stmt != null)
                stmt.close();
        } catch (SQLException ex) {
            VGenLog.error(ex);
        }
        return conn;
    }

    /**
     * Logs nothing when pds returns no statistics object; each listed name must match a getter on
     * the statistics class, since getStatistic finds it by name.
     */
    public void showInfo() {
        JDBCConnectionPoolStatistics stats = pds.getStatistics();
        if (stats != null) {
            VGenLog.info(getStatistic("AbandonedConnectionsCount", stats));
            VGenLog.info(getStatistic("AverageBorrowedConnectionsCount", stats));
            VGenLog.info(getStatistic("AverageConnectionWaitTime", stats));
            VGenLog.info(getStatistic("BorrowedConnectionsCount", stats));
            VGenLog.info(getStatistic("ConnectionsClosedCount", stats));
            VGenLog.info(getStatistic("ConnectionsCreatedCount", stats));
            VGenLog.info(getStatistic("RemainingPoolCapacityCount", stats));
            VGenLog.info(getStatistic("TotalConnectionsCount", stats));
        }
    }

    /**
     * Builds the getter name from statName, e.g. "TotalConnectionsCount" becomes
     * getTotalConnectionsCount, calls it by reflection, and pads the name to 35 characters before
     * the value. Any failure, such as a missing method, returns the exception's message instead of
     * throwing.
     */
    private String getStatistic(String statName, JDBCConnectionPoolStatistics stats) {
        String ret = "";
        try {
            Method m = stats.getClass().getMethod("get" + statName);
            Object value = m.invoke(stats);
            ret = String.format("%-35s%s", statName, value);
        } catch (Exception e) {
            ret = e.getMessage();
        }
        return ret;
    }

    public String getConnectionFactoryClassName() {
        return pds.getConnectionFactoryClassName();
    }

    public String getUrl() {
        return pds.getURL();
    }

    /**
     * ttDataSrc is null until startConnectionPool has configured TimesTen, so calling this earlier
     * throws NullPointerException.
     */
    public String getTTUrl() {
        return ttDataSrc.getUrl();
    }

    public String getUser() {
        return pds.getUser();
    }

    public String getPassword() {
        return pds.getPassword();
    }

    public String getONSConfiguration() throws SQLException {
        return pds.getONSConfiguration();
    }

    /**
     * initPool never sets this value, nor the reuse count, reuse time or time-to-live timeout
     * below, so these getters report whatever pds holds without those settings.
     */
    public int getAbandonedConnectionTimeout() {
        return pds.getAbandonedConnectionTimeout();
    }

    public int getAvailableConnectionsCount() throws SQLException {
        return pds.getAvailableConnectionsCount();
    }


    public int getBorrowedConnectionsCount() throws SQLException {
        return pds.getBorrowedConnectionsCount();
    }

    public int getMaxConnectionReuseCount() throws SQLException {
        return pds.getMaxConnectionReuseCount();
    }

    public boolean getFastConnectionFailoverEnabled() {
        return pds.getFastConnectionFailoverEnabled();
    }

    public String getConnectionPoolName() {
        return pds.getConnectionPoolName();
    }

    public long getMaxConnectionReuseTime() {
        return pds.getMaxConnectionReuseTime();
    }

    public boolean getValidateConnectionOnBorrow() {
        return pds.getValidateConnectionOnBorrow();
    }

    public int getTimeToLiveConnectionTimeout() {
        return pds.getTimeToLiveConnectionTimeout();
    }
}
