/*
 * Builds DbModule objects from statement-definition XML, validated against a schema bundled beside
 * this class, by reacting to start-tag, text and end-tag callbacks from the XMLFileParser base
 * class. Each opening tag pushes a builder onto the base class's stack, and the matching closing
 * tag pops it, builds the object and adds it to the builder now on top, rejecting duplicates.
 * Finished modules go into the caller's collection. SQL text inside a statement is gathered across
 * callbacks and turned into numbered static-text pieces, alternating with numbered dynamic blocks.
 * Attribute strings are mapped to the enum types by the static lookup helpers at the end.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.CodeException;
import org.xx.armory.db.tools.autodb.DbDynamicText;
import org.xx.armory.db.tools.autodb.DbDynamicTextItem;
import org.xx.armory.db.tools.autodb.DbModule;
import org.xx.armory.db.tools.autodb.DbParameter;
import org.xx.armory.db.tools.autodb.DbParameterMatch;
import org.xx.armory.db.tools.autodb.DbParameterType;
import org.xx.armory.db.tools.autodb.DbProcedure;
import org.xx.armory.db.tools.autodb.DbStatement;
import org.xx.armory.db.tools.autodb.DbStaticText;
import org.xx.armory.db.tools.autodb.DynamicTextType;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.Field;
import org.xx.armory.db.tools.autodb.FieldType;
import org.xx.armory.db.tools.autodb.ResultType;
import org.xx.armory.db.tools.autodb.SqlFragment;
import org.xx.armory.logging.LogContext;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObjectBuilder;
import org.xx.armory.objectparser.ParserException;
import org.xx.armory.objectparser.impl.XMLFileParser;
import org.xx.armory.xml.AttributesHelper;

/**
 * Both the handler and the enter/exit helpers rely on the stack order: each exit helper casts
 * pop() to the builder type its enter helper pushed, so the tags must nest as the schema allows.
 */
public final class XMLSourceFileParser extends XMLFileParser<DbModule> {

    public XMLSourceFileParser(final LogContext logContext) {
        super(logContext);
    }

    /**
     * Derived from this class's package, e.g. org.xx.armory.db.tools.autodb.impl gives
     * "/org/xx/armory/db/tools/autodb/impl/statements.xsd", read as a classpath resource.
     */
    private static final String XSD_FILE_NAME =
      '/' + XMLSourceFileParser.class.getPackage().getName().replace('.', '/') + "/statements.xsd";

    @Override
    protected Schema schema() {
        // Declared outside the try so that the finally block can close the stream; closing it only
        // after newSchema returns is safe because the schema has been fully read by then.
        InputStream xsd = null;
        try {
            xsd = getClass().getResourceAsStream(XSD_FILE_NAME);
            final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            return schemaFactory.newSchema(new StreamSource(xsd));
        } catch (SAXException e) {
            // A schema that fails to load yields null rather than an exception.
            return null;
        } finally {
            IOUtils.closeQuietly(xsd);
        }
    }

