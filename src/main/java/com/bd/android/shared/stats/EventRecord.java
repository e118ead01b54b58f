/*
 * Holds one EVENTS row: its data text, formatted timestamp text and integer type code.
 */
package com.bd.android.shared.stats;

public class EventRecord {
    public int type;
    public String data;
    public String timestamp;

    public EventRecord(String data, String timestamp, int type) {
        this.data = data;
        this.timestamp = timestamp;
        this.type = type;
    }
}
