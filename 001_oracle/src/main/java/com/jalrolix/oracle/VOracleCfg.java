/*
 * Loads database pool settings from a Java properties file into public static fields, which the
 * pool class reads right after. A caller sets cfgFile first and then calls init. init reads each
 * key with the "VOracleRAC." prefix, logs it with the password masked, and reports success as a
 * boolean instead of throwing. All state is static, so every pool in the process shares one set of
 * values, and each later init overwrites them.
 */
package com.jalrolix.oracle;

import com.jalrolix.util.VGenLog;

import java.io.FileInputStream;
import java.util.Properties;

public class VOracleCfg {
    public static String    HOME_DIR    = "";
    /**
     * Must name a readable properties file before init runs. An empty string makes init log an
     * error and return false without touching any other field.
     */
    public static String    cfgFile     = "";
    private static Properties prop      = null;
    
    public static String    url         = "";
    public static String    user        = "";
    public static String    password    = "";
    public static String    onsString   = "";
    public static String    connectionFactory = "oracle.jdbc.pool.OracleDataSource";
    public static int       minPoolSize = 1;
    public static int       maxPoolSize = 15;
    public static int       initialPoolSize =5;
    public static boolean   enableCFC   = true;
    public static boolean   validateConnectionOnBorrow = true;
    public static int       inactiveConnectionTimeout = 20;
    public static int       connectionWaitTimeout = 5;
    
    
    /**
     * Converts backslashes to forward slashes in whatever HOME_DIR holds at construction time;
     * init later assigns HOME_DIR straight from the file without this conversion.
     */
    public VOracleCfg(){
        HOME_DIR = HOME_DIR.replace('\\', '/');
    }

    /**
        Init library, load info from config file 
        @return true if success
    */
    public static boolean init() {
        boolean success = false;
        // Properties and the loaded values are only rebuilt past this check, so a blank path
        // leaves every field as it was.
        if (cfgFile.equals("")) {
            VGenLog.error(0, "Configuration path file is blank!");
        }else{
            try {
                prop        = new Properties();
                VGenLog.info(0, "/********** VOracle Starts loading configuration ************\\");
                VGenLog.info(0, "reading configuration informations from file: " + cfgFile);
                try (FileInputStream gencfgFile = new FileInputStream(cfgFile)) {
                    prop.load(gencfgFile);
                }
                HOME_DIR = prop.getProperty("VOracleRAC.HOME_DIR");
                VGenLog.info(0, "HOME_DIR:" + HOME_DIR);

                url = prop.getProperty("VOracleRAC.url");
                VGenLog.info(0, "url:" + url);
                user = prop.getProperty("VOracleRAC.user");
                VGenLog.info(0, "user:" + user);
                password = prop.getProperty("VOracleRAC.password");
                VGenLog.info(0, "password:******");
                // This is the only key with a fallback: when it is absent, the current value is
                // kept, which starts as the OracleDataSource class name.
                connectionFactory = prop.getProperty("VOracleRAC.connectionFactory", connectionFactory);
                VGenLog.info(0, "connectionFactory:" + connectionFactory);
                // Integer.parseInt on a missing key receives null and throws
                // NumberFormatException. The catch turns that into a false result, but the fields
                // already assigned above keep their new values.
                minPoolSize = Integer.parseInt(prop.getProperty("VOracleRAC.minPoolSize"));
                VGenLog.info(0, "minPoolSize:" + minPoolSize);
                maxPoolSize = Integer.parseInt(prop.getProperty("VOracleRAC.maxPoolSize"));
                VGenLog.info(0, "maxPoolSize:" + maxPoolSize);
                initialPoolSize = Integer.parseInt(prop.getProperty("VOracleRAC.initialPoolSize"));
                VGenLog.info(0, "initialPoolSize:" + initialPoolSize);
                // The file supplies only the node list and the "nodes=" prefix is added here, so a
                // missing key yields "nodes=null".
                onsString = "nodes=" + prop.getProperty("VOracleRAC.onsString");
                VGenLog.info(0, "onsString:" + onsString); 
                // Boolean.parseBoolean returns true only for "true" in any letter case, so a
                // missing or misspelled value gives false, not the field's initial true.
                enableCFC = Boolean.parseBoolean(prop.getProperty("VOracleRAC.enableCFC"));
                VGenLog.info(0, "enableCFC:" + enableCFC);
                validateConnectionOnBorrow = Boolean.parseBoolean(prop.getProperty("VOracleRAC.validateConnectionOnBorrow"));
                VGenLog.info(0, "validateConnectionOnBorrow:" + String.valueOf(validateConnectionOnBorrow));
                inactiveConnectionTimeout = Integer.parseInt(prop.getProperty("VOracleRAC.inactiveConnectionTimeout"));
                VGenLog.info(0, "inactiveConnectionTimeout:" + String.valueOf(inactiveConnectionTimeout));
                connectionWaitTimeout = Integer.parseInt(prop.getProperty("VOracleRAC.connectionWaitTimeout"));
                VGenLog.info(0, "connectionWaitTimeout:" + String.valueOf(connectionWaitTimeout));
                success = true;
            } catch (Exception ex) {
                // Errors reach only the log and standard output; callers learn of a failure solely
                // through the false return.
                success = false;
                System.out.println("e: " + ex.getMessage());
                VGenLog.error(0, "error when loading configuration from file: " + VOracleCfg.cfgFile + " : " + ex.getMessage());
            }
        }
        return success;
    }
}