    /**
     * The returned handler keeps per-parse state (fragments, counters, pending text) in its own
     * fields, so each call gets a fresh, independent set.
     */
    protected ElementHandler getHandler(final Collection<? super DbModule> modules) {
        return new ElementHandler() {
            // Named SQL fragments, keyed case-insensitively: "Where" and "WHERE" are one key, so
            // defining both fails as a duplicate, and a sqlRef finds either spelling. A fragment
            // is stored only at its closing tag, so it must be defined before any sqlRef that uses
            // it.
            private final Map<String, String> sqlFrags = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Numbers static-text pieces within one statement (0, 1, 2, ...); reset when a
            // statement starts and bumped each time a piece is flushed.
            private int staticTextIndex;
            // Numbers dynamic blocks within one statement, separately from static pieces; reset at
            // each statement start and bumped when a dynamic block closes.
            private int dynamicTextIndex;
            // Numbers the condition items inside the current dynamic block; reset at each dynamic
            // start and bumped when an item closes.
            private int dynamicTextItemIndex;
            // SAX may hand one run of text over in several chunks; they are gathered here and
            // become one static text when the next tag starts or ends.
            private StringBuilder staticText;
            // Position of the first chunk of the pending text, so the static piece reports where
            // its text began.
            private LineInfo staticTextLineInfo;

            // Turns pending text into a static-text piece on the statement builder. The cast holds
            // because staticText is set only while a statement builder is on top, and every tag
            // callback flushes before it pushes or pops anything.
            private void addStaticText() {
                if (staticText != null) {
                    ((DbStatementBuilder)peek()).add(enterStaticText(staticTextLineInfo, staticText.toString(), staticTextIndex++));
                    staticText = null;
                }
            }

            public void startElement(final LineInfo lineInfo, final String name, final Attributes attributes) {
                // Flushing first means text before this tag becomes its own piece, and the
                // statement builder is still on top of the stack when it is added.
                addStaticText();
                if ("root".equals(name)) {
                    // ignore
                } else if ("include".equals(name)) {
                    // Hands the file named by src to the base class's parse with the same modules
                    // collection, so modules from that file land beside this one's.
                    parse(AttributesHelper.getString(attributes, "src"), modules);
                } else if ("module".equals(name)) {
                    enterModule(lineInfo, attributes, "");
                } else if ("entity".equals(name)) {
                    enterEntity(lineInfo, attributes);
                } else if ("field".equals(name)) {
                    enterField(lineInfo, attributes);
                } else if ("sql".equals(name)) {
                    enterSqlFragment(lineInfo, attributes);
                } else if ("statement".equals(name) || "stmt".equals(name)) {
                    // Only statements reset the text counters; for a statement such as "SELECT ...
                    // <dynamic/> ORDER BY" the pieces come out as static 0, dynamic 0, static 1.
                    staticTextIndex = 0;
                    dynamicTextIndex = 0;
                    enterStatement(lineInfo, attributes);
                } else if ("procedure".equals(name) || "proc".equals(name)) {
                    enterProcedure(lineInfo, attributes);
                } else if ("sqlRef".equals(name)) {
                    // A sqlRef inserts its fragment as text. The flush above and the one at its
                    // end tag make a fragment used directly in a statement a static piece of its
                    // own, while inside a condition item the text goes to that item.
                    final String sqlRefName = AttributesHelper.getString(attributes, "name");
                    final String sqlRefValue = sqlFrags.get(sqlRefName);
                    if (sqlRefValue == null)
                        throw new ParserException(lineInfo);
                    text(lineInfo, sqlRefValue);
                } else if ("dynamic".equals(name)) {
                    // The dynamic block's index is its position among the statement's dynamic
                    // blocks, taken before the counter is bumped on exit.
                    dynamicTextItemIndex = 0;
                    enterDynamicText(lineInfo, attributes, dynamicTextIndex);
                } else if ("isNull".equals(name) || "isNotNull".equals(name) || "isEmpty".equals(name) || "isNotEmpty".equals(name) || "isNullOrEmpty".equals(name) || "equals".equals(name) || "notEquals".equals(name) || "in".equals(name) || "notIn".equals(name)) {
                    enterDynamicTextItem(lineInfo, name, attributes, dynamicTextItemIndex);
                } else if ("parameter".equals(name)) {
                    enterParameter(lineInfo, attributes);
                } else
                    throw new ParserException("Unknown element \"" + name + "\" at " + lineInfo);
            }

            // Where text goes depends on the builder on top: it is added to fragments and
            // condition items, buffered for statements, and silently dropped for any other
            // builder, such as a module, entity or procedure.
            public void text(final LineInfo lineInfo, final String text) {
                final ParsedObjectBuilder<?> builder = peek();
                if (builder instanceof SqlFragmentBuilder) {
                    ((SqlFragmentBuilder)builder).addText(text);
                } else if (builder instanceof DbStatementBuilder) {
                    // The first chunk of a run creates the buffer and records its position; later
                    // chunks are only appended until the next tag flushes them.
                    if (staticText == null) {
                        staticText = new StringBuilder();
                        staticTextLineInfo = lineInfo;
                    }
                    staticText.append(text);
                } else if (builder instanceof DbDynamicTextItemBuilder) {
                    ((DbDynamicTextItemBuilder)builder).addText(text);
                }
            }

            public void endElement(final LineInfo lineInfo, final String name) {
                // Flushes before popping, so text just before a closing tag is added to the
                // statement while it is still on top.
                addStaticText();
                if ("root".equals(name)) {
                    // ignore
                } else if ("include".equals(name)) {
                    // ignore
                } else if ("module".equals(name)) {
                    // The module is checked against the caller's collection with contains, so a
                    // module repeated in an included file is reported there too.
                    final DbModule module = exitModule();
                    if (module != null) {
                        if (modules.contains(module))
                            throw new CodeException("module already exists", module.getLineInfo());
                        modules.add(module);
                    }
                } else if ("entity".equals(name)) {
                    final Entity entity = exitEntity();
                    if (entity != null) {
                        // After the entity's builder is popped, the module builder is on top
                        // again; entities, statements and procedures are each checked for
                        // duplicates against it before being added.
                        if (((DbModuleBuilder)peek()).contains(entity))
                            throw new CodeException("entity already exists", entity.getLineInfo());
                        ((DbModuleBuilder)peek()).add(entity);
                    }
                } else if ("field".equals(name)) {
                    final Field field = exitField();
                    if (field != null) {
                        if (((EntityBuilder)peek()).contains(field))
                            throw new CodeException("field already exists", field.getLineInfo());
                        ((EntityBuilder)peek()).add(field);
                    }
                } else if ("sql".equals(name)) {
                    final SqlFragment sql = exitSqlFragment();
                    if (sql != null) {
                        // Fragment names are checked through the case-insensitive map, so names
                        // differing only in case count as duplicates.
                        if (sqlFrags.containsKey(sql.getName()))
                            throw new CodeException("sql already exists", sql.getLineInfo());
                        sqlFrags.put(sql.getName(), sql.getValue());
                    }
                } else if ("statement".equals(name) || "stmt".equals(name)) {
                    final DbStatement statement = exitStatement();
                    if (statement != null) {
                        if (((DbModuleBuilder)peek()).contains(statement))
                            throw new CodeException("statement already exists", statement.getLineInfo());
                        ((DbModuleBuilder)peek()).add(statement);
                    }
                } else if ("procedure".equals(name) || "proc".equals(name)) {
                    final DbProcedure procedure = exitProcedure();
                    if (procedure != null) {
                        if (((DbModuleBuilder)peek()).contains(procedure))
                            throw new CodeException("procedure already exists", procedure.getLineInfo());
                        ((DbModuleBuilder)peek()).add(procedure);
                    }
                } else if ("sqlRef".equals(name)) {
                    // ignore
                } else if ("dynamic".equals(name)) {
                    // The post-increment gives this block the current index and readies the next
                    // one; the block is then added to the statement now on top.
                    final DbDynamicText dtext = exitDynamicText(dynamicTextIndex++);
                    if (dtext != null)
                        ((DbStatementBuilder)peek()).add(dtext);
                } else if ("isNull".equals(name) || "isNotNull".equals(name) || "isEmpty".equals(name) || "isNotEmpty".equals(name) || "isNullOrEmpty".equals(name) || "equals".equals(name) || "notEquals".equals(name) || "in".equals(name) || "notIn".equals(name)) {
                    // Same pattern for condition items: the current item index is used, then
                    // bumped, and the item goes to the enclosing dynamic builder.
                    final DbDynamicTextItem item = exitDynamicTextItem(dynamicTextItemIndex++);
                    if (item != null)
                        ((DbDynamicTextBuilder)peek()).add(item);
                } else if ("parameter".equals(name)) {
                    final DbParameter parameter = exitParameter();
                    if (parameter != null) {
                        // Parameters may belong to a statement or a procedure; duplicates are
                        // rejected in either, and a parameter whose parent is any other builder is
                        // not added anywhere.
                        final ParsedObjectBuilder<?> builder = peek();
                        if (builder instanceof DbStatementBuilder) {
                            final DbStatementBuilder stmtb = (DbStatementBuilder)builder;
                            if (stmtb.contains(parameter))
                                throw new CodeException("parameter already exists", parameter.getLineInfo());
                            stmtb.add(parameter);
                        } else if (builder instanceof DbProcedureBuilder) {
                            final DbProcedureBuilder procb = (DbProcedureBuilder)builder;
                            if (procb.contains(parameter))
                                throw new CodeException("parameter already exists", parameter.getLineInfo());
                            procb.add(parameter);
                        }
                    }
                }
            }
        };
    }

