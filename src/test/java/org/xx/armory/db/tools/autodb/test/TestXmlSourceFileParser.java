/*
 * Checks XMLSourceFileParser, which fills a caller-supplied list with parsed modules. One test
 * reads a bundled resource and asserts module, entity and statement details in order. The other
 * parses an inline document and asserts how an entity reference in statement text is expanded.
 * Each test builds its own log context with a console writer, and dispose closes it afterwards.
 */
package org.xx.armory.db.tools.autodb.test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.db.tools.autodb.DbAbstractStatement;
import org.xx.armory.db.tools.autodb.DbModule;
import org.xx.armory.db.tools.autodb.DbProcedure;
import org.xx.armory.db.tools.autodb.DbStatement;
import org.xx.armory.db.tools.autodb.DbStaticText;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.impl.XMLSourceFileParser;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogContext;

/**
 * <code>XMLSourceFileParser</code> test suite.
 */
public final class TestXmlSourceFileParser {
	/**
	 * Initialize once for this test suite.
	 *
	 * @throws ClassNotFoundException If there is errors.
	 * @throws SQLException If there is errors.
	 */
	@BeforeClass
	public static void initOnce() throws ClassNotFoundException, SQLException {
		BasicConfigurator.configure();
	}

	/**
	 * Initialize for each test cases.
	 *
	 * @throws Exception If there is errors.
	 */
	@SuppressWarnings("resource")
	@Before
	public void init() throws Exception {
		logContext = new BasicLogContext();
		logContext.addWriter("first", new ConsoleLogWriter());
	}

	/**
	 * Destroy the test fixture after each test cases.
	 *
	 * @throws Exception If there is errors.
	 */
	@After
	public void dispose() throws Exception {
		logContext.close();
	}

	@Test
	public void testLoad() throws Exception {
		XMLSourceFileParser parser = new XMLSourceFileParser(logContext);
		List<DbModule> modules1 = new ArrayList<DbModule>();

		parser.parse(getClass().getResourceAsStream("test_autodb_1.xml"), modules1);

		Assert.assertEquals(1, modules1.size());
		Assert.assertEquals("Test module", modules1.get(0).getDescription());
		Assert.assertEquals("test1", modules1.get(0).getPackage());

		// The collections are copied into lists so elements can be read by index, and the asserted
		// order depends on the iteration order the module returns.
		List<Entity> entities1 = new ArrayList<Entity>(modules1.get(0).getEntities());

		Assert.assertEquals(1, entities1.size());
		Assert.assertEquals("book", entities1.get(0).getName());

		List<DbAbstractStatement> statements1 = new ArrayList<DbAbstractStatement>(modules1.get(0).getStatements());

		// Five statements are expected in this order, and the last is cast to DbProcedure, so a
		// different statement kind there fails the test with ClassCastException.
		Assert.assertEquals(5, statements1.size());
		Assert.assertEquals("find_all", statements1.get(0).getName());
		Assert.assertEquals("insert", statements1.get(1).getName());
		Assert.assertEquals("find_all_titles", statements1.get(2).getName());
		Assert.assertEquals("find_all_titles_count", statements1.get(3).getName());
		Assert.assertEquals("save_new_book", statements1.get(4).getName());

		DbProcedure proc1 = (DbProcedure) statements1.get(4);

		// Upper-casing the text makes the name check case-insensitive.
		Assert.assertEquals("SAVE_BOOK", proc1.getText().toUpperCase());
		Assert.assertEquals(2, proc1.getParameters().size());
	}

	@Test
	public void testMixedCaseEntityRef() throws Exception {
		// The entity is named Book with a capital B and the statement refers to it as {Book},
		// which exercises an entity reference in mixed case.
		String xml = "<root><module name=\"m\"><entity name=\"Book\"><field name=\"id\" type=\"integer\"/>"
				+ "<field name=\"title\" type=\"string\"/></entity>"
				+ "<statement name=\"find\" resultType=\"entities\" entityName=\"Book\">SELECT {Book} FROM BOOK</statement>"
				+ "</module></root>";
		List<DbModule> modules = new ArrayList<DbModule>();
		new XMLSourceFileParser(logContext).parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), modules);

		DbStatement statement = (DbStatement) modules.get(0).getStatements().iterator().next();
		// The test expects {Book} to be replaced by the entity's field names, upper-cased and
		// joined by a comma with no spaces, in declaration order; trim drops surrounding
		// whitespace from the static text.
		Assert.assertEquals("SELECT ID,TITLE FROM BOOK", ((DbStaticText) statement.getTexts().iterator().next()).getText().trim());
	}

	private LogContext logContext;
}
