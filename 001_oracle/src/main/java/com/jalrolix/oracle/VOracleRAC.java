/*
 * Builds and manages one named Oracle Universal Connection Pool and hands out JDBC connections
 * from it. The two-argument constructor points the shared VOracleCfg at a file and runs initPool.
 * initPool loads that config, copies it onto a PoolDataSourceImpl, registers the data source with
 * the process-wide pool manager under poolName, and starts the pool. The lifecycle methods then
 * address the pool through the manager by that name, while getConnection, showInfo and the getters
 * go straight to the data source. pds and mgr are set only by initPool, so with the no-argument
 * constructor initPool must be called before anything else.
 */
package com.jalrolix.oracle;

import com.jalrolix.util.VGenLog;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.JDBCConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSourceImpl;
import oracle.ucp.jdbc.ValidConnection;

public class VOracleRAC {
  private PoolDataSourceImpl pds;
  private UniversalConnectionPoolManager mgr;
  private List <Connection> conns = new ArrayList <Connection>();
  /**
   * Key under which the manager registers this pool. It stays "VPOOL" when the no-argument
   * constructor is used.
   */
  private String poolName = "VPOOL";
    
  public VOracleRAC(String poolName, String cfgLibFile){
      // The static config path is set before initPool reads it. Because the path is shared, a
      // second instance built with another file changes the settings any later init will load.
      VOracleCfg.cfgFile = cfgLibFile;
      this.poolName = poolName;
      this.initPool();
  }
    
  public VOracleRAC(){
  }

  public void initPool() {
    // A failed config load returns quietly and leaves pds and mgr null. After that, getConnection
    // returns null because the NullPointerException lands in its general catch, while the other
    // methods throw NullPointerException.
    if((VOracleCfg.init())== false)
    {
       VGenLog.error(0, "Loading configuration false!");
       return;
    }
    try {
      // The manager is obtained through a static factory, so pools made by separate instances are
      // registered with it side by side and are told apart only by poolName.
      mgr       = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
      pds = new PoolDataSourceImpl();
      VGenLog.info(0, "getPoolDataSource()");
      pds.setConnectionFactoryClassName(VOracleCfg.connectionFactory);
      VGenLog.info(0, "setConnectionFactoryClassName() is " + VOracleCfg.connectionFactory);
      pds.setURL(VOracleCfg.url);
      VGenLog.info(0, "setURL() is " + VOracleCfg.url);
      pds.setUser(VOracleCfg.user);
      VGenLog.info(0, "setUser() is " + VOracleCfg.user);
      pds.setPassword(VOracleCfg.password);
      VGenLog.info(0, "setPassword() is ******");
      pds.setMinPoolSize(VOracleCfg.minPoolSize);
      VGenLog.info(0, "setMinPoolSize() is " + VOracleCfg.minPoolSize);
      pds.setMaxPoolSize(VOracleCfg.maxPoolSize);
      VGenLog.info(0, "setMaxPoolSize() is " + VOracleCfg.maxPoolSize);
      pds.setInitialPoolSize(VOracleCfg.initialPoolSize);
      VGenLog.info(0, "setInitialPoolSize() is " + VOracleCfg.initialPoolSize);
      pds.setInactiveConnectionTimeout(VOracleCfg.inactiveConnectionTimeout);
      VGenLog.info(0, "setInactiveConnectionTimeout() is " + VOracleCfg.inactiveConnectionTimeout);
      pds.setConnectionWaitTimeout(VOracleCfg.connectionWaitTimeout);
      VGenLog.info(0, "setConnectionWaitTimeout() is " + VOracleCfg.connectionWaitTimeout);
      // The pool name is the key for every later manager call (start, stop, refresh, purge,
      // destroy, get). Creating a second pool with a name in use fails, and the catch below
      // throws it on to the caller.
      pds.setConnectionPoolName(poolName);
      VGenLog.info(0, "setConnectionPoolName() is " + poolName);
      
      // ONS configuration and Fast Connection Failover are set only when enableCFC is true;
      // otherwise both stay at the data source's own defaults.
      if(VOracleCfg.enableCFC==true)
      {
          pds.setONSConfiguration(VOracleCfg.onsString);
          VGenLog.info(0, "setONSConfiguration() is " + VOracleCfg.onsString);
          pds.setFastConnectionFailoverEnabled(VOracleCfg.enableCFC);
          VGenLog.info(0, "setFastConnectionFailoverEnabled() is " + VOracleCfg.enableCFC);
        
      } else{
          VGenLog.info(0, "------- Not set ONS --------");
      }
      
      pds.setValidateConnectionOnBorrow(VOracleCfg.validateConnectionOnBorrow);
      VGenLog.info(0, "setValidateConnectionOnBorrow() is " + VOracleCfg.validateConnectionOnBorrow);
              
      // Registration with the manager comes first because every later manager call, starting with
      // startConnectionPool just below, finds the pool by its name.
      mgr.createConnectionPool(pds);
      VGenLog.info(0, poolName + " is created!");
      startConnectionPool();
      
    }catch(Exception ex){
        // Any failure while configuring or creating the pool is logged and rethrown as
        // IllegalStateException, so the constructor fails. A failure to start is not included,
        // because startConnectionPool logs and swallows its own exception.
        VGenLog.error(0, ex.getMessage());
        throw new IllegalStateException(ex);
    }
  }


