/*
 * Describes one reader antenna the engine accepts reads from, matched on reader ID plus antenna
 * ID. Its friendly name is copied into emitted events. The two flags choose the engine's path:
 * close-range antennas report strong reads at once, and single-read zones skip the minimum-window
 * check.
 */
package com.zebra;

public class Location
{
	private final String readerID;
	private final int antennaID;
	private final String friendlyName;
	private boolean isCloseRange;
	private boolean isSingleRead;
	
	public Location(String readerID, int antennaID, String friendlyName)
	{
		this.readerID = readerID;
		this.antennaID = antennaID;
		this.friendlyName = friendlyName;
	}

	public String getReaderID()
	{
		return readerID;
	}

	public int getAntennaID() {
		return antennaID;
	}

	public String getFriendlyName() {
		return friendlyName;
	}
	
    public void setCloseRange(boolean isCloseRange) {
        this.isCloseRange = isCloseRange;
    }
	
    public boolean isCloseRange() {
        return isCloseRange;
    }

	public boolean isSingleRead() {
		return isSingleRead;
	}

	public void setSingleRead(boolean singleRead) {
		isSingleRead = singleRead;
	}
}
