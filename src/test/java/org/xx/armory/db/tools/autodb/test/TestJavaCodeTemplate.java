/*
 * Runs the parse-then-render path. Module definitions from the test_autodb_1.xml resource are
 * parsed into a collection, rendered by JavaCodeTemplate under the name test1, and the resulting
 * bytes are written to test1.jar in the working directory.
 */
package org.xx.armory.db.tools.autodb.test;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.db.tools.autodb.DbModule;
import org.xx.armory.db.tools.autodb.impl.JavaCodeTemplate;
import org.xx.armory.db.tools.autodb.impl.XMLSourceFileParser;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogContext;

/**
 * Test of {@link JavaCodeTemplate}.
 */
public class TestJavaCodeTemplate {
	@BeforeClass
	public static void initOnce() throws ClassNotFoundException, SQLException {
		BasicConfigurator.configure();
	}

	@SuppressWarnings("resource")
	@Before
	public void init() throws Exception {
		// Each test gets a fresh log context with a console writer, and dispose closes it after
		// the test.
		logContext = new BasicLogContext();
		logContext.addWriter("first", new ConsoleLogWriter());
	}

	@After
	public void dispose() throws Exception {
		logContext.close();
	}

	@Test
	public void testWrite() throws IOException {
		XMLSourceFileParser parser = new XMLSourceFileParser(logContext);
		Collection<DbModule> modules1 = new ArrayList<DbModule>();

		parser.parse(getClass().getResourceAsStream("test_autodb_1.xml"), modules1);

		JavaCodeTemplate tmpl = new JavaCodeTemplate(logContext);
		byte[] data = tmpl.render("test1", modules1);

		FileUtils.writeByteArrayToFile(new File("test1.jar"), data);

		// Only non-null output is checked, and the file is written before this check, so the bytes
		// are not validated as a jar here.
		Assert.assertNotNull(data);
	}

	private LogContext logContext;
}