    /**
     * Pushes a module builder filled from the name, package and description attributes, then
     * indents the log so nested items print beneath it.
     */
    private void enterModule(final LineInfo lineInfo, final Attributes attributes, final String rootPackage) {
        final DbModuleBuilder builder = new DbModuleBuilder();
        final String name = AttributesHelper.getString(attributes, "name");
        push(builder
          .setName(name)
          .setPackage(AttributesHelper.getString(attributes, "package"))
          .setDescription(AttributesHelper.getString(attributes, "description"))
          .setLineInfo(lineInfo));
        getLogContext().verbose("parsing module \"%s\"...", name);
        getLogContext().indent();
    }

    /**
     * Pops and builds the module and undoes the indent from enterModule; the enter/exit pairs must
     * stay balanced, or later log lines are mis-indented.
     */
    private DbModule exitModule() {
        final DbModule module = ((DbModuleBuilder)pop()).build();
        getLogContext().unIndent();
        getLogContext().verbose("parsed module \"%s\".", module.getName());
        return module;
    }

    /**
     * Only the name and position are read here; fields are added to this builder as their own tags
     * close.
     */
    private void enterEntity(final LineInfo lineInfo, final Attributes attributes) {
        final EntityBuilder builder = new EntityBuilder();
        final String name = AttributesHelper.getString(attributes, "name");
        push(builder
          .setName(name)
          .setLineInfo(lineInfo));
        getLogContext().verbose("parsing entity \"%s\"...", name);
        getLogContext().indent();
    }

