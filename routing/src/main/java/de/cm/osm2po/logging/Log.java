package de.cm.osm2po.logging;

/**
 * A plain log that writes its messages to standard output.
 */
public class Log {

    public void debug(String message) {
        System.out.println("DEBUG " + message);
    }

}
