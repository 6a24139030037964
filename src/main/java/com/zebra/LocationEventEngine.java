/*
 * Turns a stream of RFID reads into location and close-range events for configured reader
 * antennas. Each read passed to tagEvent is matched to a Location. Close-range antennas emit at
 * once when the RSSI is strong enough, while other reads go into a per-tag sliding time window.
 * When that window spans several antennas, a winner is picked first by peak RSSI and then by
 * summed read count, each needing a configurable percent lead. An event is emitted only when the
 * winner differs from the tag's last known location, so locations and the listener must be set up
 * before reads arrive.
 */
package com.zebra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationEventEngine {
    /**
     * A list is created on a tag's first read and never removed, only pruned, so a key here
     * implies lastKnownLocations also holds the tag.
     */
    private final Map<String, ArrayList<TagEvent>> tagEventMap; // per tag, a list of tag events
    /**
     * Called without a null check whenever an event is emitted, so it must be registered before
     * the first read that yields one.
     */
    private LocationEventListener locationEventListener;
    /**
     * Scanned linearly by reader ID and antenna ID; with duplicate pairs the first one added wins.
     */
    private final ArrayList<Location> locationList;
    /**
     * Maps tag ID to a "reader-antenna" key; seeded by the first read and afterwards updated only
     * when a location event is sent.
     */
    private final Map<String, String> lastKnownLocations;
    /**
     * Maps tag ID to the wall-clock time of its last LOCATION event, used to compute dwell time.
     */
    private final Map<String, Long> lastEventTime;
    
    /**
     * Compared with the percent gap between the two highest peak RSSIs; for example, -50 vs -60
     * gives 20, which is above 10, so the stronger antenna wins.
     */
    private int locationChangeResistanceRSSI = 10; // RSSI % difference needed to send a location change event
    /**
     * Compared with the percent gap between the two highest read-count sums; for example, 30 vs 8
     * gives about 73, which beats 67.
     */
    private int locationChangeResistance = 67; // % difference needed to send a location change event
    private int windowLength = 10000; // time window to analyze for location change and filter out tag std uniques
    /**
     * A close-range read must be strictly above this value, so -40 qualifies and -45 does not.
     */
    private int closeRangeReadRSSI = -45; // RSSI to consider a close range read
    /**
     * The default of 0 is met by any retained earlier read whose timestamp is older; a read with
     * an equal timestamp does not count.
     */
    private int minimumWindowLength= 0; // require at least one event that is more than minimumWindowLength milliseconds older than the current event


    public LocationEventEngine() {
        this.tagEventMap = new HashMap<>();
        this.locationEventListener = null;
        this.locationList = new ArrayList<>();
        this.lastKnownLocations = new HashMap<>();
        this.lastEventTime = new HashMap<>();
    }

    public int getLocationChangeResistanceRSSI() {
        return locationChangeResistanceRSSI;
    }

    public void setLocationChangeResistanceRSSI(int locationChangeResistanceRSSI) {
        this.locationChangeResistanceRSSI = locationChangeResistanceRSSI;
    }

    public int getMinimumWindowLength() {
        return minimumWindowLength;
    }

    public void setMinimumWindowLength(int minimumWindowLength) {
        this.minimumWindowLength = minimumWindowLength;
    }

    public int getLocationChangeResistance() {
        return locationChangeResistance;
    }

    public void setLocationChangeResistance(int locationChangeResistance) {
        this.locationChangeResistance = locationChangeResistance;
    }

    public int getWindowLength() {
        return windowLength;
    }

    public void setWindowLength(int windowLength) {
        this.windowLength = windowLength;
    }

    public int getCloseRangeReadRSSI() {
        return closeRangeReadRSSI;
    }

    public void setCloseRangeReadRSSI(int closeRangeReadRSSI) {
        this.closeRangeReadRSSI = closeRangeReadRSSI;
    }

    public void addLocation(Location l)
    {
        locationList.add(l);
    }
    public void registerLocationEventListener(LocationEventListener listener)
    {
        this.locationEventListener = listener;
    }

    /**
     * Returns the internal map itself, so callers see later updates and any change they make
     * alters engine state.
     */
    public Map<String, String> getLastKnownLocations() {
        return lastKnownLocations;
    }

    /**
     * Entry point for one read. The timestamp only drives windowing, since location events are
     * stamped with the current wall-clock time instead.
     */
    public void tagEvent(String tagID, long timestamp, int rssi, String readerName, int antennaID, int readCount)
    {
        if (findLocation(readerName, antennaID) != null)
        {
            // Close-range antennas bypass the window entirely: a qualifying read is reported at
            // once and no tag state is touched.
            if (isCloseRange(readerName, antennaID))
            {
                if (rssi > closeRangeReadRSSI)
                {
                    System.out.println("Close range event seen");

                    LocationEvent closeEvent = new LocationEvent(tagID, timestamp, readerName, antennaID, EventType.CLOSE_RANGE);
                    Location l = findLocation(readerName, antennaID);
                    if (l != null) {
                        closeEvent.setFriendlyName(l.getFriendlyName());
                    }
                    locationEventListener.locationEvent(closeEvent);
                }
            } else if (!tagEventMap.containsKey(tagID)) // first time seen, no logic to run
            {
                // A first read only records the tag's starting location and sends nothing, so the
                // tag's first LOCATION event is always for a different antenna.
                TagEvent newEvent = new TagEvent(timestamp, tagID, rssi, readCount, readerName, antennaID);
                ArrayList<TagEvent> eventList = new ArrayList<>();
                eventList.add(newEvent);
                tagEventMap.put(tagID, eventList);

                lastKnownLocations.put(tagID, readerName + "-" + antennaID);

                System.out.println("***NEW TAG " +  readerName + " " + antennaID + "***");

            } else // tag already in tagEventMap
            {
                ArrayList<TagEvent> eventList = tagEventMap.get(tagID);
                // Can be set only by an earlier retained read, because the new read is appended
                // after this loop.
                boolean meetMinimumWindowLength = false;
                Iterator<TagEvent> i = eventList.iterator();
                while (i.hasNext())
                {
                    TagEvent event = i.next();
                    // Prunes relative to this read. With a window of 10000, a read 11000 ms older
                    // is dropped, while one 9000 ms older is kept and can satisfy the minimum
                    // window check.
                    if ((timestamp - event.getLastSeenTimestamp()) > windowLength)
                    {
                        i.remove();
                    } else if ((timestamp - event.getLastSeenTimestamp()) > minimumWindowLength)
                    {
                        meetMinimumWindowLength = true;
                    }
                }

                // add the new event so it can be evaluated with our location logic
                TagEvent newEvent = new TagEvent(timestamp, tagID, rssi, readCount, readerName, antennaID);
                eventList.add(newEvent);
                // Size 1 means every earlier read fell out of the window, so a lone read never
                // changes the location.
                if (eventList.size() == 1)
                {
                    System.out.println("Only one event in the last " + windowLength + "ms for " + tagID + "... ignoring:  RDR: " + readerName + ", Ant: " + antennaID);
                } else
                {
                    // bypass the minimumWindowLength logic if we are in a single read zone
                    boolean singleReadZone = isSingleReadZone(readerName, antennaID);
                    if (singleReadZone)
                    {
                        System.out.println("Got read from single read zone RDR: " + readerName + ", Ant: " + antennaID);
                    }

                    // Without an old enough retained read, the tag stays at its last location
                    // unless this antenna is a single-read zone.
                    if (!meetMinimumWindowLength && !singleReadZone)
                    {
                        System.out.println("No events meet the min window length for " + tagID + "... ignoring:  RDR: " + readerName + ", Ant: " + antennaID);
                    } else {
                        // If every windowed read came from one antenna, that is the current
                        // antenna. Otherwise RSSI is tried first, and read counts are tried only
                        // when RSSI gives no clear winner.
                        if (!hasMultipleLocations(eventList)) {
                            shouldSendLocationEvent(tagID, readerName, antennaID);
                        } else {
                            boolean rssiEventSent = rssiLocationEvent(eventList);
                            if (!rssiEventSent)
                            {
                                readCountLocationEvent(eventList);
                            }
                        }
                    }
                }
            }
        } else
        {
            // Handle the case where no location is found (optional, for debugging)
            System.out.println("No known location for " + readerName + " " + antennaID);
        }
    }
    /**
     * Returns the flag of the first matching Location, or false when none matches;
     * isSingleReadZone works the same way.
     */
    private boolean isCloseRange(String readerID, int antennaID)
    {
        for (Location location : locationList) {
            if (location.getReaderID().equals(readerID) && location.getAntennaID() == antennaID)
            {
                return location.isCloseRange();
            }
        }
        return false;
    }
    private boolean isSingleReadZone(String readerID, int antennaID)
    {
        for (Location location : locationList) {
            if (location.getReaderID().equals(readerID) && location.getAntennaID() == antennaID)
            {
                return location.isSingleRead();
            }
        }
        return false;
    }

    /**
     * Returns null when no Location matches; tagEvent relies on this to drop reads from unknown
     * antennas.
     */
    private Location findLocation(String readerID, int antennaID) {
        for (Location location : locationList) {
            if (location.getReaderID().equals(readerID) && location.getAntennaID() == antennaID)
            {
                return location;
            }
        }
        return null;
    }

    /**
     * Dwell time is the gap since this tag's previous LOCATION event and stays 0 for its first
     * one.
     */
    private void sendLocationEvent(String tagid, String readerID, int antennaID, long timestamp)
    {
        LocationEvent event = new LocationEvent(tagid, timestamp, readerID, antennaID, EventType.LOCATION);
        Location l = findLocation(readerID, antennaID);
        if (l != null) {
            event.setFriendlyName(l.getFriendlyName());
        }
        Long oldtime = lastEventTime.get(tagid);
        if (oldtime != null)
        {
            event.setDwellTime(timestamp - oldtime);
        }
        locationEventListener.locationEvent(event);

        // Recorded only after the listener returns, so if the listener throws, the next dwell time
        // is measured from the earlier event.
        lastEventTime.put(tagid, timestamp);
    }

    /**
     * Builds the same "reader-antenna" keys as the location maps and reports whether more than one
     * distinct key appears.
     */
    private static boolean hasMultipleLocations(List<TagEvent> tagEvents)
    {
        Set<String> uniqueLocations = new HashSet<>();
        for (TagEvent tagEvent : tagEvents) {
            String locationKey = tagEvent.getLastSeenReader() + "-" + tagEvent.getLastSeenAntenna();
            uniqueLocations.add(locationKey);
        }

        return uniqueLocations.size() > 1;
    }

    /**
     * Relies on lastKnownLocations holding the tag, which the first-read branch guarantees; a
     * repeated winner at the current location produces no event.
     */
    private void shouldSendLocationEvent(String tagID, String readerID, int antennaID)
    {
        if (!lastKnownLocations.get(tagID).equals(readerID + "-" + antennaID))
        {
            System.out.println("New location, sending event");
            lastKnownLocations.put(tagID, readerID + "-" + antennaID);
            // The wall clock, not the read timestamp, is used, so dwell times measure time between
            // processed changes.
            sendLocationEvent(tagID, readerID, antennaID, System.currentTimeMillis());
        }
    }
    /**
     * Called only when the window spans several antennas, so the peak map has at least two
     * entries. Returns true once a winner is decided, even when that winner matches the last known
     * location and nothing is sent.
     */
    private boolean rssiLocationEvent(ArrayList<TagEvent> tagEvents)
    {
        Map<String, Integer> peakRSSIMap = new HashMap<>();
        String tagID = tagEvents.get(0).getTagID();

        for (TagEvent tagEvent : tagEvents) {
            String locationKey = tagEvent.getLastSeenReader() + "-" + tagEvent.getLastSeenAntenna();
            int currentRSSI = tagEvent.getRssi();
            // Integer.MIN_VALUE seeds the maximum, so any real RSSI replaces it.
            int currentPeakRSSI = peakRSSIMap.getOrDefault(locationKey, Integer.MIN_VALUE);

            // Update peak RSSI for the location
            peakRSSIMap.put(locationKey, Math.max(currentPeakRSSI, currentRSSI));
        }

        // Calculate percent difference between peak RSSI values
        List<Integer> topTwoRSSI = findTopTwo(peakRSSIMap);
        if (topTwoRSSI.size() >= 2) {
            int firstPeakRSSI = topTwoRSSI.get(0);
            int secondPeakRSSI = topTwoRSSI.get(1);
            double percentDifference = calculatePercentDifference(firstPeakRSSI, secondPeakRSSI);

            // Check if any location has a significantly higher peak RSSI
            if (percentDifference > locationChangeResistanceRSSI) {
                // With a non-negative threshold, a lead above it means the top peak is unique, so
                // the recomputed maximum here is that same antenna.
                String currentLocation = findHighestRSSICombo(tagEvents);
                // the antenna ID follows the last '-', reader IDs may contain '-' themselves
                String readerID = currentLocation.substring(0, currentLocation.lastIndexOf("-"));
                String antennaID = currentLocation.substring(currentLocation.lastIndexOf("-") + 1);
                System.out.println("***LOCATION DETERMINATION " + tagID + " " + readerID + " " + antennaID +  "***");

                shouldSendLocationEvent(tagID, readerID, Integer.parseInt(antennaID));
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    /**
     * Sorts a copy of the values in descending order and returns the largest one or two. Callers
     * pass non-empty maps, since an empty one would throw on get(0).
     */
    private static List<Integer> findTopTwo(Map<String, Integer> locationValueMap)
    {
        List<Integer> topTwoValues = new ArrayList<>();

        // Convert locationValueMap values to a list
        List<Integer> values = new ArrayList<>(locationValueMap.values());

        // Sort the list in descending order
        values.sort((value1, value2) -> Integer.compare(value2, value1));

        // Get the first two elements
        topTwoValues.add(values.get(0));
        if (values.size() > 1) {
            topTwoValues.add(values.get(1));
        }

        return topTwoValues;
    }

    /**
     * Divides the gap by the larger value and then takes the absolute value, which makes negative
     * RSSIs work: -50 and -60 give |10 / -50| = 20%. A larger value of 0 gives Infinity, or NaN
     * when both are 0, and NaN never exceeds a threshold.
     */
    private static double calculatePercentDifference(int value1, int value2) {
        return Math.abs((double) (value1 - value2) / Math.max(value1, value2)) * 100.0;
    }

    /**
     * Same scheme as rssiLocationEvent but with read counts summed per antenna. For example, sums
     * of 30 and 12 give 60%, below the default 67, so there is no winner and no event.
     */
    private boolean readCountLocationEvent(ArrayList<TagEvent> tagEvents) {
        Map<String, Integer> readCountSumMap = new HashMap<>();
        String tagID = tagEvents.get(0).getTagID();

        for (TagEvent tagEvent : tagEvents) {
            String locationKey = tagEvent.getLastSeenReader() + "-" + tagEvent.getLastSeenAntenna();
            int currentReadCount = tagEvent.getReadCount();
            int currentReadCountSum = readCountSumMap.getOrDefault(locationKey, 0);

            // Add to the summed read count for the location
            readCountSumMap.put(locationKey, currentReadCountSum + currentReadCount);
        }

        // Calculate percent difference between summed read counts
        List<Integer> topTwoReadCount = findTopTwo(readCountSumMap);
        if (topTwoReadCount.size() >= 2) {
            int firstReadCountSum = topTwoReadCount.get(0);
            int secondReadCountSum = topTwoReadCount.get(1);
            double percentDifference = calculatePercentDifference(firstReadCountSum, secondReadCountSum);

            // Check if any location has a significantly higher summed read count
            if (percentDifference > locationChangeResistance) {
                String currentLocation = findHighestReadCountCombo(tagEvents);
                // the antenna ID follows the last '-', reader IDs may contain '-' themselves
                String readerID = currentLocation.substring(0, currentLocation.lastIndexOf("-"));
                String antennaID = currentLocation.substring(currentLocation.lastIndexOf("-") + 1);

                System.out.println("***LOCATION DETERMINATION " + tagID + " " + readerID + " " + antennaID +  "***");

                shouldSendLocationEvent(tagID, readerID, Integer.parseInt(antennaID));
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }



    private static String findHighestRSSICombo(ArrayList<TagEvent> tagEvents)
    {
        Map<String, Integer> comboToRSSIMap = new HashMap<>();

        for (TagEvent tagEvent : tagEvents) {
            String comboKey = tagEvent.getLastSeenReader() + "-" + tagEvent.getLastSeenAntenna();
            int currentRSSI = tagEvent.getRssi();

            comboToRSSIMap.put(comboKey, Math.max(comboToRSSIMap.getOrDefault(comboKey, Integer.MIN_VALUE), currentRSSI));
        }

        return findMaxEntry(comboToRSSIMap);
    }

    /**
     * The strict comparison keeps the first maximum met in HashMap iteration order on ties;
     * returns null for an empty map.
     */
    private static String findMaxEntry(Map<String, Integer> map)
    {
        String maxCombo = null;
        int maxValue = Integer.MIN_VALUE;

        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getValue() > maxValue) {
                maxCombo = entry.getKey();
                maxValue = entry.getValue();
            }
        }

        return maxCombo;
    }

    private static String findHighestReadCountCombo(ArrayList<TagEvent> tagEvents) {
        Map<String, Integer> comboToReadCountMap = new HashMap<>();

        for (TagEvent tagEvent : tagEvents) {
            String comboKey = tagEvent.getLastSeenReader() + "-" + tagEvent.getLastSeenAntenna();
            int currentReadCount = tagEvent.getReadCount();

            comboToReadCountMap.put(comboKey, comboToReadCountMap.getOrDefault(comboKey, 0) + currentReadCount);
        }

        return findMaxEntry(comboToReadCountMap);
    }
    
}
