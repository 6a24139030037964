/*
 * One buffered observation of a tag, kept in the engine's per-tag window. The engine builds one
 * from each read at a known antenna that is not close-range, prunes it by lastSeenTimestamp, and
 * groups it by lastSeenReader plus lastSeenAntenna to compare peak RSSI and summed readCount
 * across antennas. LocationEventEngine never calls the setters.
 */
package com.zebra;

/*
    Only track the data you need to make a location determination
 */
public class TagEvent
{
    /**
     * Read time in milliseconds as passed to tagEvent; compared against each newer read's
     * timestamp when pruning the window.
     */
    private long lastSeenTimestamp;
    private String tagID;
    /**
     * Compared so that values nearer zero rank higher when choosing the strongest antenna.
     */
    private int rssi;
    /**
     * Reads reported for this observation; summed per antenna in the read-count comparison.
     */
    private int readCount;
    private String lastSeenReader;
    private int lastSeenAntenna;

    public TagEvent(long lastSeenTimestamp, String tagID, int rssi, int readCount, String lastSeenReader, int lastSeenAntenna)
    {
        this.lastSeenTimestamp = lastSeenTimestamp;
        this.tagID = tagID;
        this.rssi = rssi;
        this.readCount = readCount;
        this.lastSeenReader = lastSeenReader;
        this.lastSeenAntenna = lastSeenAntenna;
    }

    public long getLastSeenTimestamp() {
        return lastSeenTimestamp;
    }

    public void setLastSeenTimestamp(long lastSeenTimestamp) {
        this.lastSeenTimestamp = lastSeenTimestamp;
    }

    public String getTagID() {
        return tagID;
    }

    public void setTagID(String tagID) {
        this.tagID = tagID;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public String getLastSeenReader() {
        return lastSeenReader;
    }

    public void setLastSeenReader(String lastSeenReader) {
        this.lastSeenReader = lastSeenReader;
    }

    public int getLastSeenAntenna() {
        return lastSeenAntenna;
    }

    public void setLastSeenAntenna(int lastSeenAntenna) {
        this.lastSeenAntenna = lastSeenAntenna;
    }
}