    /**
        Start connection pool
    */
    public void startConnectionPool() throws UniversalConnectionPoolException
    {
        // The signature declares UniversalConnectionPoolException, but the catch logs and swallows
        // it, so callers do not receive it from this call. The same pattern holds in stop,
        // refresh, recycle, purge and destroy.
        try
        {
          VGenLog.info(0, "-- Start Universal Connection Pool -- ");
          mgr.startConnectionPool(poolName);
          VGenLog.info(0, "Universal Connection Pool is started");
          VGenLog.info(0, "Available connections count : " + pds.getAvailableConnectionsCount());
        }catch(UniversalConnectionPoolException e)
        {
            VGenLog.error(0, "VOracleRAC - StartConnectionPool() - Exception occurred : " + e.getMessage());
        }
    }

    /**
        Stop connection pool
    */
    public void stopConnectionPool() throws UniversalConnectionPoolException
    {
        try
        {
          VGenLog.info(0, "-- Stop Universal Connection Pool -- ");
          mgr.stopConnectionPool(poolName);
          VGenLog.info(0, "Universal Connection Pool is stopped");
          VGenLog.info(0, "Available connections count : " + pds.getAvailableConnectionsCount());
        } catch (UniversalConnectionPoolException e)
        {
          VGenLog.error(0, "VOracleRAC - StopConnectionPool() - Exception occurred : " + e.getMessage());
        }
    }

    /**
        Refresh connection pool
    */
    public void refreshConnectionPool() throws UniversalConnectionPoolException, SQLException
    {
        try
        {
          VGenLog.info(0, "-- Refresh Universal Connection Pool -- ");
          mgr.refreshConnectionPool(poolName);
          VGenLog.info(0, "Universal Connection Pool is refreshed");
          VGenLog.info(0, "Available connections in the pool after refresh" + pds.getAvailableConnectionsCount());
          VGenLog.info(0, "Borrowed connections in the pool after refresh" + pds.getBorrowedConnectionsCount());
        } catch (UniversalConnectionPoolException e)
        {
          VGenLog.error(0, "VOracleRAC - RefreshConnectionPool() - Exception occurred : " + e.getMessage());
        }
    }

    /**
        Recycle connection pool
    */
    public void recycleConnectionPool() throws UniversalConnectionPoolException, SQLException
    {
        try
        {
          VGenLog.info(0, "-- Recycle Universal Connection Pool -- ");
          mgr.recycleConnectionPool(poolName);
          VGenLog.info(0, "Universal Connection Pool is recycled");
          VGenLog.info(0, "Available connections in the pool after refresh" + pds.getAvailableConnectionsCount());
          VGenLog.info(0, "Borrowed connections in the pool after refresh" + pds.getBorrowedConnectionsCount());
        } catch (UniversalConnectionPoolException e)
        {
          VGenLog.error(0, "VOracleRAC - RecycleConnectionPool() - Exception occurred : " + e.getMessage());
        }
    }

