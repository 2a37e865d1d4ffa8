/*
 * Holds the Oracle and TimesTen connection settings as static fields that other code reads after
 * init() has filled them from a properties file. Callers set cfgFile first. init() then loads that
 * file, reads each VOracleRAC.* key in a fixed order and logs every value except the secret ones,
 * which it masks. The three hex-encoded secrets go through a single VSecurity object that has been
 * given share_key. init() never throws; it reports the outcome as a boolean.
 */
package com.jalrolix.oracle;

import com.jalrolix.util.VGenLog;
import com.jalrolix.util.VSecurity;

import java.io.FileInputStream;
import java.util.Properties;

public class VOracleCfg {

    /**
     * The constructor rewrites backslashes in whatever HOME_DIR holds at that moment, so "C:\app"
     * becomes "C:/app". init() stores the raw property value, so the conversion applies only if an
     * instance is created after init().
     */
    public static String HOME_DIR = "";
    /**
     * Must hold a non-empty path before init(); an empty string makes init() log an error and
     * return false without touching any field.
     */
    public static String cfgFile = "";
    /**
     * Replaced with a fresh Properties on each init() call, so keys from an earlier file do not
     * carry over.
     */
    private static Properties prop = null;

    public VOracleCfg() {
        HOME_DIR = HOME_DIR.replace('\\', '/');
    }

    // Cau hinh ket noi den DataBase Server
    public static String url = "";
    public static String user = "";
    public static String share_key = "";
    public static String password = "";

    public static String onsString = "";
    /**
     * connectionFactory is the only key read with a fallback, so a missing key keeps this default.
     */
    public static String connectionFactory = "oracle.jdbc.pool.OracleDataSource";
    public static int minPoolSize = 1;
    public static int maxPoolSize = 15;
    public static int initialPoolSize = 5;
    public static int racAutoSizeBatch = 30;
    public static boolean racAutoCommit = false;
    /**
     * Booleans are read with Boolean.parseBoolean, which gives false for a missing key or any text
     * other than "true" in any letter case. A file lacking VOracleRAC.enableCFC or
     * VOracleRAC.validateConnectionOnBorrow therefore turns these true defaults off.
     */
    public static boolean enableCFC = true;
    public static boolean validateConnectionOnBorrow = true;
    public static int loginTimeout = 10;
    public static int connectionTimeout = 10;
    public static int connectionReadTimeout = 10;
    public static int inactiveConnectionTimeout = 20;
    public static int connectionWaitTimeout = 5;
    public static int timeRefreshPool = 0;
    public static int racRetryInterval = 30;

    //timesten config
    public static int ttUsed = 0;
    public static boolean ttAutoCommit = false;
    public static int ttAutoSizeBatch = 30;
    public static int ttRetryInterval = 30;

    public static String tturl = "";
    public static String ttuser = "";
    public static String ttpwd = "";
    public static String ttOrapwd = "";
    
