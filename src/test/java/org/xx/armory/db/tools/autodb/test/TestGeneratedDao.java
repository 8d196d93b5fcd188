/*
 * Drives the autodb generator end to end. Main writes jars from an XML description into a
 * temporary folder, and the BOOK table is created in an in-memory H2 database. The generated
 * ShelfDao is then loaded through a class loader over the jar, and its methods are called by
 * reflection because they do not exist when the test compiles. A second test checks that a missing
 * source file makes Main write nothing.
 */
package org.xx.armory.db.tools.autodb.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xx.armory.commons.Converter;
import org.xx.armory.db.Dao;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.tools.autodb.Main;

/**
 * Runs the command line generator on test_autodb_2.xml and then the generated DAO on H2 in Oracle
 * mode (the generated list queries use ROWNUM, which Derby lacks).
 */
public final class TestGeneratedDao {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
     * the pooled connections still see the BOOK table.
     */
    private static final String URL = "jdbc:h2:mem:autodb;MODE=Oracle;DB_CLOSE_DELAY=-1";

    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void testGenerateAndRun() throws Exception {
        final String source = new File(getClass().getResource("test_autodb_2.xml").toURI()).getPath();
        // The -p value becomes the package of the generated classes, as the later load of
        // gen.shelf.ShelfDao shows.
        Main.main(new String[] {"-s", source, "-p", "gen.shelf", "-d", dir.getRoot().getPath()});
        // A documentation jar must be written as well as the class jar loaded below.
        assertTrue(new File(dir.getRoot(), "gen.shelf-doc.jar").isFile());

        try (Connection c = DriverManager.getConnection(URL, "sa", "sa")) {
            c.createStatement().execute("CREATE TABLE BOOK (ID BIGINT PRIMARY KEY, TITLE VARCHAR(100), PUBLISHED TIMESTAMP, COVER BLOB)");
        }
        final BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName("org.h2.Driver");
        ds.setUrl(URL);
        ds.setUsername("sa");
        ds.setPassword("sa");
        final SessionFactory factory = SessionFactories.createFactory("oracle");
        factory.setDataSource(ds);

        // The test's class loader is the parent, so the generated classes link to the same Dao and
        // SessionFactory types the test casts to. Try-with-resources closes the jar afterwards.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {new File(dir.getRoot(), "gen.shelf.jar").toURI().toURL()}, getClass().getClassLoader())) {
            final Dao dao = (Dao) loader.loadClass("gen.shelf.ShelfDao").getConstructor().newInstance();
            dao.setSessionFactory(factory);
            final Date date = new Date(1000000000000L);

            // Each add returns the affected row count, 1. Book 1 has a null PUBLISHED, and book 2
            // has a null COVER.
            assertEquals(1, call(dao, "add", 1L, "a&b", null, new byte[] {1, 2}));
            assertEquals(1, call(dao, "add", 2L, "Dune", date, null));
            // rename takes the new title first, then the id.
            assertEquals(1, call(dao, "rename", "Dune II", 2L));

            final List<?> books = (List<?>) call(dao, "findAll");
            assertEquals(2, books.size());
            // A NULL column gets the field's default value.
            assertEquals(Converter.parseDate("2000-01-01"), call(books.get(0), "getPublished"));
            assertArrayEquals(new byte[] {1, 2}, (byte[]) call(books.get(0), "getCover"));
            // setMaximumRows returns the DAO itself, which is why findAll can be called on its
            // result, and it caps findAll at one row.
            assertEquals(1, ((List<?>) call(call(dao, "setMaximumRows", 1), "findAll")).size());

            assertEquals("Dune II", call(call(dao, "findById", 2L), "getTitle"));
            // A missing id gives null rather than an exception.
            assertNull(call(dao, "findById", 3L));
            assertEquals(date, call(dao, "lastPublished"));
            // A missing row gives an empty array for the cover, not null.
            assertArrayEquals(new byte[0], (byte[]) call(dao, "coverOf", 3L));
        } finally {
            factory.close();
        }
    }

    @Test
    public void testHelpWritesNothing() throws Exception {
        // Main returns normally for a source file that does not exist, and the check below proves
        // that the output folder stays empty.
        Main.main(new String[] {"-s", "missing.xml", "-d", dir.getRoot().getPath()});
        assertEquals(0, dir.getRoot().list().length);
    }

    /**
     * Matches methods by name and parameter count only, and the first match wins. Primitive
     * parameters take the boxed arguments, and an exception thrown by the target arrives wrapped
     * in InvocationTargetException.
     */
    private static Object call(final Object target, final String name, final Object... args) throws Exception {
        for (final java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