    private Entity exitEntity() {
        final Entity entity = ((EntityBuilder)pop()).build();
        getLogContext().unIndent();
        getLogContext().verbose("parsed entity \"%s\".", entity.getName());
        return entity;
    }

    /**
     * The type comes from getDbType, where "auto" gives a null type; key is read as a Boolean and
     * passed on as is.
     */
    private void enterField(final LineInfo lineInfo, final Attributes attributes) {
        final FieldBuilder builder = new FieldBuilder();
        final String name = AttributesHelper.getString(attributes, "name");
        push(builder
          .setName(name)
          .setType(getDbType(attributes, "type"))
          .setKey(AttributesHelper.getBoolean(attributes, "key"))
          .setDescription(AttributesHelper.getString(attributes, "description"))
          .setDefaultValue(AttributesHelper.getString(attributes, "defaultValue"))
          .setLineInfo(lineInfo));
        getLogContext().verbose("parsing field \"%s\"...", name);
        getLogContext().indent();
    }

    private Field exitField() {
        final Field field = ((FieldBuilder)pop()).build();
        getLogContext().unIndent();
        getLogContext().verbose("parsed field \"%s\".", field.getName());
        return field;
    }

    /**
     * The fragment's body is collected from text callbacks while this builder is on top, then
     * stored by name when the tag closes.
     */
    private void enterSqlFragment(final LineInfo lineInfo, final Attributes attributes) {
        final SqlFragmentBuilder builder = new SqlFragmentBuilder();
        final String name = AttributesHelper.getString(attributes, "name");
        push(builder
          .setName(name)
          .setLineInfo(lineInfo));
        getLogContext().verbose("parsing sql fragment \"%s\"...", name);
        getLogContext().indent();
    }

    private SqlFragment exitSqlFragment() {
        final SqlFragment fragment = ((SqlFragmentBuilder)pop()).build();
        getLogContext().unIndent();
        getLogContext().verbose("parsed sql fragment \"%s\".", fragment.getName());
        return fragment;
    }

    /**
     * The defaults depend on resultType: if allowPaging is missing it is true only for ENTITIES,
     * and if readonly is missing it is true unless the result is UPDATED_COUNT. For example,
     * resultType="entities" gives paging on and read-only, while "auto" or "uc" gives paging off
     * and not read-only.
     */
    private void enterStatement(final LineInfo lineInfo, final Attributes attributes) {
        final DbStatementBuilder builder = new DbStatementBuilder();
        final String name = AttributesHelper.getString(attributes, "name");
        final Boolean allowPaging = AttributesHelper.getBoolean(attributes, "allowPaging");
        final Boolean readonly = AttributesHelper.getBoolean(attributes, "readonly");
        final ResultType resultType = getResultType(attributes, "resultType");
        push(builder
          .setName(name)
          .setAllowPaging((allowPaging != null) ? allowPaging.booleanValue() : resultType == ResultType.ENTITIES)
          .setReadonly((readonly != null) ? readonly.booleanValue() : resultType != ResultType.UPDATED_COUNT)
          .setResultType(resultType)
          .setEntityName(AttributesHelper.getString(attributes, "entityName"))
          .setAutoKey(AttributesHelper.getString(attributes, "autoKey"))
          .setDescription(AttributesHelper.getString(attributes, "description"))
          .setLineInfo(lineInfo));
        getLogContext().verbose("parsing statement \"%s\"...", name);
        getLogContext().indent();
    }

