/*
 * A manual driver for VOraInMemRAC that sets up logging from config/VOracleRACLog.cfg and builds a
 * pool named VPOOL from config/VOracleRAC.cfg. main runs testLoadBalance, which loops forever.
 * Each pass borrows a RAC connection and logs its URL, then borrows a TimesTen connection, times a
 * count query on it and sleeps two seconds. run() instead reads one-character commands from
 * standard input to open or close connections held in slots, and prints pool state after each
 * command. Neither loop has an exit.
 */
package com.jalrolix.oracle;

import com.jalrolix.util.VGenLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class test {

    /**
     * Constructed before any VGenLog.info call in both methods; all later logging uses VGenLog's
     * static methods.
     */
    private VGenLog vlog;

    /**
     * Each pass uses two separate try blocks, so a failure getting the RAC connection does not
     * stop the TimesTen step, and the reverse. Errors are logged and the loop continues.
     */
    private void testLoadBalance() {
        try {
            String[] arr = {"VOracleLib"};
            vlog = new VGenLog(1, arr, "log", "config/VOracleRACLog.cfg");
            VGenLog.info(0, "Start VOracleRAC");
            VOraInMemRAC voracle = new VOraInMemRAC("VPOOL", "config/VOracleRAC.cfg");
            voracle.startPool();
            VGenLog.info(0, "pool is established");

            Connection con;
            Connection ttcon;
            int conCnt = 0;
            while (true) {
                try {
                    conCnt++;
                    VGenLog.info(0, "***********conCnt :" + conCnt);
                    con = voracle.getConnection();

                    VGenLog.info(0, "get connection is success " + con.getMetaData().getURL());
                    con.close();
                } catch (Exception e) {
                    VGenLog.error(e);
                }

                try {
                    ttcon = voracle.getTimeStenCon();
                    VGenLog.info(0, "get timesten connection is success " + ttcon.getMetaData());

                    // The query runs between two printed timestamps, and each timestamp is Date
                    // text in whole seconds, so the console shows roughly how long executeQuery
                    // took.
                    String cmd = "select count(*) from  vcgw3.subscriber_postpaid_bccs";
                    PreparedStatement pstmt = ttcon.prepareStatement(cmd);
                    System.out.println("cmd:"+cmd);
                    System.out.println("time:"+Calendar.getInstance().getTime());
                    ResultSet rs = pstmt.executeQuery();
                    while (rs.next()) {
                        System.out.println(rs.getInt(1));
                    }
                    System.out.println("time:"+Calendar.getInstance().getTime());
                    rs.close();
                    pstmt.close();
                    ttcon.close();

                    // The sleep is reached only when the TimesTen step succeeds; after an
                    // exception there, the next pass starts at once.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    VGenLog.error(e);
                }

            }

        } catch (Exception ex) {
            Logger.getLogger(test.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Starts the pool with startConnectionPool instead of the startPool call used by
     * testLoadBalance.
     */
    private void run() {
        try {
            String[] arr = {"VOracleLib"};
            vlog = new VGenLog(1, arr, "log", "config/VOracleRACLog.cfg");
            VGenLog.info(0, "Start VOracleRAC");

            VOraInMemRAC voracle = new VOraInMemRAC("VPOOL", "config/VOracleRAC.cfg");

            voracle.startConnectionPool();

            System.out.println("qua roi");


            // Twenty slots, but toNum yields only 0 to 9, so only slots 0 to 9 can be reached.
            Connection[] cn = new Connection[20];
            int a = 0;
            while (true) {
                System.out.println("Enter action code: ");
                try {
                    // System.in.read() returns one byte per call. Typing "1" and Enter gives '1'
                    // and then the line-end byte or bytes. Each of those maps to 0 through toNum,
                    // falls to the default case and prints pool info again.
                    a = toNum(System.in.read());
                } catch (Exception e) {
                    System.out.println("e: " + e.getMessage());
                }
                System.out.println("i:" + a);
                System.in.markSupported();
                int b;
                switch (a) {
                    //Create connection
                    case 1:
                        System.out.println("Enter id connection create: ");
                        try {
                            b = toNum(System.in.read());
                            System.out.println("begin get connection " + b);
                            cn[b] = voracle.getConnection();
                            System.out.println("get connection " + b + " is success");
                        } catch (Exception e) {
                            System.out.println("e: " + e.getMessage());
                        }
                        break;

                    //Kill connection
                    case 2:
                        System.out.println("Enter id connection kill: ");
                        try {
                            b = toNum(System.in.read());
                            System.out.println("begin kill connection " + b);
                            // Closing a slot that was never filled throws NullPointerException,
                            // which the catch below prints like any other error.
                            cn[b].close();
                            System.out.println("kill connection " + b + " is success");
                        } catch (Exception e) {
                            System.out.println("e: " + e.getMessage());
                        }
                        break;
                    default:

                        break;
                }
                voracle.showInfo();
                // Reset so that a failed read on the next pass falls to the default case instead
                // of repeating the previous action.
                a = 0;
            }


        } catch (Exception ex) {
            Logger.getLogger(test.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        test ts = new test();
        // Only the load-balance loop runs; the interactive run() is not called from here.
        ts.testLoadBalance();
    }

    /**
     * Maps the characters '0' to '9' to their digit values, for example '7' gives 7. Any other
     * code, including -1 at end of input, gives 0.
     */
    private static int toNum(int code) {
        int res = 0;
        switch (code) {
            case '0':
                res = 0;
                break;

            case '1':
                res = 1;
                break;

            case '2':
                res = 2;
                break;

            case '3':
                res = 3;
                break;

            case '4':
                res = 4;
                break;

            case '5':
                res = 5;
                break;

            case '6':
                res = 6;
                break;

            case '7':
                res = 7;
                break;

            case '8':
                res = 8;
                break;

            case '9':
                res = 9;
                break;
            default:
                break;
        }
        return res;
    }
}