    /**
        Purge connection pool
    */
    public void purgeConnectionPool() throws UniversalConnectionPoolException, SQLException
    {
        try
        {
          VGenLog.info(0, "-- Purge Universal Connection Pool -- ");
          // The counts are logged after the manager call returns, so they reflect the state the
          // purge left behind. The refresh and recycle methods above do the same.
          mgr.purgeConnectionPool(poolName);
          VGenLog.info(0, "Universal Connection Pool is purged");
          VGenLog.info(0, "Available connections in the pool after refresh" + pds.getAvailableConnectionsCount());
          VGenLog.info(0, "Borrowed connections in the pool after refresh" + pds.getBorrowedConnectionsCount());
        } catch (UniversalConnectionPoolException e)
        {
          VGenLog.error(0, "VOracleRAC - purgeConnectionPool() - Exception occurred : " + e.getMessage());
        }
    }

    /**
       Get pool
       @return pool
    */
    public UniversalConnectionPool getConnectionPool()
    {
        UniversalConnectionPool pool = null;
        try
        {
          VGenLog.info(0, "-- Get the Universal Connection Pool Object -- ");
          // Returns null when the manager throws for this name, so callers must check the result
          // before use.
          pool = mgr.getConnectionPool(poolName);
          VGenLog.info(0, "Universal Connection Pool Object for "+ pool.getName() +" is obtained");
        }catch(UniversalConnectionPoolException e)
        {
            pool = null;
            VGenLog.error(0, "VOracleRAC - getConnectionPool() - Exception occurred : " + e.getMessage());
        }
        return pool;
    }

    /**
        Destroy connection pool
    */
    public void destroyConnectionPool() throws UniversalConnectionPoolException, SQLException
    {
        try{
          VGenLog.info(0, "-- Destroy Universal Connection Pool -- ");
          mgr.destroyConnectionPool(poolName);
          VGenLog.info(0, "Universal Connection Pool " + poolName + " is destroyed");
        }catch(UniversalConnectionPoolException e){
          VGenLog.error(0, "VOracleRAC - destroyConnectionPool() - Exception occurred : " + e.getMessage());
        }
    }

    public Connection getConnection(){
        // The public entry point delegates to the retrying loop below, which can still return null
        // when a non-SQL exception ends it.
        return getNewConnection();
    }
    
    
  private Connection getNewConnection()
  {
    Connection conn = null;
    boolean retry = false;

    // Loops only while a SQLException leaves the connection null or invalid, waiting a second
    // before each retry. Other exceptions end the loop and return whatever conn holds, possibly
    // null. There is no retry limit, so a database that keeps failing blocks the caller forever.
    do { 
      // Reset on each pass so that only the SQLException path can request another attempt.
      retry = false;
      try { 
        VGenLog.info(0, "Begin get new connection ...");
        conn = pds.getConnection();
        VGenLog.info(0, "Obtained a new connection from pool ...");
        VGenLog.info(0, "pds.getStatistics().getTotalConnectionsCount(): " + pds.getStatistics().getTotalConnectionsCount());
        // Every borrowed connection is switched to auto-commit, so statements on it commit at once
        // unless the caller changes the mode. A SQLException here also enters the retry check
        // below, with conn already set.
        conn.setAutoCommit(true);
        VGenLog.info(0, "setAutoCommit");
        retry = false; 
      }                       
      catch (java.sql.SQLException sqlexc) {
        VGenLog.error(0, "SQLException detected ...");
        VGenLog.error(sqlexc.getMessage());
        try {
          // A null conn means the pool itself failed to hand out a connection. A non-null one is
          // retried only if ValidConnection.isValid reports it as unusable. When conn is null, the
          // close call below throws NullPointerException, which the inner catch logs before retry
          // is set.
          if (conn == null || (!((ValidConnection) conn).isValid())) { 
            VGenLog.debug(0, "Connection retry necessary ...");
            try {
              conn.close();
            } catch (Exception closeExc) {
              VGenLog.error(0, "Exception detected when closing connection:");
              VGenLog.error(0, closeExc.getMessage());
            } // end inner try/catch
            retry = true; 
          }                                                  
        } catch (java.sql.SQLException ex) {
          VGenLog.error(0, ex.getMessage());
        } // end inner try/catch
      }
      catch(Exception ex)   {
          VGenLog.error(0, ex.getMessage());
      } // end of try-catch
      if (retry) {
        try {
          // One-second pause between attempts. An interrupt is logged and the next attempt starts
          // at once.
          Thread.sleep(1000);
        } catch (InterruptedException ex) {
          VGenLog.error(0, ex.getMessage());
        }
      }
    } while (retry == true); 
    return conn;
  } // end of getNewConnection()