    private DbStatement exitStatement() {
        final DbStatement statement = ((DbStatementBuilder)pop()).build();
        getLogContext().unIndent();
        getLogContext().verbose("parsed statement \"%s\".", statement.getName());
        return statement;
    }

    /**
     * Unlike statements, a procedure's SQL comes from the text attribute, and readonly defaults to
     * false whatever the result type.
     */
    private void enterProcedure(final LineInfo lineInfo, final Attributes attributes) {
        final DbProcedureBuilder builder = new DbProcedureBuilder();
        final String name = AttributesHelper.getString(attributes, "name");
        final String text = AttributesHelper.getString(attributes, "text");
        final Boolean readonly = AttributesHelper.getBoolean(attributes, "readonly");
        final ResultType resultType = getResultType(attributes, "resultType");
        push(builder
          .setName(name)
          .setText(text)
          .setReadonly((readonly != null) ? readonly.booleanValue() : false)
          .setResultType(resultType)
          .setEntityName(AttributesHelper.getString(attributes, "entityName"))
          .setDescription(AttributesHelper.getString(attributes, "description"))
          .setLineInfo(lineInfo));
        getLogContext().verbose("parsing procedure \"%s\"...", name);
        getLogContext().indent();
    }

    private DbProcedure exitProcedure() {
        final DbProcedure procedure = ((DbProcedureBuilder)pop()).build();
        getLogContext().unIndent();
        getLogContext().verbose("parsed procedure \"%s\".", procedure.getName());
        return procedure;
    }

    /**
     * Builds the piece at once without pushing it, since static text has no children; the text is
     * trimmed, so a run of only whitespace gives a piece with empty text.
     */
    private DbStaticText enterStaticText(final LineInfo lineInfo, final String txt, final int index) {
        final DbStaticTextBuilder builder = new DbStaticTextBuilder();
        builder
          .setIndex(index)
          .setText((txt == null) ? "" : txt.trim())
          .setLineInfo(lineInfo);
        getLogContext().verbose("parsed static text (%d)...", index);
        return builder.build();
    }

    /**
     * prepend, append and joint are copied as given; the conditions inside are added when their
     * tags close.
     */
    private void enterDynamicText(final LineInfo lineInfo, final Attributes attributes, final int index) {
        final DbDynamicTextBuilder builder = new DbDynamicTextBuilder();
        push(builder
          .setIndex(index)
          .setPrepend(AttributesHelper.getString(attributes, "prepend"))
          .setAppend(AttributesHelper.getString(attributes, "append"))
          .setJoint(AttributesHelper.getString(attributes, "joint")));
        getLogContext().verbose("parsing dynamic text (%d)...", index);
        getLogContext().indent();
    }

    private DbDynamicText exitDynamicText(final int index) {
        final DbDynamicText dynamicText = ((DbDynamicTextBuilder)pop()).build();
        getLogContext().unIndent();
        getLogContext().verbose("parsed dynamic text (%d).", index);
        return dynamicText;
    }

    /**
     * The tag name itself selects the condition type, e.g. an "in" tag gives DynamicTextType.IN;
     * the parameter and value attributes are copied as given.
     */
    private void enterDynamicTextItem(final LineInfo lineInfo, final String tagName, final Attributes attributes, final int index) {
        final DbDynamicTextItemBuilder builder = new DbDynamicTextItemBuilder();
        push(builder
          .setParameterName(AttributesHelper.getString(attributes, "parameter"))
          .setDynamicType(getDynamicTextType(tagName))
          .setValue(AttributesHelper.getString(attributes, "value"))
          .setLineInfo(lineInfo));
        getLogContext().verbose("parsing dynamic text item (%d)...", index);
        getLogContext().indent();
    }