    /**
     * Returns true only when every step through ttRetryInterval completes. Any exception is logged
     * and gives false, for example a missing file, a missing numeric key (Integer.parseInt(null)
     * throws NumberFormatException) or a failing VSecurity call. Fields assigned before the
     * failing step keep their new values, and later fields keep their previous ones.
     */
    public static boolean init() {

        boolean success = false;

        if (cfgFile.equals("")) {
            VGenLog.error("Configuration path file is blank!");
            return success;
        }

        try {
            // One instance serves all three secret conversions below.
            VSecurity sec = new VSecurity();
            prop = new Properties();
            VGenLog.info("/********** VOracle Starts loading configuration ************\\");
            //Load VOracle Call Configuration
            VGenLog.info("reading configuration informations from file: " + cfgFile);
            // try-with-resources closes the stream even when load throws.
            try (FileInputStream gencfgFile = new FileInputStream(cfgFile)) {
                prop.load(gencfgFile);
            }
            //Read HOME DIR
            HOME_DIR = prop.getProperty("VOracleRAC.HOME_DIR");
            VGenLog.info("HOME_DIR:" + HOME_DIR);

            url = prop.getProperty("VOracleRAC.url");
            VGenLog.info("url:" + url);

            user = prop.getProperty("VOracleRAC.user");
            VGenLog.info("user:" + user);

            connectionFactory = prop.getProperty("VOracleRAC.connectionFactory", connectionFactory);
            VGenLog.info("connectionFactory:" + connectionFactory);

            share_key = prop.getProperty("VOracleRAC.share_key");
            // setShareKey runs before any decryptPass2 call, so the key is already on sec when the
            // password and both TimesTen secrets are converted.
            sec.setShareKey(share_key);
            VGenLog.info("share_key:******");

            password = prop.getProperty("VOracleRAC.password");
            VGenLog.info("password:******");
            // The property holds hex text. hexStringToByteArray turns it into bytes, and
            // decryptPass2 turns those into the value kept in password. The log line above prints
            // only asterisks, so this text never reaches the log.
            password = sec.decryptPass2(sec.hexStringToByteArray(password));

            minPoolSize = Integer.parseInt(prop.getProperty("VOracleRAC.minPoolSize"));
            VGenLog.info("minPoolSize:" + minPoolSize);

            maxPoolSize = Integer.parseInt(prop.getProperty("VOracleRAC.maxPoolSize"));
            VGenLog.info("maxPoolSize:" + maxPoolSize);

            initialPoolSize = Integer.parseInt(prop.getProperty("VOracleRAC.initialPoolSize"));
            VGenLog.info("initialPoolSize:" + initialPoolSize);

            // The raw value gets a "nodes=" prefix, so host1:6200,host2:6200 becomes
            // nodes=host1:6200,host2:6200.
            onsString = "nodes=" + prop.getProperty("VOracleRAC.onsString");
            VGenLog.info("onsString:" + onsString);

            enableCFC = Boolean.parseBoolean(prop.getProperty("VOracleRAC.enableCFC"));

            racAutoSizeBatch = Integer.parseInt(prop.getProperty("VOracleRAC.racAutoSizeBatch"));
            ttAutoSizeBatch = Integer.parseInt(prop.getProperty("VOracleRAC.ttAutoSizeBatch"));

            racAutoCommit = Boolean.parseBoolean(prop.getProperty("VOracleRAC.racAutoCommit"));
            ttAutoCommit = Boolean.parseBoolean(prop.getProperty("VOracleRAC.ttAutoCommit"));

            VGenLog.info("enableCFC:" + enableCFC);
            VGenLog.info("racAutoSizeBatch:" + racAutoSizeBatch);
            VGenLog.info("ttAutoSizeBatch:" + ttAutoSizeBatch);
            VGenLog.info("racAutoCommit:" + racAutoCommit);
            VGenLog.info("ttAutoCommit:" + ttAutoCommit);

            validateConnectionOnBorrow = Boolean.parseBoolean(prop.getProperty("VOracleRAC.validateConnectionOnBorrow"));
            VGenLog.info("validateConnectionOnBorrow:" + String.valueOf(validateConnectionOnBorrow));

            loginTimeout = Integer.parseInt(prop.getProperty("VOracleRAC.loginTimeout"));
            VGenLog.info("loginTimeout:" + loginTimeout);

            connectionTimeout = Integer.parseInt(prop.getProperty("VOracleRAC.connectionTimeout"));
            VGenLog.info("connectionTimeout:" + connectionTimeout);

            connectionReadTimeout = Integer.parseInt(prop.getProperty("VOracleRAC.connectionReadTimeout"));
            VGenLog.info("connectionReadTimeout:" + connectionReadTimeout);

            inactiveConnectionTimeout = Integer.parseInt(prop.getProperty("VOracleRAC.inactiveConnectionTimeout"));
            VGenLog.info("inactiveConnectionTimeout:" + String.valueOf(inactiveConnectionTimeout));

            connectionWaitTimeout = Integer.parseInt(prop.getProperty("VOracleRAC.connectionWaitTimeout"));
            VGenLog.info("connectionWaitTimeout:" + String.valueOf(connectionWaitTimeout));

            timeRefreshPool = Integer.parseInt(prop.getProperty("VOracleRAC.timeRefreshPool"));
            VGenLog.info("timeRefreshPool:" + String.valueOf(timeRefreshPool));

            racRetryInterval = Integer.parseInt(prop.getProperty("VOracleRAC.racRetryInterval"));
            VGenLog.info("racRetryInterval:" + racRetryInterval);

            // Load timesten
            VGenLog.info("---------------loading timesten configurations........ ");
            // The TimesTen keys below are read whatever ttUsed holds, so all of them must be
            // present for init() to succeed.
            ttUsed = Integer.parseInt(prop.getProperty("VOracleRAC.ttUsed"));
            VGenLog.info("ttUsed:" + ttUsed);
            tturl = prop.getProperty("VOracleRAC.tturl");

            VGenLog.info("tturl:" + tturl);

            ttuser = prop.getProperty("VOracleRAC.ttuser");
            VGenLog.info("ttuser:" + ttuser);

            ttpwd = prop.getProperty("VOracleRAC.ttpwd");
            VGenLog.info("ttpwd:******");
            // Same hex-to-bytes then decryptPass2 path as password; ttOrapwd below follows it too.
            ttpwd = sec.decryptPass2(sec.hexStringToByteArray(ttpwd));

            ttOrapwd = prop.getProperty("VOracleRAC.ttOrapwd");
            VGenLog.info("ttOrapwd:******");
            ttOrapwd = sec.decryptPass2(sec.hexStringToByteArray(ttOrapwd));

            ttRetryInterval = Integer.parseInt(prop.getProperty("VOracleRAC.ttRetryInterval"));
            VGenLog.info("ttRetryInterval:" + ttRetryInterval);

            // Set only after the last key has been read, so any earlier exception leaves it false.
            success = true;

        } catch (Exception ex) {
            success = false;
            VGenLog.error("error when loading configuration from file: " + cfgFile + " : " + ex.getMessage());
            VGenLog.error(ex);
        }

        return success;

    }
}
