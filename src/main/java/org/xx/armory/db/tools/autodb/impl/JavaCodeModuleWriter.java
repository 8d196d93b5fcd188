/*
 * Generates, with ASM, the bytecode of a DAO class for one DbModule: a subclass of AbstractDao
 * that implements Dao and DbContext. onWriteMethods emits a no-argument constructor, two chainable
 * paging setters and then one method per statement of the module. Each statement method calls
 * checkState and builds its SQL, either as a constant or in a runtime StringBuilder filled from
 * static text and conditional dynamic blocks. It then opens a Session, chains parameters, paging
 * and auto-key settings onto it, runs the query with a mapper chosen from the result type, and
 * stores the value in a local. A catch-all handler closes the session on the normal path and on
 * the failing path, commit runs first only for statements that are not read-only, and any
 * Throwable is rethrown. The helpers share local slots by name through JavaCodeLocalVarsContext,
 * so "sql" and "session" must be pushed before the helpers that look them up.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.lang.invoke.LambdaMetafactory;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.AbstractDao;
import org.xx.armory.db.Conditions;
import org.xx.armory.db.Dao;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterBuilder;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.tools.autodb.CodeException;
import org.xx.armory.db.tools.autodb.DbAbstractStatement;
import org.xx.armory.db.tools.autodb.DbDynamicText;
import org.xx.armory.db.tools.autodb.DbDynamicTextItem;
import org.xx.armory.db.tools.autodb.DbModule;
import org.xx.armory.db.tools.autodb.DbParameter;
import org.xx.armory.db.tools.autodb.DbParameterMatch;
import org.xx.armory.db.tools.autodb.DbParameterType;
import org.xx.armory.db.tools.autodb.DbProcedure;
import org.xx.armory.db.tools.autodb.DbStatement;
import org.xx.armory.db.tools.autodb.DbStaticText;
import org.xx.armory.db.tools.autodb.DbText;
import org.xx.armory.db.tools.autodb.ResultType;

/**
 * 表示用于写Java Module的类。
 */
public final class JavaCodeModuleWriter extends JavaCodeClassWriter {

    /**
     * SessionFactory对应的{@link Type}。
     *
     */
    protected static final Type SESSION_FACTORY = Type.getType(SessionFactory.class);

    /**
     * Session对应的{@link Type}。
     *
     */
    protected static final Type SESSION = Type.getType(Session.class);

    /**
     * DbRow对应的{@link Type}。
     *
     */
    protected static final Type DB_ROW = Type.getType(DbRow.class);

    /**
     * ParameterBuilder对应的{@link Type}。
     *
     */
    protected static final Type PARAMETER_BUILDER = Type.getType(ParameterBuilder.class);

    /**
     * Parameter对应的{@link Type}。
     *
     */
    protected static final Type PARAMETER = Type.getType(Parameter.class);

    /**
     * ParameterType对应的{@link Type}。
     *
     */
    protected static final Type PARAMETER_TYPE = Type.getType(ParameterType.class);

    /**
     * MatchType对应的{@link Type}。
     *
     */
    protected static final Type MATCH_TYPE = Type.getType(MatchType.class);

    /**
     * Mapper对应的{@link Type}。
     *
     */
    protected static final Type MAPPER = Type.getType(Mapper.class);

    /**
     * Conditions对应的{@link Type}。
     *
     */
    protected static final Type CONDITIONS = Type.getType(Conditions.class);

    /**
     * AbstractDao对应的{@link Type}。
     *
     */
    protected static final Type ADAO = Type.getType(AbstractDao.class);

    /**
     * InvokeDynamic指令使用的MetaFactory类型描述。
     *
     */
    protected static final Type LAMBDA_META_FACTORY = Type.getType(LambdaMetafactory.class);

    /**
     * InvokeDynamic指令使用的MetaFactory方法名。
     *
     */
    protected static final String LAMBDA_META_FACTORY_META_FACTORY = "metaFactory";

    /**
     * InvokeDynamic指令使用的MetaFactory方法描述。
     *
     */
    protected static final String LAMBDA_META_FACTORY_META_FACTORY_DESC = "(Ljava/lang/invoke/MethodHandles$Lookup;"
            + "Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;"
            + "Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;";

    /**
     * Erased descriptor of Optional.orElse (Object to Object), used for single-row results because
     * querySingle returns an Optional.
     */
    private static final String OPTIONAL_OR_ELSE_DESC = Type.getMethodDescriptor(JavaCodeType.OBJECT,
            new Type[] { JavaCodeType.OBJECT });

    /**
     * The Session setters described here return Session, so the generated code can call them one
     * after another while a single session reference stays on the operand stack.
     */
    private static final String SESSION_ADD_PARAMETER_DESC = Type.getMethodDescriptor(SESSION,
            new Type[] { PARAMETER });

    private static final String SESSION_SET_PAGE_DESC = Type.getMethodDescriptor(SESSION,
            new Type[] { Type.INT_TYPE });

    private static final String SESSION_SET_AUTO_KEY_DESC = Type.getMethodDescriptor(SESSION,
            new Type[] { JavaCodeType.STRING });

    /**
     * getLastRowId takes a Class and returns Object; the generated code passes the class constant
     * of JavaCodeType.OBJECT.
     */
    private static final String SESSION_GET_LAST_ROW_ID_DESC = Type.getMethodDescriptor(JavaCodeType.OBJECT,
            new Type[] { JavaCodeType.CLASS });

    /**
     * query takes the SQL text first and the Mapper second and returns a List, so the SQL must be
     * pushed before the mapper.
     */
    private static final String SESSION_QUERY_DESC = Type.getMethodDescriptor(JavaCodeType.LIST,
            new Type[] { JavaCodeType.STRING, MAPPER });

    /**
     * querySingle uses the same argument order as query but returns an Optional, which the caller
     * then unwraps with orElse.
     */
    private static final String SESSION_QUERY_SINGLE_DESC = Type.getMethodDescriptor(JavaCodeType.OPTIONAL,
            new Type[] { JavaCodeType.STRING, MAPPER });

    /**
     * update takes only the SQL text (no mapper) and returns the affected count as a primitive
     * int.
     */
    private static final String SESSION_UPDATE_DESC = Type.getMethodDescriptor(Type.INT_TYPE,
            new Type[] { JavaCodeType.STRING });

