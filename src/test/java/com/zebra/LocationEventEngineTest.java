/*
 * Checks the engine's event rules against one reader r1 with four antennas: two docks, a
 * close-range point of sale on antenna 3 and a single-read exit on antenna 4. Each test sends
 * reads through tagEvent, then inspects the events the listener collected in order, plus
 * getLastKnownLocations. That map takes a tag to a reader-antenna key such as r1-1. setUp builds a
 * fresh engine before every test.
 */
package com.zebra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LocationEventEngineTest {
    private LocationEventEngine engine;
    /**
     * JUnit Jupiter creates a new test instance for each test by default, so this list starts
     * empty every time.
     */
    private final List<LocationEvent> events = new ArrayList<>();

    @BeforeEach
    void setUp() {
        engine = new LocationEventEngine();
        engine.addLocation(new Location("r1", 1, "Dock 1"));
        engine.addLocation(new Location("r1", 2, "Dock 2"));
        Location pointOfSale = new Location("r1", 3, "Point of Sale");
        pointOfSale.setCloseRange(true);
        engine.addLocation(pointOfSale);
        Location exit = new Location("r1", 4, "Exit");
        exit.setSingleRead(true);
        engine.addLocation(exit);
        engine.registerLocationEventListener(events::add);
    }

    private static void assertEvent(LocationEvent event, String type, String tag, String reader, int antenna, String name) {
        assertEquals(type, event.getEventType());
        assertEquals(tag, event.getTagId());
        assertEquals(reader, event.getReaderName());
        assertEquals(antenna, event.getAntennaId());
        assertEquals(name, event.getFriendlyName());
    }

    @Test
    void closeRangeReadIsReportedAtOnceAndNeverStored() {
        engine.tagEvent("T", 1234, -40, "r1", 3, 1);
        engine.tagEvent("T", 1300, -45, "r1", 3, 1);
        assertEquals(1, events.size());
        assertEvent(events.get(0), EventType.CLOSE_RANGE, "T", "r1", 3, "Point of Sale");
        assertEquals(1234, events.get(0).getTimestamp());
        assertEquals(0, events.get(0).getDwellTime());
        assertTrue(engine.getLastKnownLocations().isEmpty());

        engine.tagEvent("T", 1400, -60, "r1", 1, 1);
        assertEquals(1, events.size());
        assertEquals(Map.of("T", "r1-1"), engine.getLastKnownLocations());
    }

    @Test
    void firstSightingRecordsLocationWithoutEvent() {
        engine.tagEvent("T", 1000, -60, "r1", 1, 1);
        assertTrue(events.isEmpty());
        assertEquals(Map.of("T", "r1-1"), engine.getLastKnownLocations());
    }

    @Test
    void locationChangeIsReportedOnceWithDwellTime() throws InterruptedException {
        // Two reads on Dock 1 followed by three on Dock 2 must give exactly one LOCATION event for
        // Dock 2, and a tag's first change carries zero dwell.
        engine.tagEvent("T", 0, -60, "r1", 1, 1);
        engine.tagEvent("T", 1000, -60, "r1", 1, 1);
        engine.tagEvent("T", 20000, -60, "r1", 2, 1);
        engine.tagEvent("T", 21000, -60, "r1", 2, 1);
        engine.tagEvent("T", 22000, -60, "r1", 2, 1);
        assertEquals(1, events.size());
        assertEvent(events.get(0), EventType.LOCATION, "T", "r1", 2, "Dock 2");
        assertEquals(0, events.get(0).getDwellTime());
        assertEquals("r1-2", engine.getLastKnownLocations().get("T"));

        Thread.sleep(5);
        engine.tagEvent("T", 40000, -60, "r1", 1, 1);
        engine.tagEvent("T", 41000, -60, "r1", 1, 1);
        assertEquals(2, events.size());
        assertEvent(events.get(1), EventType.LOCATION, "T", "r1", 1, "Dock 1");
        // Dwell for the second change must equal the gap between the two events' timestamps, and
        // the 5 ms pause above keeps that gap above zero.
        assertEquals(events.get(1).getTimestamp() - events.get(0).getTimestamp(), events.get(1).getDwellTime());
        assertTrue(events.get(1).getDwellTime() > 0);
    }

    @Test
    void rssiPeaksDecideWhenFarEnoughApart() {
        // Single reads whose peak RSSI differs by 10 dB (-60 against -50) move tag T. A 5 dB gap
        // (-60 against -55) leaves U at r1-1.
        engine.tagEvent("T", 0, -60, "r1", 1, 1);
        engine.tagEvent("T", 1000, -50, "r1", 2, 1);
        assertEquals(1, events.size());
        assertEvent(events.get(0), EventType.LOCATION, "T", "r1", 2, "Dock 2");

        engine.tagEvent("U", 0, -60, "r1", 1, 1);
        engine.tagEvent("U", 1000, -55, "r1", 2, 1);
        assertEquals(1, events.size());
        assertEquals("r1-1", engine.getLastKnownLocations().get("U"));
    }

    @Test
    void summedReadCountsDecideWhenPeaksAreClose() {
        // With peaks only 2 dB apart, read counts of 10 against 20 give no event, but 10 against a
        // summed 40 does. For U, 10 against 30 still gives none.
        engine.tagEvent("T", 0, -60, "r1", 1, 10);
        engine.tagEvent("T", 1000, -58, "r1", 2, 20);
        assertTrue(events.isEmpty());
        engine.tagEvent("T", 2000, -58, "r1", 2, 20);
        assertEquals(1, events.size());
        assertEvent(events.get(0), EventType.LOCATION, "T", "r1", 2, "Dock 2");

        engine.tagEvent("U", 0, -60, "r1", 1, 10);
        engine.tagEvent("U", 1000, -58, "r1", 2, 30);
        assertEquals(1, events.size());
    }

    @Test
    void windowRulesIgnoreExpiredAndTooShortWindows() {
        // A read 40 dB stronger, arriving 10001 ms after the first, must give no event.
        engine.tagEvent("T", 0, -80, "r1", 1, 1);
        engine.tagEvent("T", 10001, -40, "r1", 2, 1);
        assertTrue(events.isEmpty());

        // With a 5000 ms minimum window, a second read 1000 ms in gives no event, but a third at
        // 2000 ms on the single-read Exit antenna does.
        engine.setMinimumWindowLength(5000);
        engine.tagEvent("U", 0, -80, "r1", 1, 1);
        engine.tagEvent("U", 1000, -40, "r1", 2, 1);
        assertTrue(events.isEmpty());
        engine.tagEvent("U", 2000, -30, "r1", 4, 1);
        assertEquals(1, events.size());
        assertEvent(events.get(0), EventType.LOCATION, "U", "r1", 4, "Exit");
    }

    @Test
    void unknownReaderOrAntennaIsIgnored() {
        // Reader r9 is unknown and antenna 7 is not registered on r1, so neither read may fire an
        // event or be stored.
        engine.tagEvent("T", 0, -40, "r9", 3, 1);
        engine.tagEvent("T", 1000, -40, "r1", 7, 1);
        assertTrue(events.isEmpty());
        assertTrue(engine.getLastKnownLocations().isEmpty());
    }

    @Test
    void readerIdWithDashComesBackWhole() {
        // Reader names containing dashes must come back whole in events even though location keys
        // join reader and antenna with a dash. U moves to North on read counts of 40 against 10,
        // with peaks 1 dB apart.
        engine.addLocation(new Location("dock-door-7", 1, "North"));
        engine.addLocation(new Location("dock-door-7", 2, "South"));
        engine.tagEvent("T", 0, -60, "dock-door-7", 1, 1);
        engine.tagEvent("T", 1000, -50, "dock-door-7", 2, 1);
        engine.tagEvent("U", 0, -60, "dock-door-7", 2, 10);
        engine.tagEvent("U", 1000, -59, "dock-door-7", 1, 40);
        assertEquals(2, events.size());
        assertEvent(events.get(0), EventType.LOCATION, "T", "dock-door-7", 2, "South");
        assertEvent(events.get(1), EventType.LOCATION, "U", "dock-door-7", 1, "North");
    }
}