    private DbDynamicTextItem exitDynamicTextItem(final int index) {
        final DbDynamicTextItem item = ((DbDynamicTextItemBuilder)pop()).build();
        getLogContext().unIndent();
        getLogContext().verbose("parsed dynamic text item (%d).", index);
        return item;
    }

    /**
     * The type and match strings go through the lookup helpers below, and size is read as an
     * Integer.
     */
    private void enterParameter(final LineInfo lineInfo, final Attributes attributes) {
        final DbParameterBuilder builder = new DbParameterBuilder();
        final String name = AttributesHelper.getString(attributes, "name");
        push(builder
          .setName(name)
          .setType(getParameterType(attributes, "type"))
          .setMatch(getMatchType(attributes, "match"))
          .setSize(AttributesHelper.getInteger(attributes, "size"))
          .setLineInfo(lineInfo));
        getLogContext().verbose("parsing parameter \"%s\"...", name);
        getLogContext().indent();
    }

    private DbParameter exitParameter() {
        final DbParameter parameter = ((DbParameterBuilder)pop()).build();
        getLogContext().unIndent();
        getLogContext().verbose("parsed parameter \"%s\".", parameter.getName());
        return parameter;
    }

    /**
     * Maps a field type attribute to FieldType after trimming and lower-casing, so "Integer" and "
     * int " both give INTEGER. "auto" returns null on purpose; any other unknown value is passed
     * to Validators.invalidate, with null returned if that call returns.
     */
    private static FieldType getDbType(final Attributes attributes, final String name) {
        Validators.notNull(attributes, "attributes");
        final String s = attributes.getValue(name).trim().toLowerCase();
        if ("auto".equals(s))
            return null;
        else if ("string".equals(s))
            return FieldType.STRING;
        else if ("int".equals(s) || "integer".equals(s))
            return FieldType.INTEGER;
        else if ("decimal".equals(s))
            return FieldType.DECIMAL;
        else if ("money".equals(s) || "currency".equals(s))
            return FieldType.MONEY;
        else if ("double".equals(s) || "real".equals(s))
            return FieldType.DOUBLE;
        else if ("datetime".equals(s))
            return FieldType.DATETIME;
        else if ("bit".equals(s) || "bool".equals(s) || "boolean".equals(s))
            return FieldType.BOOLEAN;
        else if ("binary".equals(s))
            return FieldType.BINARY;
        Validators.invalidate(attributes, "attributes");
        return null;
    }

    /**
     * Case-insensitive lookup after trimming. Aliases group together, e.g. "money", "currency" and
     * "decimal" all give DECIMAL, and each "list-" prefix gives the matching LIST_ type. "date" is
     * accepted here and for parameters, but not for fields.
     */
    private static ResultType getResultType(final Attributes attributes, final String name) {
        Validators.notNull(attributes, "attributes");
        final String s = attributes.getValue(name).trim().toLowerCase();
        // "auto" gives the same result as "uc" and "updated-count", so the statement defaults
        // treat it as an update: read-only false, paging false.
        if ("auto".equals(s))
            return ResultType.UPDATED_COUNT;
        else if ("entities".equals(s))
            return ResultType.ENTITIES;
        else if ("entity".equals(s))
            return ResultType.ENTITY;
        else if ("string".equals(s))
            return ResultType.STRING;
        else if ("int".equals(s) || "integer".equals(s))
            return ResultType.INTEGER;
        else if ("money".equals(s) || "currency".equals(s) || "decimal".equals(s))
            return ResultType.DECIMAL;
        else if ("datetime".equals(s) || "date".equals(s))
            return ResultType.DATETIME;
        else if ("double".equals(s))
            return ResultType.DOUBLE;
        else if ("bit".equals(s) || "bool".equals(s) || "boolean".equals(s))
            return ResultType.BOOLEAN;
        else if ("binary".equals(s))
            return ResultType.BINARY;
        else if ("array".equals(s))
            return ResultType.OBJECTS;
        else if ("list-string".equals(s))
            return ResultType.LIST_STRING;
        else if ("list-int".equals(s) || "list-integer".equals(s))
            return ResultType.LIST_INTEGER;
        else if ("list-money".equals(s) || "list-currency".equals(s) || "list-decimal".equals(s))
            return ResultType.LIST_DECIMAL;
        else if ("list-datetime".equals(s) || "list-date".equals(s))
            return ResultType.LIST_DATE;
        else if ("list-double".equals(s))
            return ResultType.LIST_DOUBLE;
        else if ("list-bit".equals(s) || "list-bool".equals(s) || "list-boolean".equals(s))
            return ResultType.LIST_BOOLEAN;
        else if ("list-binary".equals(s))
            return ResultType.LIST_BINARY;
        else if ("list-array".equals(s))
            return ResultType.LIST_OBJECTS;
        else if ("uc".equals(s) || "updated-count".equals(s))
            return ResultType.UPDATED_COUNT;
        Validators.invalidate(attributes, "attributes");
        return null;
    }

