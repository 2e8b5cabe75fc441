/*
 * Fixed intervals between update checks, stored in milliseconds: HOUR is 1000*60*60 = 3,600,000
 * and HOUR_24 is 86,400,000, which still fits an int.
 */
package com.xl.xlota.task;

/**
 *说明：检测间隔时间
 */
public enum CheckUpdateDelay {

    MINUTE_15(1000 * 60 * 15),
    MINUTE_30(1000 * 60 * 30),
    HOUR(1000 * 60 * 60),
    HOUR_2(2 * 1000 * 60 * 60),
    HOUR_3(3 * 1000 * 60 * 60),
    HOUR_6(6 * 1000 * 60 * 60),
    HOUR_12(12 * 1000 * 60 * 60),
    HOUR_24(24 * 1000 * 60 * 60);

    private long delay;

    CheckUpdateDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }
}
