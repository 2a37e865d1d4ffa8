/*
 * Stand-in for the TimesTen JDBC data source, whose driver ships only with a TimesTen installation
 * and is not served here. It holds only the members that VOraInMemRAC calls and hands
 * getConnection() on to DriverManager with the configured url, user and password. A real ttjdbc
 * jar takes its place on the class path.
 */
package com.timesten.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class TimesTenDataSource {
    private String url;
    private String user;
    private String password;
    private String oraclePassword;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The Oracle password of a cache grid; DriverManager has no use for it. */
    public void setOraclePassword(String oraclePassword) {
        // Never used in this stub; TimesTen's data source connects with it.
        this.oraclePassword = oraclePassword;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
