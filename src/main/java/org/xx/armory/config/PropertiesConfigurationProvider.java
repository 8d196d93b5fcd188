/*
 * Builds configuration from two properties layers: a default resource bundled beside
 * ConfigurationProvider, and an optional user stream whose entries override it. The merged layers
 * are flattened into a map and installed as the shared provider. getSection then returns the keys
 * that share a dotted prefix, with the prefix removed.
 */
package org.xx.armory.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class PropertiesConfigurationProvider implements ConfigurationProvider {
    private Log log = LogFactory.getLog(PropertiesConfigurationProvider.class);

    private static final String INNER_CONFIG_LOCATION = "armory-default.properties";

    private final Map<String, String> props;


    /**
     * Copies every property name, including names that come only from the defaults layer, into an
     * insertion-ordered map, so lookups no longer go through the Properties chain; the "" fallback
     * keeps the stored values non-null.
     */
    private PropertiesConfigurationProvider(final Properties props) {
        if (props == null)
            throw new NullPointerException("props");
        Map<String, String> p = new LinkedHashMap<>();
        Enumeration<?> e = props.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key == null)
                continue;
            p.put(key, props.getProperty(key, ""));
        }
        this.props = p;
    }

    public static ConfigurationProvider load(final Properties props) {
        return new PropertiesConfigurationProvider(props);
    }

    public static void configure(final InputStream userConfigStream) {
        // 加载默认配置
        Properties defaults = new Properties();
        // The name has no leading slash, so it is resolved relative to ConfigurationProvider's
        // package, org/xx/armory/config.
        InputStream innerConfigStream = ConfigurationProvider.class.getResourceAsStream(INNER_CONFIG_LOCATION);
        try {
            if (getLog().isDebugEnabled())
                getLog().debug("loading default properties ...");
            defaults.load(innerConfigStream);
        } catch (IOException e) {
            if (getLog().isErrorEnabled())
                getLog().error("cannot load default properties", e);
        } finally {
            IOUtils.closeQuietly(innerConfigStream);
        }

        // 加载用户配置
        Properties props = new Properties(defaults);
        // A null stream leaves the defaults alone; a read failure is only logged, and installation
        // still goes ahead.
        try {
            if (userConfigStream != null) {
                getLog().debug("loading user properties ...");
                props.load(userConfigStream);
            }
        } catch (IOException e) {
            if (getLog().isErrorEnabled())
                getLog().error("cannot load user properties", e);
        }

        // 配置默认ConfigurationProvider
        if (getLog().isDebugEnabled())
            getLog().debug("loaded properties");
        ConfigurationProviders.setInstance(new PropertiesConfigurationProvider(props));
    }


    @Override
    public Map<String, String> getSection(final String sectionName) {
        Map<String, String> ret = new LinkedHashMap<>();
        // Example: with keys "db.url" and "db.pool.size", getSection("db") returns "url" and
        // "pool.size"; a key that is just "db" does not match, because the dot is required.
        String prefix = sectionName + ".";
        for (Map.Entry<String, String> entry : props.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                ret.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        return ret;
    }

    private static Log getLog() {
        return LogFactory.getLog(PropertiesConfigurationProvider.class);
    }

}
