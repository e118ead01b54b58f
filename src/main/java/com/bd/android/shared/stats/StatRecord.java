package com.bd.android.shared.stats;

/**
 * One row of the STATS table: TYPE, TIME (epoch millis) and DATA.
 */
public class StatRecord {
    public int type;
    public long timestamp;
    public String data;
}
