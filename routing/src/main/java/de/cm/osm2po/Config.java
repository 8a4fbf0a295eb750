package de.cm.osm2po;

/**
 * Settings access of the host program; here only the class loading that the routers need.
 */
public class Config {

    /**
     * @param className a fully qualified class name, as read from the settings
     * @return the loaded class
     * @throws ClassNotFoundException if no such class can be found
     */
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

}
