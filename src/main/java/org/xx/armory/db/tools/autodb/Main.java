/*
 * Drives the generator from the command line. It parses the options, reads the source file into
 * DbModule objects, and renders them with JavaCodeTemplate into a code jar and a documentation
 * jar. Both jars are written into the destination directory, named after the package. When help is
 * requested or the options fail to parse, the usage text is printed and nothing is generated.
 */
package org.xx.armory.db.tools.autodb;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.impl.JavaCodeTemplate;
import org.xx.armory.db.tools.autodb.impl.XMLSourceFileParser;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogContext;
import org.xx.armory.logging.LogLevel;
import org.xx.armory.objectparser.SourceFileParser;

/**
 * 入口类。
 */
public abstract class Main {
	private static final String DEFAULT_SOURCE_FILE_NAME = "statements.xml";

	private Main() {
	}

	/**
	 * MAIN函数。
	 *
	 * @param args 执行参数。
	 *
	 * @throws Exception 执行时异常。
	 */
	public static void main(final String[] args) throws Exception {
		final LogContext logContext = new BasicLogContext();
		final var cw = new ConsoleLogWriter();

		// Console output at INFO level is registered before the parser and template receive the
		// context, so their log messages reach the console.
		cw.setLevel(LogLevel.INFO);
		logContext.addWriter("default", cw);

		final SourceFileParser<DbModule> parser = new XMLSourceFileParser(logContext);
		final var cl = parseOptions(args);

		if (cl != null) {
			final var source = cl.getOptionValue("s", DEFAULT_SOURCE_FILE_NAME);
			final var packageName = cl.getOptionValue("p");
			final var destDir = cl.getOptionValue("d", "");
			// With -p com.example -d out this gives out/com.example.jar and
			// out/com.example-doc.jar; the empty default directory yields plain relative names
			// such as com.example.jar.
			final var jarFullFileName = FilenameUtils.concat(destDir, packageName + ".jar");
			final var docsFullFileName = FilenameUtils.concat(destDir, packageName + "-doc.jar");

			try {
				final Collection<DbModule> modules = new ArrayList<>();

				// The parser fills the supplied collection, which then goes to both render and
				// docs.
				parser.parse(source, modules);

				final var tmpl = new JavaCodeTemplate(logContext);
				final var data = tmpl.render(packageName, modules);
				final var docs = tmpl.docs(packageName, modules);

				logContext.info("Writing to file \"%s\"...", jarFullFileName);
				FileUtils.writeByteArrayToFile(new File(jarFullFileName), data);

				logContext.info("Writing to file \"%s\"...", docsFullFileName);
				FileUtils.writeByteArrayToFile(new File(docsFullFileName), docs);

				logContext.good("OK");
			} finally {
				logContext.close();
			}
		}
	}

	private static void showHelp(final Options opts) {
		Validators.notNull(opts, "opts");
		new HelpFormatter().printHelp("armory.jar action [options]", "", opts, "", true);
	}

	private static CommandLine parseOptions(final String[] args) throws ParseException {
		final var opts = new Options() //
				.addOption("h", "help", false, "Display help messages.") //
				.addOption("s", "source", true, "Source file name.") //
				.addOption("d", "dest", true, "Destination directory.") //
				.addOption("p", "package", true, "Package name.");
		// Only the package option is mandatory; a command line without -p makes the parse below
		// throw.
		opts.getOption("h").setRequired(false);
		opts.getOption("s").setRequired(false);
		opts.getOption("d").setRequired(false);
		opts.getOption("p").setRequired(true);
		// Options lists the required options when they are added, so -p is added again to count.
		opts.addOption(opts.getOption("p"));
		try {
			final var cl = new DefaultParser().parse(opts, args);
			// Help is shown here only when parsing succeeded, which requires -p; -h alone fails
			// parsing and reaches help through the catch.
			if (!cl.hasOption("h")) {
				return cl;
			}
			showHelp(opts);
			return null;
		} catch (final ParseException ex) {
			// Any parse failure prints usage and returns null, which makes main skip generation.
			showHelp(opts);
			return null;
		}
	}
}
