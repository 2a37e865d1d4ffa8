/*
 * Runnable task that asks its VOraInMemRAC to recycle the UCP pool each time it runs, logging any
 * exception instead of letting it escape the thread.
 */
package com.jalrolix.oracle;

import com.jalrolix.util.VGenLog;

public class RACManager implements Runnable {

    private VOraInMemRAC vRac;
    private int lastTime;
    private int intervalTime;

    public RACManager(VOraInMemRAC vRac) {
        this.vRac = vRac;
        this.intervalTime = VOracleCfg.timeRefreshPool;
    }

    @Override
    public void run() {
        try {
            vRac.recycleConnectionPool();
        } catch (Exception ex) {
            ex.printStackTrace();
            VGenLog.info(0, ex.getMessage());
        }
    }
}
