/*
 * Interactive console driver for the pool. It sets up logging, builds a pool from
 * config/VOracleRAC.cfg, and then loops forever reading single-character commands. Code 1 borrows
 * a connection into a numbered slot, code 2 closes the connection in a slot, and the pool
 * statistics are logged after every command.
 */
package com.jalrolix.oracle;

import com.jalrolix.util.VGenLog;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class test {
    private VGenLog vlog;

    private void run(){
        try {

            //init log lib
            String[] arr = {"VOracleLib"};
            vlog = new VGenLog(1, arr, "/log", "config/VOracleRACLog.cfg");


            VGenLog.info(0, "Start VOracleRAC");
            //init RAC
            VOracleRAC voracle = new VOracleRAC("VPOOL", "config/VOracleRAC.cfg");
            // There are twenty slots, but ids come from a single digit, so only slots 0 to 9 can
            // be reached.
            Connection[] cn = new Connection[20];
            int a = 0;
            while(true)
            {
                
                System.out.println("Enter action code: ");
                try{
                    // System.in.read returns one byte, so each character typed, including the line
                    // end that follows, is read separately. toNum maps anything other than a digit
                    // to 0, which matches no case.
                    a = toNum(System.in.read());
                }catch(Exception e){
                    System.out.println("e: " + e.getMessage());
                }
                
                System.out.println("i:" + a);
                System.in.markSupported();
                switch(a){
                    case 1:
                        System.out.println("Enter id connection create: ");
                        try{
                            // The id is simply the next byte on the stream. When the command digit
                            // was followed by Enter, that byte is the line end, so the id becomes
                            // 0.
                            int b = toNum(System.in.read());
                            System.out.println("begin get connection " + b);
                            cn[b] = voracle.getConnection();
                            System.out.println("get connection " + b + " is success");
                        }catch(Exception e){
                            System.out.println("e: " + e.getMessage());
                        }
                        break;
                    case 2:
                        System.out.println("Enter id connection kill: ");
                        try{
                            int b = toNum(System.in.read());
                            System.out.println("begin kill connection " + b);
                            // Closing an empty slot throws NullPointerException, which is printed
                            // like any other error.
                            cn[b].close();
                            System.out.println("kill connection " + b + " is success");
                        }catch(Exception e){
                            System.out.println("e: " + e.getMessage());
                        }    
                }
                
                voracle.showInfo();
                // Reset so that a failed read on the next pass does not repeat the previous
                // command.
                a = 0;
            } 

        } catch (Exception ex) {
            // Reached only when setup fails, for example when the pool constructor throws
            // IllegalStateException; the command loop itself has no exit.
            Logger.getLogger(test.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public static void main(String[] args){
        test ts = new test();
        ts.run();
    }

    /**
     * Maps an ASCII digit character to its value; any other code, including -1 at end of input,
     * yields 0.
     */
    private static int toNum(int code){
        int res = 0;
        switch(code){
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
        }
        return res;
    }
}