    /**
     * Shared by getStartRowIndex and getMaximumRows on AbstractDao.
     */
    private static final String DAO_GET_PAGE_DESC = Type.getMethodDescriptor(Type.INT_TYPE, new Type[0]);

    private static final String DAO_SET_LAST_ROW_ID_DESC = Type.getMethodDescriptor(Type.VOID_TYPE,
            new Type[] { JavaCodeType.OBJECT });

    /**
     * Shared by both private paging setters, whether they are given a caller's value or are being
     * reset to 0.
     */
    private static final String DAO_SET_PAGE_DESC = Type.getMethodDescriptor(Type.VOID_TYPE,
            new Type[] { Type.INT_TYPE });

    /**
     * Conditions tests that take only the parameter value: the null and empty checks.
     */
    private static final String CONDITIONS_METHOD1_DESC = Type.getMethodDescriptor(Type.BOOLEAN_TYPE,
            new Type[] { JavaCodeType.OBJECT });

    /**
     * Conditions tests that take the parameter value and then the item's constant string: equals,
     * notEquals, in and notIn.
     */
    private static final String CONDITIONS_METHOD2_DESC = Type.getMethodDescriptor(Type.BOOLEAN_TYPE,
            new Type[] { JavaCodeType.OBJECT, JavaCodeType.STRING });

    /**
     * Package in which entity classes are resolved; it is combined with the Pascal-case entity
     * name to form each entity's internal name.
     */
    private final String packageName;

    /**
     * Source of the statements; each statement becomes one generated method.
     */
    private final DbModule module;

    /**
     * 创建新的JavaCodeModuleWriter实例。
     *
     * @param packageName 要使用的包名。
     * @param module      输出的模块。
     * @param enableTrace 是否使用跟踪信息。
     */
    public JavaCodeModuleWriter(final String packageName, final DbModule module, final boolean enableTrace) {
        // The generated class is named from the Pascal-case form of the module name plus "_dao",
        // extends AbstractDao and implements Dao and DbContext. A null module fails here with
        // NullPointerException from getLineInfo, before the packageName check runs.
        super(module.getLineInfo().getPath(), true, true, packageName, toPascalName(module.getName() + "_dao"),
                Type.getType(AbstractDao.class),
                new Type[] { Type.getType(Dao.class), Type.getType(DbContext.class) }, enableTrace);
        // The check must follow super because Java requires super to be called first; a null
        // package is rejected here rather than later, when entity names are resolved against it.
        if (packageName == null) {
            throw new NullPointerException("packageName");
        }
        this.packageName = packageName;
        this.module = module;
    }

    private DbModule getModule() {
        return this.module;
    }

