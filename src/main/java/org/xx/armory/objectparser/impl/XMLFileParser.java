/*
 * Turns XML files into parsed objects by streaming each through a namespace-aware SAX parser and
 * forwarding every element start, text run and element end, with its file, line and column, to a
 * subclass-supplied ElementHandler. The handler builds results on the shared builder stack through
 * push, peek and pop and adds them to the caller's collection. A second stack of open files lets
 * nested parse calls resolve relative names against the including file and reject a file already
 * on the stack. Failures reach the caller as ParserException.
 */
package org.xx.armory.objectparser.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xx.armory.commons.Validators;
import org.xx.armory.logging.LogContext;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;
import org.xx.armory.objectparser.ParsedObjectBuilder;
import org.xx.armory.objectparser.ParserException;
import org.xx.armory.objectparser.SourceFileParser;

/**
 * 用于解析XML文档的XML解析器。此解析器使用SAX分析器来完成对XML文档的解析。
 * 
 * @param <T>
 *            存储解析出来的数据的对象。
 */
public abstract class XMLFileParser<T extends ParsedObject> implements SourceFileParser<T> {
	/**
	 * 构建一个此类的实例。
	 * 
	 * @param logContext
	 *            日志对象。
	 */
	public XMLFileParser(LogContext logContext) {
		super();
		if (logContext == null) {
			throw new NullPointerException("logContext");
		}
		this.logContext = logContext;

		sourceFiles = new ArrayDeque<>();
		objects = new ArrayDeque<>();

		// The factory is configured once and reused; each parse call asks it for a fresh
		// SAXParser.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		// 禁止加载外部实体和外部DTD
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException | SAXException ex) {
			// 当前解析器不支持这些特性时保持默认设置
		}
		// schema() runs inside this superclass constructor, so an override sees its own subclass
		// fields still unset; returning null leaves validation off.
		Schema schema = schema();
		if (schema != null) {
			factory.setSchema(schema);
		}
		this.parserFactory = factory;
	}

	/**
	 * 返回此解析器所使用的Schema。返回null表示不使用Schema。
	 * 
	 * @return 此解析器要使用的Schema。
	 */
	protected Schema schema() {
		return null;
	}

	/**
	 * 返回此解析器的日志对象。
	 * 
	 * @return 此解析器的日志对象。
	 */
	protected final LogContext getLogContext() {
		return this.logContext;
	}

	/**
	 * 返回SAX元素处理器对象。
	 * 
	 * @param objects
	 *            存储解析结果的集合对象。
	 * @return SAX元素处理器对象。
	 */
	protected abstract ElementHandler getHandler(Collection<? super T> objects);

	/**
	 * 返回要解析的数据结构栈的栈顶对象。一般以{@link ElementHandler#startElement(LineInfo,
	 * String, Attributes)}方法创建的{@link ParsedObjectBuilder
	 * ParsedObjectBuilder}对象为栈顶对象，由{@link ElementHandler#endElement(LineInfo,
	 * String)}方法完成父数据结构对子数据结构的引用并弹出当前处理的数据结构。
	 * 
	 * @return 栈顶对象。
	 */
	protected final ParsedObjectBuilder<?> peek() {
		// Returns null on an empty stack instead of throwing, unlike pop.
		return this.objects.peek();
	}

	/**
	 * 弹出要解析的数据结构栈的栈顶对象。
	 * 
	 * @return 栈顶对象。
	 * @see #peek()
	 */
	protected final ParsedObjectBuilder<?> pop() {
		// Throws NoSuchElementException on an empty stack, so each pop must match an earlier push.
		return this.objects.pop();
	}

	/**
	 * 将指定的数据结构项压入要解析的数据结构栈。
	 * 
	 * @param o
	 *            要压入栈的数据结构项。
	 * @see #peek()
	 */
	protected final void push(ParsedObjectBuilder<?> o) {
		// ArrayDeque rejects null, so pushing null throws NullPointerException.
		this.objects.push(o);
	}

	/**
	 * 返回当前正被处理的文档。
	 * 
	 * @return 当前正被处理的文档。
	 */
	private File getCurrentFile() {
		// Null when no file is being parsed, as when parse(InputStream) is called directly;
		// positions then carry a placeholder path.
		return this.sourceFiles.peek();
	}

	/**
	 * 返回要处理的文件名的栈。
	 * 
	 * @return 要处理的文件名的栈。
	 */
	private Deque<File> getSourceFiles() {
		return this.sourceFiles;
	}

	@Override
	public void parse(String fileName, Collection<? super T> objects) {
		fileName = Validators.notBlank(fileName, "fileName").trim();

		File aFile;
		// A non-empty stack means this is a nested call made while another file is still being
		// parsed, so the name is taken relative to that file's directory: inside conf/main.xml,
		// "sub.xml" becomes conf/sub.xml.
		if (getSourceFiles().isEmpty() == false) {
			File lastFile = getSourceFiles().peek();
			// A file named without a directory, such as main.xml, has no parent, so nested names
			// resolve against the working directory.
			if (lastFile.getParent() == null) {
				aFile = new File(fileName);
			} else {
				aFile = new File(lastFile.getParent(), fileName);
			}
		} else {
			aFile = new File(fileName);
		}

		// Checked before pushing, so a missing file leaves the stack untouched.
		if (aFile.isFile() == false) {
			throw new ParserException(String.format("cannot load file \"%s\".", aFile));
		}
		// File.equals compares path strings: if conf/sub.xml names main.xml again it resolves to
		// conf/main.xml, still on the stack, and is rejected; the same file reached through a
		// differently spelled path is not caught.
		if (getSourceFiles().contains(aFile)) {
			throw new ParserException(String.format("duplicated file \"%s\".", aFile));
		}

		getSourceFiles().push(aFile);
		InputStream aFileStream = null;
		try {
			aFileStream = new BufferedInputStream(new FileInputStream(aFile));
			getLogContext().verbose("parsing file \"%s\"...", aFile.getAbsolutePath());
			// Unindenting in finally keeps log indentation balanced when parsing fails; nested
			// files log one level deeper.
			getLogContext().indent();
			try {
				parse(aFileStream, objects);
			} finally {
				getLogContext().unIndent();
			}
			getLogContext().verbose("parsed file \"%s\".", aFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			throw new ParserException(String.format("cannot load file \"%s\".", aFile));
		} finally {
			IOUtils.closeQuietly(aFileStream);
			// Popped even when the parse fails, so the parser can be used again.
			getSourceFiles().pop();
		}
	}

	@Override
	public final void parse(InputStream in, final Collection<? super T> objs) {
		// 使用SAX迭代树的方式读取文件
		final List<SAXParseException> warnings = new ArrayList<>();

		try {
			// A fresh SAXParser per call lets a nested parse run while the outer one is still
			// mid-document.
			SAXParser parser = this.parserFactory.newSAXParser();
			final ElementHandler handler = getHandler(objs);
			parser.parse(new BufferedInputStream(in), new DefaultHandler() {
				// Supplied by the SAX parser through setDocumentLocator before element events,
				// then read by getLineInfo on every callback.
				private Locator locator;

				// Prefers the canonical path and falls back to the absolute path when resolving it
				// throws IOException; row and column are the parser's current position.
				private LineInfo getLineInfo() {
					File currentFile = getCurrentFile();
					if (currentFile == null) {
						return new LineInfo("?", this.locator.getLineNumber(),
								this.locator.getColumnNumber());
					} else {
						try {
							return new LineInfo(currentFile.getCanonicalPath(),
									this.locator.getLineNumber(), this.locator.getColumnNumber());
						} catch (IOException ioex) {
							return new LineInfo(currentFile.getAbsolutePath(),
									this.locator.getLineNumber(), this.locator.getColumnNumber());
						}
					}
				}

				@Override
				public void setDocumentLocator(Locator locator) {
					this.locator = locator;
				}

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) throws SAXException {
					// localName is passed rather than qName, so prefixes are dropped; the
					// factory's namespace awareness is what fills localName.
					handler.startElement(getLineInfo(), localName, attributes);
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					handler.endElement(getLineInfo(), localName);
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					// SAX may split one run of text across several calls and also reports
					// whitespace between elements, so text can receive a single text node in
					// pieces.
					handler.text(getLineInfo(), new String(ch, start, length));
				}

				@Override
				public void warning(SAXParseException e) throws SAXException {
					warnings.add(e);
				}

				@Override
				public void error(SAXParseException e) throws SAXException {
					// Rethrowing makes recoverable errors, such as schema validation failures,
					// abort the parse; DefaultHandler would otherwise ignore them.
					throw e;
				}

				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
		} catch (SAXParseException ex) {
			// The position comes from the exception's own line and column, with the path resolved
			// as in getLineInfo but "???" when no file is on the stack.
			File cf = getCurrentFile();
			String filePath;
			if (cf == null) {
				filePath = "???";
			} else {
				try {
					filePath = getCurrentFile().getCanonicalPath();
				} catch (IOException ie) {
					try {
						filePath = getCurrentFile().getAbsolutePath();
					} catch (Exception ee) {
						filePath = "???";
					}
				}
			}
			throw new ParserException(
					new LineInfo(filePath, ex.getLineNumber(), ex.getColumnNumber()), ex);
		} catch (Exception ex) {
			// Anything else, including a ParserException thrown by a handler or a nested parse, is
			// wrapped in a new one without position, so nested failures arrive as a chain of
			// causes.
			throw new ParserException(ex);
		}
	}

	/**
	 * Files currently being parsed, innermost on top; parse(String) pushes and pops it, and nested
	 * calls read it for relative resolution and duplicate checks.
	 */
	private final Deque<File> sourceFiles;
	private final LogContext logContext;
	private final SAXParserFactory parserFactory;
	/**
	 * Builder stack that handlers manage through push, peek and pop; like sourceFiles it is per
	 * instance and unsynchronized, so parses run at once on several threads through one instance
	 * would share it.
	 */
	private final Deque<ParsedObjectBuilder<?>> objects;

	/**
	 * 此类型的方法用于处理SAX分析器的输出，将元素数据转化为解析器内的数据结构。
	 */
	protected interface ElementHandler {
		/**
		 * 开始解析指定的结点。
		 * 
		 * @param elemFile
		 *            当前文件信息。
		 * @param localName
		 *            当前结点的本地名称。
		 * @param attrs
		 *            当前结点的属性。
		 */
		void startElement(LineInfo elemFile, String localName, Attributes attrs);

		/**
		 * 此方法在当前结点的文本信息出现时调用。
		 * 
		 * @param lineInfo
		 *            当前文本所在出处。
		 * @param text
		 *            当前文本。
		 */
		void text(LineInfo lineInfo, String text);

		/**
		 * 结束当前结点的数据读取工作。
		 * 
		 * @param elemFile
		 *            当前文件信息。
		 * @param localName
		 *            当前结点的本地名称。
		 */
		void endElement(LineInfo elemFile, String localName);

	}
}
