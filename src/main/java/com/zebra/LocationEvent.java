/*
 * Event handed to the listener. The tag, reader antenna, read time and event type are fixed at
 * construction, while the friendly name and dwell time are filled in by the engine before
 * delivery.
 */
package com.zebra;

public class LocationEvent {
    private final String tagId;
    private final long timestamp;
    private final String readerName;
    private final int antennaId;
    private String friendlyName;
    private long dwellTime;
    private final String eventType;

    public LocationEvent(String tagId, long timestamp, String readerName, int antennaId, String eventType) {
        this.tagId = tagId;
        this.timestamp = timestamp;
        this.readerName = readerName;
        this.antennaId = antennaId;
        // The default is the four-letter text "null", not a null reference, so consumers see that
        // text when no name is set.
        this.friendlyName = "null"; // Default value, to be set later if friendly name is available
        // The engine sets it only for LOCATION events after a tag's first one, as milliseconds
        // since the previous one.
        this.dwellTime = 0; // Default value, to be set later if dwell time is available
        this.eventType = eventType;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getTagId() {
        return tagId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getReaderName() {
        return readerName;
    }

    public int getAntennaId() {
        return antennaId;
    }

    public long getDwellTime() {
        return dwellTime;
    }

    public void setDwellTime(long dwellTime) {
        this.dwellTime = dwellTime;
    }

    public String getEventType() {
        return eventType;
    }
}
