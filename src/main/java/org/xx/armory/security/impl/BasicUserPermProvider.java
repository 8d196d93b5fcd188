package org.xx.armory.security.impl;

import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.config.ConfigurationProviders;
import org.xx.armory.config.PropertiesConfigurationProvider;
import org.xx.armory.security.UserPermProvider;
import org.xx.armory.services.AbstractService;

/**
 * A common parent for user and permission management provider in Armory.
 */
public abstract class BasicUserPermProvider extends AbstractService implements UserPermProvider {

    protected static final int PROP_STRING_TYPE = 0;
    protected static final int PROP_NUMBER_TYPE = 1;

    /**
     * Singleton initialization-on-demand pattern.
     */
    private static class ConfigHolder {

        /**
         * The section is read once, on the first getConfig call, and wrapped read-only so callers
         * cannot change the shared settings. Later changes to the configuration source are not
         * seen by this class.
         */
        public static final Map<String, String> INSTANCE = Collections.unmodifiableMap(
          ConfigurationProviders.getInstance().getSection("armory.security"));

    }

    /**
     * Generate a new password.
     *
     * @return The new password.
     */
    protected String newPassword() {

        // Subclasses may override this. Here it is always the "default-password" setting.
        return defaultPassword();
    }

    /**
     * Get the config section.
     *
     * @return An unmodifiable map contains all the pairs in "armory.security" configuration section.
     */
    private static Map<String, String> getConfig() {

        return ConfigHolder.INSTANCE;
    }

    /**
     * Do hash using custom manner.
     * <p>
     * The hash will be:<br/>
     * <ul>
     * <li>String disturbed with hash salt is hashed</li>
     * <li>The value of "hash-salt" property in configuration will be used as hash salt</li>
     * <li>Leading and trailing white space characters will be trimmed, {@code null} is treated as empty</li>
     * </ul>
     *
     * @param s The string.
     *
     * @return Hashed string.
     *
     * @see CryptographicUtils
     */
    protected static String hashString(final String s) {

        // Hash salt.
        final String salt = getConfig().get("hash-salt");

        // Input is trimmed first, so " abc " and "abc" hash the same, and null hashes like the
        // empty string. The digest bytes are Base64-encoded to give a printable string.
        return Base64.getEncoder().encodeToString(
          CryptographicUtils.hash(CryptographicUtils.disturb(StringUtils.trimToEmpty(s), salt)));
    }

    /**
     * Get the default password.
     *
     * @return The default password.
     */
    private static String defaultPassword() {

        return getConfig().get("default-password");
    }

    /**
     * Test this class, displaying a hashed password.
     *
     * @param args Not use.
     */
    public static void main(final String[] args) {

        BasicConfigurator.configure();
        // Configuration must be set up before hashString runs, because the first getConfig call
        // loads ConfigHolder from ConfigurationProviders.
        PropertiesConfigurationProvider.configure(null);
        System.out.println(hashString("507878"));
    }

}
