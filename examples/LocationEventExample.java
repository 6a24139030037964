/*
 * Sets up one reader with four antennas, marking antenna 3 close range and antenna 4 single read,
 * and attaches a listener that prints one line per event. It then turns each non-blank line of
 * standard input into one tagEvent call until input ends.
 */
import com.zebra.Location;
import com.zebra.LocationEventEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Feeds tag reads from standard input, one a line as tagID,timestamp,rssi,readerName,antennaID,readCount,
 * to a LocationEventEngine and prints every event it sends.
 */
public class LocationEventExample {
    public static void main(String[] args) throws IOException {
        LocationEventEngine engine = new LocationEventEngine();
        engine.addLocation(new Location("reader-1", 1, "Dock Door 1"));
        engine.addLocation(new Location("reader-1", 2, "Dock Door 2"));
        Location pointOfSale = new Location("reader-1", 3, "Point of Sale");
        pointOfSale.setCloseRange(true);
        engine.addLocation(pointOfSale);
        Location exit = new Location("reader-1", 4, "Exit");
        exit.setSingleRead(true);
        engine.addLocation(exit);

        engine.registerLocationEventListener(event -> System.out.println(event.getEventType() + " " + event.getTagId()
                + " " + event.getReaderName() + " " + event.getAntennaId() + " " + event.getFriendlyName()
                + " dwell " + event.getDwellTime() + "ms"));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            // Fields are taken by position without checks. A line such as T1,1000,-60,reader-1,1,1
            // works, but fewer than six fields or a non-numeric timestamp, RSSI, antenna or count
            // throws and ends the program.
            String[] f = line.trim().split(",");
            engine.tagEvent(f[0], Long.parseLong(f[1]), Integer.parseInt(f[2]), f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]));
        }
    }
}
