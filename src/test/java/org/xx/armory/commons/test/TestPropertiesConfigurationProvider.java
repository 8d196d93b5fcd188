package org.xx.armory.commons.test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.xx.armory.config.ConfigurationProviders;
import org.xx.armory.config.PropertiesConfigurationProvider;

import static org.junit.Assert.assertEquals;

/**
 * Unit test for {@link org.xx.armory.config.PropertiesConfigurationProvider}.
 */
public final class TestPropertiesConfigurationProvider {

    @Test
    public void testConfigure() {
        // The built-in defaults are loaded first; a key equal to the section name is not part of it.
        PropertiesConfigurationProvider.configure(new ByteArrayInputStream(
                "test-section.url=jdbc:x\ntest-section=y\n".getBytes(StandardCharsets.UTF_8)));

        assertEquals(Collections.singletonMap("url", "jdbc:x"),
                ConfigurationProviders.getInstance().getSection("test-section"));
    }
}