    public void showInfo()
    {
        // Logs eight pool statistics, one per line. Nothing is logged when the data source returns
        // no statistics object.
        JDBCConnectionPoolStatistics stats = pds.getStatistics();
        if(stats!=null){
            VGenLog.info(0, this.getStatistic("AbandonedConnectionsCount", stats));
            VGenLog.info(0, this.getStatistic("AverageBorrowedConnectionsCount", stats));
            VGenLog.info(0, this.getStatistic("AverageConnectionWaitTime", stats));
            VGenLog.info(0, this.getStatistic("BorrowedConnectionsCount", stats));
            VGenLog.info(0, this.getStatistic("ConnectionsClosedCount", stats));
            VGenLog.info(0, this.getStatistic("ConnectionsCreatedCount", stats));
            VGenLog.info(0, this.getStatistic("RemainingPoolCapacityCount", stats));
            VGenLog.info(0, this.getStatistic("TotalConnectionsCount", stats));
        }
    }
  
    /**
     * Looks up the getter "get" + statName by reflection, so a misspelled name produces the
     * exception's message instead of a value, not a compile error. The name is left-aligned in 35
     * characters: "BorrowedConnectionsCount" is 24 characters, so 11 spaces come before the value.
     */
    private String getStatistic(String statName, JDBCConnectionPoolStatistics stats)
    {
        String ret = "";
        try{
          Method m   = stats.getClass().getMethod("get" + statName);
          Object value = m.invoke(stats);
          ret = String.format("%-35s%s", statName , value);
        }catch(Exception e){
          ret = e.getMessage();
        }
        return ret;
    }
    
    /**
     * This getter and the ones below read back from the data source, so they show what initPool
     * set there, and each needs the data source that initPool built.
     */
    public String getConnectionFactoryClassName(){
        return pds.getConnectionFactoryClassName();
    }
    
    public String getUrl(){
        return pds.getURL();
    }
    
    public String getUser(){
        return pds.getUser();
    }

    /**
     * Returns the configured password as plain text, whereas the log calls in this class and the
     * config loader print asterisks in its place.
     */
    public String getPassword(){
        return pds.getPassword();
    }
    
    public String getONSConfiguration() throws SQLException{
        return pds.getONSConfiguration();
    }
    
    public int getAbandonedConnectionTimeout(){
        return pds.getAbandonedConnectionTimeout();
    }
    
    public int getAvailableConnectionsCount() throws SQLException{
        return pds.getAvailableConnectionsCount();
    }
    
    public int getBorrowedConnectionsCount() throws SQLException{
        return pds.getBorrowedConnectionsCount();
    }
    
    public int getMaxConnectionReuseCount() throws SQLException{
        return pds.getMaxConnectionReuseCount();
    }

    public boolean getFastConnectionFailoverEnabled(){
        return pds.getFastConnectionFailoverEnabled();
    }
    
    public String getConnectionPoolName(){
        return pds.getConnectionPoolName();
    }
    
    public long getMaxConnectionReuseTime(){
        return pds.getMaxConnectionReuseTime();
    }
    
    public boolean getValidateConnectionOnBorrow(){
        return pds.getValidateConnectionOnBorrow();
    }
    
    public int getTimeToLiveConnectionTimeout(){
        return pds.getTimeToLiveConnectionTimeout();
    }
}