    /**
     * Unlike the other lookups, an unrecognised match value is not rejected; it falls back to
     * EXACT, the same as "exact".
     */
    private static DbParameterMatch getMatchType(final Attributes attributes, final String name) {
        Validators.notNull(attributes, "attributes");
        final String s = attributes.getValue(name).trim().toLowerCase();
        if ("exact".equals(s))
            return DbParameterMatch.EXACT;
        else if ("starts-with".equals(s))
            return DbParameterMatch.STARTS_WITH;
        else if ("ends-with".equals(s))
            return DbParameterMatch.ENDS_WITH;
        else if ("contains".equals(s))
            return DbParameterMatch.CONTAINS;
        return DbParameterMatch.EXACT;
    }

    /**
     * Matches tag names exactly, without lower-casing, so the spelling must match the tags tested
     * in startElement, e.g. "isNull" but not "isnull".
     */
    private static DynamicTextType getDynamicTextType(final String s) {
        if ("isNull".equals(s))
            return DynamicTextType.IS_NULL;
        else if ("isNotNull".equals(s))
            return DynamicTextType.IS_NOT_NULL;
        else if ("isEmpty".equals(s))
            return DynamicTextType.IS_EMPTY;
        else if ("isNotEmpty".equals(s))
            return DynamicTextType.IS_NOT_EMPTY;
        else if ("isNullOrEmpty".equals(s))
            return DynamicTextType.IS_NULL_OR_EMPTY;
        else if ("equals".equals(s))
            return DynamicTextType.EQUALS;
        else if ("notEquals".equals(s))
            return DynamicTextType.NOT_EQUALS;
        else if ("in".equals(s))
            return DynamicTextType.IN;
        else if ("notIn".equals(s))
            return DynamicTextType.NOT_IN;
        Validators.invalidate(s, "s");
        return null;
    }

    /**
     * Same trim and lower-case lookup; besides plain value types it recognises the start- and end-
     * date parts and "result-set", while unknown values go to Validators.invalidate.
     */
    private static DbParameterType getParameterType(final Attributes attributes, final String name) {
        Validators.notNull(attributes, "attributes");
        final String s = attributes.getValue(name).trim().toLowerCase();
        if ("string".equals(s))
            return DbParameterType.STRING;
        else if ("int".equals(s) || "integer".equals(s))
            return DbParameterType.INTEGER;
        else if ("decimal".equals(s) || "money".equals(s) || "currency".equals(s))
            return DbParameterType.DECIMAL;
        else if ("double".equals(s) || "real".equals(s))
            return DbParameterType.DOUBLE;
        else if ("datetime".equals(s) || "date".equals(s))
            return DbParameterType.DATETIME;
        else if ("start-year".equals(s))
            return DbParameterType.START_YEAR;
        else if ("start-month".equals(s))
            return DbParameterType.START_MONTH;
        else if ("start-date".equals(s))
            return DbParameterType.START_DATE;
        else if ("end-year".equals(s))
            return DbParameterType.END_YEAR;
        else if ("end-month".equals(s))
            return DbParameterType.END_MONTH;
        else if ("end-date".equals(s))
            return DbParameterType.END_DATE;
        else if ("bit".equals(s) || "bool".equals(s) || "boolean".equals(s))
            return DbParameterType.BOOLEAN;
        else if ("binary".equals(s))
            return DbParameterType.BINARY;
        else if ("result-set".equals(s))
            return DbParameterType.RESULT_SET;
        Validators.invalidate(attributes, "attributes");
        return null;
    }
}