    @Override
    protected void onWriteMethods() {
        // The emitted constructor only calls AbstractDao's no-arg constructor on this and returns;
        // it sets up no fields.
        writeMethod(true, false, "<init>", null, null, null, new MethodWriter() {
            @Override
            public void write(final MethodVisitor mv, final JavaCodeLocalVarsContext vctx) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, Type.getInternalName(AbstractDao.class), "<init>", "()V",
                        false);
                mv.visitInsn(Opcodes.RETURN);
            }
        });
        // Descriptor of the class being generated, used as the return type of the two paging
        // setters so that calls can be chained on the DAO itself.
        final Type self = Type.getType("L" + getInternalName() + ";");
        // The paging setters are written first, then one method per statement in the order
        // getStatements returns them.
        onWriteSetStartRowIndex(self);
        onWriteSetMaximumRows(self);
        for (final DbAbstractStatement statement : getModule().getStatements()) {
            onWriteStatement(statement);
        }
    }

    private void onWriteStatement(final DbAbstractStatement statement) {
        final String entityName = statement.getEntityName();
        // A blank or null entity name leaves the entity type as VOID_TYPE; only the ENTITY and
        // ENTITIES result types use this type.
        final String entityInternalName = !StringUtils.isBlank(entityName)
                ? getClassInternalName(this.packageName, toPascalName(entityName))
                : "";
        final Type entityType = !entityInternalName.isEmpty() ? Type.getType("L" + entityInternalName + ";")
                : Type.VOID_TYPE;
        // Left is the method's return type and right is the list element type, or VOID_TYPE for
        // single values; for example LIST_INTEGER gives (LIST, LONG) and UPDATED_COUNT gives (int,
        // VOID).
        final ImmutablePair<Type, Type> returnTypes = getReturnType(statement.getResultType(), entityType);
        final Type returnType = returnTypes.getLeft();
        final Type elementType = returnTypes.getRight();
        // List results get a generic signature so callers see the element type; for example
        // ENTITIES on entity type E gives "Ljava/util/List<" + E's descriptor + ">;". Single
        // values keep the plain descriptor.
        final String returnTypeDesc = Type.VOID_TYPE.equals(elementType) ? returnType.getDescriptor()
                : "Ljava/util/List<" + elementType.getDescriptor() + ">;";
        final Collection<DbParameter> parameters = statement.getParameters();
        // Parameters become method arguments in collection order, each named by the camel-case
        // form of the parameter name; writeNewParameter and the dynamic items later find their
        // slots by that same name.
        final VarDeclaration[] vars = new VarDeclaration[parameters.size()];
        final String[] paramTypeDesc = new String[parameters.size()];
        int i = 0;
        for (final DbParameter parameter : parameters) {
            final Type parameterType = JavaCodeType.getType(parameter.getType());
            vars[i] = new VarDeclaration(parameterType, toCamelName(parameter.getName()));
            paramTypeDesc[i] = parameterType.getDescriptor();
            ++i;
        }
        final String signature = JavaCodeType.getMethodSignature(returnTypeDesc, paramTypeDesc);
        writeMethod(true, true, toCamelName(statement.getName()), signature, returnType, vars, null, new MethodWriter() {
            @Override
            public void write(final MethodVisitor mv, final JavaCodeLocalVarsContext vctx) {
                // Each generated method first calls AbstractDao.checkState on this, before any SQL
                // is built or any session is opened.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ADAO.getInternalName(), "checkState",
                        Type.getMethodDescriptor(Type.VOID_TYPE, new Type[0]), false);
                final String staticSql;
                if (statement instanceof DbStatement) {
                    final DbStatement stmt = (DbStatement) statement;
                    // When every text is static, the SQL is joined with newlines at generation
                    // time and emitted as a constant, and no StringBuilder local is created.
                    if (stmt.getTexts().stream().allMatch(txt -> txt instanceof DbStaticText)) {
                        staticSql = stmt.getTexts().stream().map(txt -> ((DbStaticText) txt).getText())
                                .collect(Collectors.joining("\n"));
                    } else {
                        // Any dynamic text switches to runtime building. staticSql stays empty,
                        // which tells writeSessionQuery to read the "sql" local instead. The
                        // builder must be declared before writeSQLString, which looks up "sql" by
                        // name.
                        staticSql = "";
                        writeSQLStringBuilder(mv, "sql", vctx);
                        writeSQLString(mv, stmt, vctx);
                    }
                } else if (statement instanceof DbProcedure) {
                    // A procedure's text is always used as a constant.
                    staticSql = ((DbProcedure) statement).getText();
                } else {
                    staticSql = "";
                }
                // The session is opened after the SQL is built, so its slot follows the sql and
                // dynamic-block locals; writeQuery and its helpers look up "session" by name.
                writeNewSession(mv, vctx);
                writeQuery(mv, statement, staticSql, returnType, elementType, vctx);
                // The deepest point is a Date default: the Optional, then NEW, DUP and a long.
                setStackSize(Math.max(5, vctx.getAllNames(true).size() + 1));
            }
        });
    }

    /**
     * The generated setMaximumRows(int) forwards to setMaximumRowsPrivate and returns this for
     * chaining. The value only affects the next list query, because writeResetPaging sets it back
     * to 0 after that query.
     */
    private void onWriteSetMaximumRows(final Type self) {
        writeMethod(true, true, "setMaximumRows", self,
                new VarDeclaration[] { new VarDeclaration(Type.INT_TYPE, "value") }, null, new MethodWriter() {
                    @Override
                    public void write(final MethodVisitor mv, final JavaCodeLocalVarsContext vctx) {
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitVarInsn(Opcodes.ILOAD, vctx.getVarIndex("value"));
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ADAO.getInternalName(), "setMaximumRowsPrivate",
                                DAO_SET_PAGE_DESC, false);
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitInsn(Opcodes.ARETURN);
                    }
                });
    }

    /**
     * The generated setStartRowIndex(int) mirrors setMaximumRows: it forwards to
     * setStartRowIndexPrivate and returns this; the value is also zeroed after the next list
     * query.
     */
    private void onWriteSetStartRowIndex(final Type self) {
        writeMethod(true, true, "setStartRowIndex", self,
                new VarDeclaration[] { new VarDeclaration(Type.INT_TYPE, "value") }, null, new MethodWriter() {
                    @Override
                    public void write(final MethodVisitor mv, final JavaCodeLocalVarsContext vctx) {
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitVarInsn(Opcodes.ILOAD, vctx.getVarIndex("value"));
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ADAO.getInternalName(), "setStartRowIndexPrivate",
                                DAO_SET_PAGE_DESC, false);
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitInsn(Opcodes.ARETURN);
                    }
                });
    }

    /**
     * Emits code that leaves one built Parameter on the operand stack. Each builder setter returns
     * the builder, so the builder stays on the stack through the chain. The type, size and match
     * setters are emitted only when the value differs from STRING, 0 and EXACT respectively.
     */
    private void writeNewParameter(final MethodVisitor mv, final DbParameter parameter,
                                   final JavaCodeLocalVarsContext vctx) {
        // 生成 tempParameterBuilder = sessionFactory.newParameter(parameter.getName());
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, getInternalName(), "getSessionFactory",
                Type.getMethodDescriptor(SESSION_FACTORY, new Type[0]), false);
        // The raw parameter name is passed to newParameter, while the method argument holding the
        // value uses the camel-case form of that name.
        mv.visitLdcInsn(parameter.getName());
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, Type.getInternalName(SessionFactory.class), "newParameter",
                Type.getMethodDescriptor(PARAMETER_BUILDER, new Type[] { JavaCodeType.STRING }), true);

        // 生成 tempParameterBuilder.setType(parameter.getType());
        if (parameter.getType() != DbParameterType.STRING) {
            // The DbParameterType constant's name is used as the field name in ParameterType, so
            // the two enums must share constant names for the generated GETSTATIC to link.
            mv.visitFieldInsn(Opcodes.GETSTATIC, PARAMETER_TYPE.getInternalName(), parameter.getType().name(),
                    PARAMETER_TYPE.getDescriptor());
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(ParameterBuilder.class), "setType",
                    Type.getMethodDescriptor(PARAMETER_BUILDER, new Type[] { PARAMETER_TYPE }), false);
        }
        // 生成 tempParameterBuilder.setSize(parameter.getSize());
        if (parameter.getSize() != 0) {
            // The size is pushed as an int constant, matching setSize(int).
            mv.visitLdcInsn(parameter.getSize());
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(ParameterBuilder.class), "setSize",
                    Type.getMethodDescriptor(PARAMETER_BUILDER, new Type[] { Type.INT_TYPE }), false);
        }
        // 生成 tempParameterBuilder.setMatch(parameter.getMatch());
        if (!DbParameterMatch.EXACT.equals(parameter.getMatch())) {
            // As with the type, the DbParameterMatch constant's name must exist as a field of
            // MatchType.
            mv.visitFieldInsn(Opcodes.GETSTATIC, MATCH_TYPE.getInternalName(), parameter.getMatch().name(),
                    MATCH_TYPE.getDescriptor());
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(ParameterBuilder.class), "setMatch",
                    Type.getMethodDescriptor(PARAMETER_BUILDER, new Type[] { MATCH_TYPE }), false);
        }
        // 生成 tempParameterBuilder.setValue(参数对应的方法参数值);
        mv.visitVarInsn(Opcodes.ALOAD, vctx.getVarIndex(toCamelName(parameter.getName())));
        // The value is loaded with ALOAD, so the argument slot holds a reference, and it is passed
        // as Object.
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(ParameterBuilder.class), "setValue",
                Type.getMethodDescriptor(PARAMETER_BUILDER, new Type[] { JavaCodeType.OBJECT }), false);
        // 生成 tempParameterBuilder.build();
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(ParameterBuilder.class), "build",
                Type.getMethodDescriptor(PARAMETER, new Type[0]), false);
    }

    /**
     * Registers a local named varName before looking up its index, then stores a new empty
     * StringBuilder in it; writeSQLString and writeSessionQuery rely on the name "sql".
     */
    private void writeSQLStringBuilder(final MethodVisitor mv, final String varName,
                                       final JavaCodeLocalVarsContext vctx) {
        // 生成 StringBuilder varName = new StringBuilder();
        vctx.pushVar(varName, JavaCodeType.STRING_BUILDER);
        final int sqlIndex = vctx.getVarIndex(varName);
        mv.visitTypeInsn(Opcodes.NEW, JavaCodeType.STRING_BUILDER.getInternalName());
        mv.visitInsn(Opcodes.DUP);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, JavaCodeType.STRING_BUILDER.getInternalName(), "<init>", "()V",
                false);
        mv.visitVarInsn(Opcodes.ASTORE, sqlIndex);
    }

    /**
     * Emits runtime appends of each text piece to the "sql" builder. Null or empty texts abort
     * generation with a CodeException that carries the statement's line info.
     */
    private void writeSQLString(final MethodVisitor mv, final DbStatement statement,
                                final JavaCodeLocalVarsContext vctx) {
        final int sqlIndex = vctx.getVarIndex("sql");
        final Collection<DbText> texts = statement.getTexts();
        if (texts == null || texts.isEmpty()) {
            throw new CodeException("empty sql text", statement.getLineInfo());
        }
        // 生成 sql.append("sql_string");
        boolean hasDynamicBlock = false;
        // Static pieces are trimmed and given one trailing space so adjacent pieces stay
        // separated; for example "  where x = 1\n" becomes "where x = 1 ". Blank pieces emit
        // nothing.
        for (final DbText text : texts) {
            if (text instanceof DbStaticText) {
                final String staticText = ((DbStaticText) text).getText();
                if (StringUtils.isBlank(staticText)) {
                    continue;
                }
                mv.visitVarInsn(Opcodes.ALOAD, sqlIndex);
                mv.visitLdcInsn(staticText.trim() + " ");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "append",
                        JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
                // append returns the builder; POP drops it so the stack is empty between pieces.
                mv.visitInsn(Opcodes.POP);
            } else if (text instanceof DbDynamicText) {
                final int flagIndex;
                final int dynamicSqlIndex;
                // The two block locals are declared only on the first dynamic block. Later blocks
                // reuse the same slots, and each block reinitialises them below.
                if (hasDynamicBlock) {
                    flagIndex = vctx.getVarIndex("dynamicBlockFlag");
                    dynamicSqlIndex = vctx.getVarIndex("dynamicBlockSql");
                } else {
                    vctx.pushVar("dynamicBlockFlag", Type.BOOLEAN_TYPE);
                    vctx.pushVar("dynamicBlockSql", JavaCodeType.STRING_BUILDER);
                    flagIndex = vctx.getVarIndex("dynamicBlockFlag");
                    dynamicSqlIndex = vctx.getVarIndex("dynamicBlockSql");
                    hasDynamicBlock = true;
                }
                final DbDynamicText dynamicText = (DbDynamicText) text;
                // 生成 boolean dynamicBlockFlag = false;
                mv.visitInsn(Opcodes.ICONST_0);
                // The flag records whether any item of the current block has been appended; it
                // starts false for each block, and each block also gets a new StringBuilder.
                mv.visitVarInsn(Opcodes.ISTORE, flagIndex);
                // 生成 StringBuilder dynamicBlockSql = new StringBuilder();
                mv.visitTypeInsn(Opcodes.NEW, JavaCodeType.STRING_BUILDER.getInternalName());
                mv.visitInsn(Opcodes.DUP);
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, JavaCodeType.STRING_BUILDER.getInternalName(), "<init>",
                        "()V", false);
                mv.visitVarInsn(Opcodes.ASTORE, dynamicSqlIndex);
                for (final DbDynamicTextItem item : ((DbDynamicText) text).getItems()) {
                    // Each item loads its parameter's value from the argument named by the
                    // camel-case form of the item's parameter name, so the item must refer to a
                    // declared statement parameter.
                    mv.visitVarInsn(Opcodes.ALOAD, vctx.getVarIndex(toCamelName(item.getParameterName())));
                    String conditionName = "";
                    String conditionDesc = "";
                    // For the two-argument conditions, the item's value string is pushed after the
                    // parameter value, matching the (Object, String) descriptor. Any other dynamic
                    // type aborts generation with a CodeException at the item's line.
                    switch (item.getDynamicType()) {
                        case IS_NULL:
                            conditionName = "isNull";
                            conditionDesc = CONDITIONS_METHOD1_DESC;
                            break;
                        case IS_NOT_NULL:
                            conditionName = "isNotNull";
                            conditionDesc = CONDITIONS_METHOD1_DESC;
                            break;
                        case IS_EMPTY:
                            conditionName = "isEmpty";
                            conditionDesc = CONDITIONS_METHOD1_DESC;
                            break;
                        case IS_NOT_EMPTY:
                            conditionName = "isNotEmpty";
                            conditionDesc = CONDITIONS_METHOD1_DESC;
                            break;
                        case IS_NULL_OR_EMPTY:
                            conditionName = "isNullOrEmpty";
                            conditionDesc = CONDITIONS_METHOD1_DESC;
                            break;
                        case EQUALS:
                            conditionName = "equals";
                            conditionDesc = CONDITIONS_METHOD2_DESC;
                            mv.visitLdcInsn(item.getValue());
                            break;
                        case NOT_EQUALS:
                            conditionName = "notEquals";
                            conditionDesc = CONDITIONS_METHOD2_DESC;
                            mv.visitLdcInsn(item.getValue());
                            break;
                        case IN:
                            conditionName = "in";
                            conditionDesc = CONDITIONS_METHOD2_DESC;
                            mv.visitLdcInsn(item.getValue());
                            break;
                        case NOT_IN:
                            conditionName = "notIn";
                            conditionDesc = CONDITIONS_METHOD2_DESC;
                            mv.visitLdcInsn(item.getValue());
                            break;
                        default:
                            throw new CodeException("unknown dynamic type \"" + item.getDynamicType() + "\".",
                                    item.getLineInfo());
                    }
                    // The static Conditions call leaves a boolean; IFEQ then jumps to
                    // nextItemLabel when it is false, so the item's text is skipped.
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, CONDITIONS.getInternalName(), conditionName, conditionDesc,
                            false);
                    final String itemText = item.getText().trim();
                    final Label noJointLabel = new Label();
                    final Label appendEndLabel = new Label();
                    final Label nextItemLabel = new Label();
                    mv.visitJumpInsn(Opcodes.IFEQ, nextItemLabel);
                    {
                        mv.visitVarInsn(Opcodes.ALOAD, dynamicSqlIndex);
                        mv.visitVarInsn(Opcodes.ILOAD, flagIndex);
                        // The flag chooses the text. The first satisfied item is appended alone,
                        // and later ones are prefixed by the block's joint. For example, with
                        // joint "AND" and items "a = ?" and "b = ?", both true gives "a = ? AND b
                        // = ? ", while only the second true gives "b = ? ".
                        mv.visitJumpInsn(Opcodes.IFEQ, noJointLabel);
                        {
                            mv.visitLdcInsn(dynamicText.getJoint() + " " + itemText + " ");
                        }
                        {
                            mv.visitJumpInsn(Opcodes.GOTO, appendEndLabel);
                            {
                                mv.visitLabel(noJointLabel);
                                // These labels are jump targets, so each needs a frame: at
                                // noJointLabel the block builder is on the stack, and at
                                // appendEndLabel the builder and the chosen String are.
                                writeFullFrame(mv, vctx, JavaCodeType.STRING_BUILDER);
                                mv.visitLdcInsn(itemText + " ");
                            }
                        }
                        mv.visitLabel(appendEndLabel);
                        writeFullFrame(mv, vctx, JavaCodeType.STRING_BUILDER, JavaCodeType.STRING);
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "append",
                                JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
                        mv.visitInsn(Opcodes.POP);
                        // Set only after a successful append, so the next satisfied item in this
                        // block gets the joint.
                        mv.visitInsn(Opcodes.ICONST_1);
                        mv.visitVarInsn(Opcodes.ISTORE, flagIndex);
                    }
                    mv.visitLabel(nextItemLabel);
                    // Stack is empty and locals unchanged from the preceding frame, so F_SAME
                    // suffices.
                    mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                }
                // The block contributes only if at least one item matched, in the order prepend,
                // block text, append. For example, prepend "WHERE" with block text "a = ? " gives
                // "WHERE a = ? ". If no item matched, nothing is added, including the prepend.
                final Label skipBlockLabel = new Label();
                // 如果flag是false
                mv.visitVarInsn(Opcodes.ILOAD, flagIndex);
                // 跳过后续操作
                mv.visitJumpInsn(Opcodes.IFEQ, skipBlockLabel);
                {
                    // sql.append(dynamicText.getPrepend() + " ");
                    if (!dynamicText.getPrepend().isEmpty()) {
                        mv.visitVarInsn(Opcodes.ALOAD, sqlIndex);
                        mv.visitLdcInsn(dynamicText.getPrepend().trim() + " ");
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(),
                                "append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
                        mv.visitInsn(Opcodes.POP);
                    }
                    // 生成 sql.append(dynamicBlockSql.toString());
                    mv.visitVarInsn(Opcodes.ALOAD, sqlIndex);
                    mv.visitVarInsn(Opcodes.ALOAD, dynamicSqlIndex);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "toString",
                            Type.getMethodDescriptor(JavaCodeType.STRING, new Type[0]), false);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "append",
                            JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
                    mv.visitInsn(Opcodes.POP);
                    // sql.append(dynamicText.getAppend() + " ");
                    if (!dynamicText.getAppend().isEmpty()) {
                        mv.visitVarInsn(Opcodes.ALOAD, sqlIndex);
                        mv.visitLdcInsn(dynamicText.getAppend().trim() + " ");
                        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(),
                                "append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
                        mv.visitInsn(Opcodes.POP);
                    }
                }
                mv.visitLabel(skipBlockLabel);
                mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            } else {
                // Any other DbText subtype is rejected through Validators.invalidate.
                Validators.invalidate(statement, "statement");
                // 不可能的代码路径。
            }
        }
    }

    /**
     * Declares the "session" local and stores getSessionFactory().newSession() in it; every later
     * session call loads it from this slot.
     */
    private void writeNewSession(final MethodVisitor mv, final JavaCodeLocalVarsContext vctx) {
        // 生成 Session session = getSessionFactory().newSession();
        vctx.pushVar("session", SESSION);
        final int varIndex = vctx.getVarIndex("session");
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, getInternalName(), "getSessionFactory",
                Type.getMethodDescriptor(SESSION_FACTORY, new Type[0]), false);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION_FACTORY.getInternalName(), "newSession",
                Type.getMethodDescriptor(SESSION, new Type[0]), true);
        mv.visitVarInsn(Opcodes.ASTORE, varIndex);
    }

    /**
     * Wraps the query in a catch-all. The normal path commits (if the statement is not read-only),
     * closes the session and returns; the exception path stores the Throwable, closes the session
     * and rethrows it.
     */
    private void writeQuery(final MethodVisitor mv, final DbAbstractStatement statement, final String staticSql,
                            final Type returnType, final Type elementType, final JavaCodeLocalVarsContext vctx) {
        // 生成 try {
        final Label beginTryBlock = new Label();
        final Label normalBlock = new Label();
        final Label catchBlock = new Label();
        final Label finallyBlock = new Label();
        // Two ranges go to the same handler with a null type, meaning any Throwable: the first
        // covers the query and commit, and the second covers the handler's own store of the
        // exception.
        mv.visitTryCatchBlock(beginTryBlock, normalBlock, catchBlock, null);
        mv.visitTryCatchBlock(catchBlock, finallyBlock, catchBlock, null);
        mv.visitLabel(beginTryBlock);
        // "result" is declared inside the try and popped after the return, so the handler's frame
        // does not list it.
        vctx.pushVar("result", JavaCodeType.OBJECT);
        writeSessionQuery(mv, statement, staticSql, returnType, elementType, vctx);
        // 不是只读SQL，需要提交事务。
        if (!statement.isReadonly()) {
            mv.visitVarInsn(Opcodes.ALOAD, vctx.getVarIndex("session"));
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION.getInternalName(), "commit", "()V", true);
        }
        mv.visitLabel(normalBlock);
        writeCloseQuietly(mv, vctx);
        writeReturn(mv, returnType, vctx);
        vctx.popVar();
        // 生成 } catch (Throwable ex) {
        mv.visitLabel(catchBlock);
        // Handler frame: the locals as vctx now holds them (without "result") and one Throwable on
        // the stack.
        writeFullFrame(mv, vctx, JavaCodeType.THROWABLE);
        vctx.pushVar("ex", JavaCodeType.THROWABLE);
        final int exIndex = vctx.getVarIndex("ex");
        mv.visitVarInsn(Opcodes.ASTORE, exIndex);
        // finallyBlock ends the second protected range just after the exception is stored; the
        // same exception object is then rethrown unchanged.
        mv.visitLabel(finallyBlock);
        writeCloseQuietly(mv, vctx);
        mv.visitVarInsn(Opcodes.ALOAD, exIndex);
        // 生成 throw ex; }
        mv.visitInsn(Opcodes.ATHROW);
    }

    /**
     * Result types that get paging applied before the query, the ROWNUM wrapper for SQL
     * statements, and paging reset afterwards.
     */
    private static final Set<ResultType> LIST_RESULT_TYPES = EnumSet.of(ResultType.ENTITIES, ResultType.LIST_OBJECTS,
            ResultType.LIST_BINARY, ResultType.LIST_BOOLEAN, ResultType.LIST_DATE, ResultType.LIST_DECIMAL,
            ResultType.LIST_DOUBLE, ResultType.LIST_INTEGER, ResultType.LIST_STRING);

    /**
     * Loads the session once, then chains parameters, paging and the auto key onto it, since each
     * call returns the Session. It then pushes the SQL and mapper, invokes the query, and stores
     * the value in "result".
     */
    private void writeSessionQuery(final MethodVisitor mv, final DbAbstractStatement statement, final String staticSql,
                                   final Type returnType, final Type elementType, final JavaCodeLocalVarsContext vctx) {
        Validators.notNull(mv, "mv");
        Validators.notNull(statement, "statement");
        Validators.notNull(returnType, "returnType");
        Validators.notNull(vctx, "vctx");

        // 增加查询参数(paging, parameters)，然后执行查询并保存返回值。
        //
        // result = session.query([mapper, ] staticSql.isEmpty() ? sql.toString() : staticSql);
        // 获取Session实例。
        mv.visitVarInsn(Opcodes.ALOAD, vctx.getVarIndex("session"));
        // 添加查询参数。
        writeParametersToQuery(mv, statement.getParameters(), vctx);
        // Paging is chained after all parameters, only for list result types.
        final ResultType resultType = statement.getResultType();
        // 如果是列表返回结果。
        if (LIST_RESULT_TYPES.contains(resultType)) {
            // 查询必须了分页处理。
            writePagingToQuery(mv, vctx);
        }
        final String autoKey;
        if (statement instanceof DbStatement) {
            autoKey = ((DbStatement) statement).getAutoKey();
        } else {
            autoKey = "";
        }
        // 更新语句，并且设置了自动主键的场合。
        if (resultType == ResultType.UPDATED_COUNT && statement instanceof DbStatement && !autoKey.isEmpty()) {
            mv.visitLdcInsn(autoKey);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION.getInternalName(), "setAutoKey",
                    SESSION_SET_AUTO_KEY_DESC, true);
        }
        // 生成sql/procedure语句的特殊处理。
        final String queryName;
        final String querySingleName;
        final String updateName;
        // Procedures call the Proc variants of the same three Session methods; the arguments and
        // stack layout are identical.
        if (statement instanceof DbStatement) {
            queryName = "query";
            querySingleName = "querySingle";
            updateName = "update";
        } else if (statement instanceof DbProcedure) {
            queryName = "queryProc";
            querySingleName = "querySingleProc";
            updateName = "updateProc";
        } else {
            throw new IllegalArgumentException("unknown statement " + statement);
        }
        // 生成sql字符串。
        if (LIST_RESULT_TYPES.contains(resultType) && statement instanceof DbStatement) {
            if (!staticSql.isEmpty()) {
                mv.visitLdcInsn("SELECT * FROM (\n" + staticSql.trim() + "\n) WHERE ROWNUM <= 2000");
            } else {
                // Dynamic SQL is wrapped at runtime: insert(0, prefix), append(suffix), then
                // toString. Each builder call returns the builder, so they chain on the stack.
                mv.visitVarInsn(Opcodes.ALOAD, vctx.getVarIndex("sql"));
                writeLoadConst(mv, 0);
                mv.visitLdcInsn("SELECT * FROM (\n");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "insert",
                        JavaCodeType.STRING_BUILDER_PREPEND_DESC, false);
                mv.visitLdcInsn("\n) WHERE ROWNUM <= 2000");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "append",
                        JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "toString",
                        Type.getMethodDescriptor(JavaCodeType.STRING, new Type[0]), false);
            }
        } else if (!staticSql.isEmpty()) {
            // Static SQL for non-list results is only trimmed.
            mv.visitLdcInsn(staticSql.trim());
        } else {
            mv.visitVarInsn(Opcodes.ALOAD, vctx.getVarIndex("sql"));
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "toString",
                    Type.getMethodDescriptor(JavaCodeType.STRING, new Type[0]), false);
        }
        // 构造查询语句。
        switch (resultType) {
            // The mapper is built for the element type; the returned List is wrapped by
            // Collections.unmodifiableList.
            case ENTITIES: {
                writeMapper(mv, elementType, vctx);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION.getInternalName(), queryName, SESSION_QUERY_DESC,
                        true);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, JavaCodeType.COLLECTIONS.getInternalName(),
                        "unmodifiableList", JavaCodeType.COLLECTIONS_UNMODIFIABLE_LIST_DESC, false);
                break;
            }
            // orElse(null) turns a missing row into null, and the cast restores the entity type
            // from Object.
            case ENTITY: {
                writeMapper(mv, returnType, vctx);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION.getInternalName(), querySingleName,
                        SESSION_QUERY_SINGLE_DESC, true);
                mv.visitInsn(Opcodes.ACONST_NULL);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.OPTIONAL.getInternalName(), "orElse",
                        OPTIONAL_OR_ELSE_DESC, false);
                writeCheckCast(mv, returnType);
                break;
            }
            case STRING:
            case INTEGER:
            case DOUBLE:
            case BOOLEAN:
            case DECIMAL:
            case DATETIME:
            // When no row is found, orElse returns the value that writeDefaultValue pushed; the
            // cast then restores the declared return type.
            case BINARY: {
                writeMapper(mv, returnType, vctx);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION.getInternalName(), querySingleName,
                        SESSION_QUERY_SINGLE_DESC, true);
                writeDefaultValue(mv, returnType, vctx);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.OPTIONAL.getInternalName(), "orElse",
                        OPTIONAL_OR_ELSE_DESC, false);
                writeCheckCast(mv, returnType);
                break;
            }
            case OBJECTS: {
                writeMapper(mv, returnType, vctx);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION.getInternalName(), querySingleName,
                        SESSION_QUERY_SINGLE_DESC, true);
                writeDefaultValue(mv, returnType, vctx);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaCodeType.OPTIONAL.getInternalName(), "orElse",
                        OPTIONAL_OR_ELSE_DESC, false);
                // OBJECTS casts directly to the return type's internal name instead of going
                // through writeCheckCast.
                mv.visitTypeInsn(Opcodes.CHECKCAST, returnType.getInternalName());
                break;
            }
            case LIST_STRING:
            case LIST_INTEGER:
            case LIST_DECIMAL:
            case LIST_DATE:
            case LIST_DOUBLE:
            case LIST_BOOLEAN:
            case LIST_BINARY:
            case LIST_OBJECTS: {
                writeMapper(mv, elementType, vctx);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION.getInternalName(), queryName, SESSION_QUERY_DESC,
                        true);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, JavaCodeType.COLLECTIONS.getInternalName(),
                        "unmodifiableList", JavaCodeType.COLLECTIONS_UNMODIFIABLE_LIST_DESC, false);
                break;
            }
            // Update counts need no mapper; the call leaves a primitive int.
            case UPDATED_COUNT: {
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION.getInternalName(), updateName, SESSION_UPDATE_DESC,
                        true);
                break;
            }
            default:
                Validators.invalidate(statement, "statement");
                // 不可能的代码路径。
        }
        final int resultVarIndex = vctx.getVarIndex("result");
        // 保存返回值到result变量中。
        if (Type.INT_TYPE.equals(returnType)) {
            mv.visitVarInsn(Opcodes.ISTORE, resultVarIndex);
        } else if (Type.LONG_TYPE.equals(returnType)) {
            mv.visitVarInsn(Opcodes.LSTORE, resultVarIndex);
        } else {
            mv.visitVarInsn(Opcodes.ASTORE, resultVarIndex);
        }
        // 如果查询了列表，则需要重置分页参数。
        if (LIST_RESULT_TYPES.contains(resultType)) {
            // Zeroes both paging values after a list query, so a caller's paging settings apply to
            // one query only.
            writeResetPaging(mv, vctx);
        }
        // 更新语句，并且设置了自动主键的场合，需要返回自动主键。
        if (resultType == ResultType.UPDATED_COUNT && !autoKey.isEmpty()) {
            // Runs after the update and before commit: session.getLastRowId(Object class constant)
            // is passed to this.setLastRowId.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, vctx.getVarIndex("session"));
            mv.visitLdcInsn(JavaCodeType.OBJECT);
            mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION.getInternalName(), "getLastRowId",
                    SESSION_GET_LAST_ROW_ID_DESC, true);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, getInternalName(), "setLastRowId", DAO_SET_LAST_ROW_ID_DESC,
                    false);
        }
    }

    /**
     * Pushes one Mapper for the given type, with boxed and primitive forms sharing a mapper. For
     * example, the INTEGER result type resolves to JavaCodeType.LONG and so uses Mapper.LONG.
     */
    private void writeMapper(final MethodVisitor mv, final Type eType, final JavaCodeLocalVarsContext vctx) {
        Validators.notNull(eType, "eType");

        if (JavaCodeType.STRING.equals(eType)) {
            // 加入String映射器。
            mv.visitFieldInsn(Opcodes.GETSTATIC, MAPPER.getInternalName(), "STRING", MAPPER.getDescriptor());
        } else if (JavaCodeType.INTEGER.equals(eType) || Type.INT_TYPE.equals(eType)) {
            // 加入Int映射器。
            mv.visitFieldInsn(Opcodes.GETSTATIC, MAPPER.getInternalName(), "INT", MAPPER.getDescriptor());
        } else if (JavaCodeType.LONG.equals(eType) || Type.LONG_TYPE.equals(eType)) {
            // 加入Long映射器。
            mv.visitFieldInsn(Opcodes.GETSTATIC, MAPPER.getInternalName(), "LONG", MAPPER.getDescriptor());
        } else if (JavaCodeType.DOUBLE.equals(eType) || Type.DOUBLE_TYPE.equals(eType)) {
            // 加入Double映射器。
            mv.visitFieldInsn(Opcodes.GETSTATIC, MAPPER.getInternalName(), "DOUBLE", MAPPER.getDescriptor());
        } else if (JavaCodeType.DECIMAL.equals(eType)) {
            // 加入Decimal映射器。
            mv.visitFieldInsn(Opcodes.GETSTATIC, MAPPER.getInternalName(), "DECIMAL", MAPPER.getDescriptor());
        } else if (JavaCodeType.DATE.equals(eType)) {
            // 加入Date映射器。
            mv.visitFieldInsn(Opcodes.GETSTATIC, MAPPER.getInternalName(), "DATE", MAPPER.getDescriptor());
        } else if (JavaCodeType.BOOLEAN.equals(eType) || Type.BOOLEAN_TYPE.equals(eType)) {
            // 加入Boolean映射器。
            mv.visitFieldInsn(Opcodes.GETSTATIC, MAPPER.getInternalName(), "BOOL", MAPPER.getDescriptor());
        } else if (JavaCodeType.BYTES.equals(eType)) {
            // 加入Bytes映射器。
            mv.visitFieldInsn(Opcodes.GETSTATIC, MAPPER.getInternalName(), "BINARY", MAPPER.getDescriptor());
        } else if (JavaCodeType.OBJECTS.equals(eType)) {
            // 加入Objects映射器。
            mv.visitFieldInsn(Opcodes.GETSTATIC, MAPPER.getInternalName(), "OBJECTS", MAPPER.getDescriptor());
        } else {
            // 加入Bean映射器。
            final String mapperName = eType.getInternalName() + "Mapper";
            // Any other type is treated as an entity: a class named by its internal name plus
            // "Mapper" is created with its no-arg constructor; for example "pkg/Order" gives
            // "pkg/OrderMapper". That class must exist with an accessible no-arg constructor.
            mv.visitTypeInsn(Opcodes.NEW, mapperName);
            mv.visitInsn(Opcodes.DUP);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, mapperName, "<init>", "()V", false);
        }
    }

    /**
     * Expects the session on the stack and leaves it there, copying the DAO's startRowIndex and
     * maximumRows onto it.
     */
    private void writePagingToQuery(final MethodVisitor mv, final JavaCodeLocalVarsContext vctx) {
        // 设置当前DAO的startRowIndex。
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ADAO.getInternalName(), "getStartRowIndex", DAO_GET_PAGE_DESC, false);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION.getInternalName(), "setStartRowIndex", SESSION_SET_PAGE_DESC,
                true);
        // 设置当前DAO的maximumRows。
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ADAO.getInternalName(), "getMaximumRows", DAO_GET_PAGE_DESC, false);
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION.getInternalName(), "setMaximumRows", SESSION_SET_PAGE_DESC,
                true);
    }


    /**
     * Sets both paging values on this to 0 through the private setters, leaving the stack as it
     * found it.
     */
    private void writeResetPaging(final MethodVisitor mv, final JavaCodeLocalVarsContext vctx) {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        writeLoadConst(mv, 0);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ADAO.getInternalName(), "setStartRowIndexPrivate", DAO_SET_PAGE_DESC,
                false);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        writeLoadConst(mv, 0);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ADAO.getInternalName(), "setMaximumRowsPrivate", DAO_SET_PAGE_DESC,
                false);
    }

    /**
     * For each parameter, builds a Parameter and passes it to session.addParameter, whose Session
     * result keeps the session on the stack for the next call. A null collection emits nothing.
     */
    private void writeParametersToQuery(final MethodVisitor mv, final Collection<DbParameter> parameters,
                                        final JavaCodeLocalVarsContext vctx) {
        if (parameters != null) {
            // 生成 session.addParameter(parameter)
            for (final DbParameter parameter : parameters) {
                writeNewParameter(mv, parameter, vctx);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, SESSION.getInternalName(), "addParameter",
                        SESSION_ADD_PARAMETER_DESC, true);
            }
        }
    }

    /**
     * Calls the inherited closeQuietly(Session) on this with the session local; it is emitted on
     * both the normal path and the exception path.
     */
    private void writeCloseQuietly(final MethodVisitor mv, final JavaCodeLocalVarsContext vctx) {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitVarInsn(Opcodes.ALOAD, vctx.getVarIndex("session"));
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, getInternalName(), "closeQuietly",
                Type.getMethodDescriptor(Type.VOID_TYPE, new Type[] { Type.getType(Session.class) }), false);
    }

    /**
     * Maps a result type to its (return type, element type) pair; element types are VOID_TYPE for
     * single values. An unknown type is passed to Validators.invalidate, and null is returned if
     * that returns.
     */
    private ImmutablePair<Type, Type> getReturnType(final ResultType rt, final Type entityType) {
        switch (rt) {
            case ENTITIES:
                return ImmutablePair.of(JavaCodeType.LIST, entityType);
            case ENTITY:
                // ENTITY returns the entity type itself, which is VOID_TYPE when the statement
                // names no entity.
                return ImmutablePair.of(entityType, Type.VOID_TYPE);
            case STRING:
                return ImmutablePair.of(JavaCodeType.STRING, Type.VOID_TYPE);
            case INTEGER:
                // INTEGER maps to JavaCodeType.LONG rather than a primitive int; only
                // UPDATED_COUNT returns primitive int.
                return ImmutablePair.of(JavaCodeType.LONG, Type.VOID_TYPE);
            case DOUBLE:
                return ImmutablePair.of(JavaCodeType.DOUBLE, Type.VOID_TYPE);
            case BOOLEAN:
                return ImmutablePair.of(JavaCodeType.BOOLEAN, Type.VOID_TYPE);
            case DECIMAL:
                return ImmutablePair.of(JavaCodeType.DECIMAL, Type.VOID_TYPE);
            case DATETIME:
                return ImmutablePair.of(JavaCodeType.DATE, Type.VOID_TYPE);
            case BINARY:
                return ImmutablePair.of(JavaCodeType.BYTES, Type.VOID_TYPE);
            case OBJECTS:
                return ImmutablePair.of(JavaCodeType.OBJECTS, Type.VOID_TYPE);
            case LIST_STRING:
                return ImmutablePair.of(JavaCodeType.LIST, JavaCodeType.STRING);
            case LIST_INTEGER:
                return ImmutablePair.of(JavaCodeType.LIST, JavaCodeType.LONG);
            case LIST_DECIMAL:
                return ImmutablePair.of(JavaCodeType.LIST, JavaCodeType.DECIMAL);
            case LIST_DATE:
                return ImmutablePair.of(JavaCodeType.LIST, JavaCodeType.DATE);
            case LIST_DOUBLE:
                return ImmutablePair.of(JavaCodeType.LIST, JavaCodeType.DOUBLE);
            case LIST_BOOLEAN:
                return ImmutablePair.of(JavaCodeType.LIST, JavaCodeType.BOOLEAN);
            case LIST_BINARY:
                return ImmutablePair.of(JavaCodeType.LIST, JavaCodeType.BYTES);
            case LIST_OBJECTS:
                return ImmutablePair.of(JavaCodeType.LIST, JavaCodeType.OBJECTS);
            case UPDATED_COUNT:
                return ImmutablePair.of(Type.INT_TYPE, Type.VOID_TYPE);
            default:
                Validators.invalidate(rt, "rt");
                // 不可能的代码路径。
                return null;
        }
    }

}
