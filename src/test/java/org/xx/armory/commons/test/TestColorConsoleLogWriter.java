package org.xx.armory.commons.test;

import java.io.IOException;

import org.junit.Test;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ColorConsoleLogWriter;

/**
 * Unit test for {@link org.xx.armory.logging.ColorConsoleLogWriter} on the native library found
 * on java.library.path (the stand-in of stubs/colorcon).
 */
public final class TestColorConsoleLogWriter {

    @Test
    public void testWrite() throws IOException {
        // Fails with UnsatisfiedLinkError when the library or one of its two printf is missing:
        // info writes the indent without colour, then the tagged line in colour.
        try (BasicLogContext log = new BasicLogContext()) {
            log.addWriter("console", new ColorConsoleLogWriter());
            log.error("error %d", 1);
            log.indent();
            log.info("info");
        }
    }
}
