package org.xx.armory.db.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Connection settings of the Oracle tests, read from {@code oracle.properties} beside this class.
 * They point at the H2 stand-in; a real Oracle server is used by changing that file alone.
 */
public final class OracleSettings {
    public static final String DRIVER_CLASS;
    public static final String URL;
    public static final String USERNAME;
    public static final String PASSWORD;

    static {
        Properties p = new Properties();
        try (InputStream stream = OracleSettings.class.getResourceAsStream("oracle.properties")) {
            p.load(stream);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        DRIVER_CLASS = p.getProperty("oracle.driver-class");
        URL = p.getProperty("oracle.url");
        USERNAME = p.getProperty("oracle.username");
        PASSWORD = p.getProperty("oracle.password");
    }

    private OracleSettings() {
    }
}
