/*
 * Builds the bytes of one JVM class with ASM: the constructor turns the class name, package, super
 * type and interfaces into internal names and access flags, and render writes the class header,
 * runs the onWriteFields and onWriteMethods hooks, then closes the class and returns the
 * ClassWriter's bytes. Subclasses emit members from those hooks through writeField,
 * writeStaticField and writeMethod, so each member lands between the header and visitEnd. The
 * ClassWriter is created without compute flags, so writeMethod supplies max sizes itself and
 * frames come from writeFullFrame. Static helpers emit constant loads, default values, casts and
 * typed load, store and return opcodes for method bodies.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.TraceClassVisitor;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.commons.Validators;

/**
 * 用于书写Java-Class的抽象基类.
 */
abstract class JavaCodeClassWriter {
    // byte-code version 51表示byte-code必须使用Java 1.7
    private static final int BYTE_CODE_VERSION = Opcodes.V1_7;
    /**
     * Kept only to be handed back by getSource; nothing in rendering reads it.
     */
    private final String source;
    private final String internalName;
    /**
     * Class access flags fixed at construction: ACC_PUBLIC and ACC_FINAL follow the flags, and
     * ACC_SUPER is added only when a super type is given and differs from Object, so a null or
     * Object super type leaves it out.
     */
    private final int modifier;
    private final String superInternalName;
    /**
     * Internal names of the implemented interfaces; render writes them into the class header
     * through getInterfaceInternalNames.
     */
    private final String[] interfaceInternalNames;
    /**
     * The writer whose bytes render returns; created with flag 0, so ASM computes neither max
     * stack, max locals nor stack map frames, and each must be written explicitly.
     */
    private final ClassWriter cw;
    /**
     * Target of every class-level visit; only render reads cw directly.
     */
    private final ClassVisitor cv;

    /**
     * 局部变量声明类.
     */
    protected static final class VarDeclaration {
        /**
         * Type of the parameter or local; writeMethod pushes it into the locals context, and from
         * there it reaches the method descriptor.
         */
        private final Type type;
        private final String name;
        /**
         * Optional value, null when built with the two-argument constructor; writeMethod does not
         * read it.
         */
        private final Object value;

        public VarDeclaration(Type type, String name) {
            this(type, name, null);
        }

        public VarDeclaration(Type type, String name, Object value) {
            Validators.notNull(type, "type");
            this.type = type;
            // Blank names are rejected and the rest are trimmed, so " id " is stored as "id", and
            // that trimmed form is the key registered in the locals context.
            this.name = Validators.notBlank(name, "name").trim();
            this.value = value;
        }

        public final Type getType() {
            return type;
        }

        public final String getName() {
            return name;
        }

        public final Object getValue() {
            return value;
        }
    }

    /**
     * 类方法体书写类接口.
     * <p>
     * 无需业务代码自己计算<code>stackSize</code>的值.
     */
    protected static abstract class MethodWriter {
        /**
         * Zero means the body did not set a size; writeMethod then falls back to the local
         * variable count plus one.
         */
        private int stackSize = 0;

        /**
         * 写入方法体代码.
         *
         * @param mv   <code>MethodVisitor</code>.
         * @param vctx 局部变量上下文.
         */
        public abstract void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx);

        /**
         * 返回应当输出的<code>stack-size</code>数值，不能小于0.
         *
         * @return 栈尺寸.
         */
        public final int getStackSize() {
            return stackSize;
        }

        /**
         * 设置指令编码所需要的<code>stack-size</code>.尺寸应当不小于0.
         *
         * @param stackSize 栈尺寸.
         */
        protected final void setStackSize(int stackSize) {
            // Must be called from inside write, because writeMethod reads the value only after
            // write returns.
            this.stackSize = stackSize;
        }
    }

    /**
     * 构造.
     *
     * @param source             源代码.
     * @param isPublic           <code>public</code>.
     * @param isFinal            <code>final</code>.
     * @param packageName        包名.
     * @param className          短类名.
     * @param superType          父类.
     * @param interfaceTypes     所接口列表.
     * @param enableTraceVisitor 是否使用跟踪<code>visitor</code>.
     */
    protected JavaCodeClassWriter(
            String source,
            boolean isPublic, boolean isFinal,
            String packageName, String className,
            Type superType,
            Type[] interfaceTypes,
            boolean enableTraceVisitor) {
        this.source = source;
        // 计算修饰符
        modifier = (isPublic ? Opcodes.ACC_PUBLIC : 0)
                | (isFinal ? Opcodes.ACC_FINAL : 0)
                | ((superType != null && !Type.getType(Object.class).equals(superType)) ? Opcodes.ACC_SUPER : 0);
        // A null or empty class name yields an empty internal name, and a blank package yields the
        // bare class name; see getClassInternalName.
        this.internalName = getClassInternalName(packageName, className);
        // 处理父类
        this.superInternalName = superType == null ? Type.getInternalName(Object.class) : superType.getInternalName();
        // 处理所实现接口列表
        this.interfaceInternalNames = Converter.toList(interfaceTypes).parallelStream()
                .map(it -> it.getInternalName())
                .toArray(String[]::new);
        // 构造字节码书写器
        this.cw = new ClassWriter(0);
        // Tracing only adds a text dump on standard output; the TraceClassVisitor forwards each
        // event to cw, which still holds the result.
        this.cv = enableTraceVisitor ? new TraceClassVisitor(cw, new PrintWriter(System.out)) : cw;
    }

    /**
     * 完成类字节码的渲染，返回<code>byte[]</code>.
     *
     * @return byte[]代码.
     */
    public final byte[] render() {
        // 写入类定义
        getClassVisitor().visit(
                BYTE_CODE_VERSION, modifier, getInternalName(), null, getSuperInternalName(), getInterfaceInternalNames());
        // 调用回调以输出Java类各成员
        onWriteFields();
        // Both hooks run after the header visit and before visitEnd, fields first, so members
        // written from them belong to the class being rendered.
        onWriteMethods();
        // 输出类字节码
        getClassVisitor().visitEnd();
        // Bytes come from cw rather than cv, so the optional trace wrapper never changes the
        // output.
        return cw.toByteArray();
    }

    /**
     * 返回正在书写的Java类名(内部表示).
     *
     * @return 类名(内部表示).
     */
    public final String getInternalName() {
        return internalName;
    }

    /**
     * 返回Java类的源代码(参数).
     *
     * @return 源代码.
     */
    protected final String getSource() {
        return source;
    }

    /**
     * 返回正在书写的Java类的父类(内部表示).
     *
     * @return 父类(内部表示).
     */
    protected String getSuperInternalName() {
        // Not final, so a subclass can override it and change the super class that render writes
        // into the header.
        return superInternalName;
    }

    /**
     * 返回正在书写的Java类的接口列表(内部表示).
     *
     * @return 接口列表(内部表示).
     */
    protected String[] getInterfaceInternalNames() {
        // Returns the stored array itself, not a copy, and is overridable like
        // getSuperInternalName.
        return interfaceInternalNames;
    }

    /**
     * 返回<code>ClassVisitor</code>.
     *
     * @return <code>ClassVisitor</code>.
     */
    protected final ClassVisitor getClassVisitor() {
        // Members must be written through this visitor rather than cw so that tracing, when
        // enabled, sees them too.
        return cv;
    }

    /**
     * 书写字段.
     * <p>
     * 默认是<code>private final</code>、无默认值，无泛型参数支持.
     *
     * @param name 字段名.
     * @param type 字段类型.
     */
    protected final void writeField(String name, Type type) {
        // No signature and no constant value are passed, so the field gets no initial value here
        // and is left to generated code, such as a constructor body, to assign.
        getClassVisitor().visitField(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, name, type.getDescriptor(), null, null).visitEnd();
    }

    /**
     * 书写静态字段.
     * <p>
     * 默认是<code>private static final</code>.
     *
     * @param name         字段名.
     * @param type         字段类型.
     * @param defaultValue 默认值.
     */
    protected final void writeStaticField(String name, Type type, Object defaultValue) {
        // The default is kept only for String and primitive field types, the kinds a ConstantValue
        // attribute can hold; for any other type it is dropped, so a DATE field with a default
        // still gets no constant and stays null until a static initializer assigns it. The object
        // must match the field type as ASM expects, such as a Long for a long field.
        Object value = null;
        if (JavaCodeType.STRING.equals(type) || Type.LONG_TYPE.equals(type)
                || Type.INT_TYPE.equals(type) || Type.BOOLEAN_TYPE.equals(type)
                || Type.DOUBLE_TYPE.equals(type) || Type.FLOAT_TYPE.equals(type)
                || Type.BYTE_TYPE.equals(type) || Type.SHORT_TYPE.equals(type)
                || Type.CHAR_TYPE.equals(type)) {
            value = defaultValue;
        }
        getClassVisitor().visitField(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL,
                name, type.getDescriptor(), null, value).visitEnd();
    }

    /**
     * 书写类方法.
     *
     * @param isPublic       是否公有方法.
     * @param isFinal        是否<code>final</code>.
     * @param methodName     方法名.
     * @param returnType     返回类型.
     * @param args           参数列表.
     * @param exceptionTypes 异常列表.
     * @param mw             方法体代码输出器.
     */
    protected final void writeMethod(
            boolean isPublic,
            boolean isFinal,
            String methodName,
            Type returnType,
            VarDeclaration[] args,
            Type[] exceptionTypes,
            MethodWriter mw) {
        // The empty signature is turned into null by the other overload, so the method gets no
        // generic signature.
        writeMethod(isPublic, isFinal, methodName, "", returnType, args, exceptionTypes, mw);
    }

    /**
     * 书写类方法.
     *
     * @param isPublic       是否公有方法.
     * @param isFinal        是否<code>final</code>.
     * @param methodName     方法名.
     * @param signature      泛型签名.
     * @param returnType     返回类型.
     * @param args           参数列表.
     * @param exceptionTypes 异常列表.
     * @param mw             方法体代码输出器.
     */
    protected final void writeMethod(
            boolean isPublic,
            boolean isFinal,
            String methodName, String signature,
            Type returnType,
            VarDeclaration[] args,
            Type[] exceptionTypes,
            MethodWriter mw) {
        // 参数不合法
        Validators.notNull(mw, "mw");
        // 构造局部方法变量上下文
        JavaCodeLocalVarsContext vctx = "<clinit>".equals(methodName)
                ? new JavaCodeLocalVarsContext()
                : new JavaCodeLocalVarsContext(this.getInternalName());
        // 注册输入参数名
        if (args != null) {
            // Arguments are registered in declaration order before visitMethod because the
            // descriptor's parameter types are read back from the context through
            // getAllTypes(false); a null array registers none.
            for (VarDeclaration arg : args) {
                vctx.pushVar(arg.getName(), arg.getType());
            }
        }
        // For the static initializer the flags are forced to ACC_STATIC and isPublic and isFinal
        // are ignored; every other method is written without ACC_STATIC, so it is an instance
        // method. The conditional binds looser than |, so the public and final bits combine only
        // in that second branch.
        int modifier = "<clinit>".equals(methodName)
                ? Opcodes.ACC_STATIC
                : (isPublic ? Opcodes.ACC_PUBLIC : 0)
                | (isFinal ? Opcodes.ACC_FINAL : 0);
        // signature must not be null, since isEmpty is called on it; an empty string means no
        // generic signature, and a null or empty exception array means no throws clause.
        MethodVisitor mv = getClassVisitor().visitMethod(
                modifier,
                // 方法名
                methodName,
                // 返回值类型. void-type 比较特殊
                Type.getMethodDescriptor(returnType == null ? Type.VOID_TYPE : returnType, vctx.getAllTypes(false)),
                // 泛型签名
                signature.isEmpty() ? null : signature,
                // 抛出异常列表(Exception - 内部表示)
                ArrayUtils.isNotEmpty(exceptionTypes)
                        ? Arrays.stream(exceptionTypes).map(Type::getInternalName).toArray(String[]::new)
                        : null);
        // visitCode opens the body, so every instruction the MethodWriter emits follows it.
        mv.visitCode();
        // 委托给方法体代码输出器生成方法体指令
        mw.write(mv, vctx);
        // 生成栈尺寸和本地变量表尺寸
        int varCount = vctx.getAllNames(true).size();
        // Names are counted after write, so locals pushed by the body are included. With four
        // names and no stack size set, this writes max stack 5 and max locals 4; a nonzero stack
        // size from the writer is used as given.
        mv.visitMaxs(mw.getStackSize() == 0 ? varCount + 1 : mw.getStackSize(), varCount);
        mv.visitEnd();
    }

    /**
     * 供子类决定如何输出Java类成员，应当输出所有字段.
     */
    protected void onWriteFields() {
    }

    /**
     * 供子类决定如何输出Java类方法，应当输出所有方法.
     */
    protected void onWriteMethods() {
    }

    private static void writeLocalVariables(JavaCodeLocalVarsContext vctx, MethodVisitor mv, int stackSize) {
        Collection<String> varNames = vctx.getAllNames(true);
        mv.visitMaxs(stackSize == 0 ? varNames.size() : stackSize, varNames.size());
    }

    /**
     * 返回类的内部表示形式.
     *
     * @param packageName 包名，使用.分隔.
     * @param className   短类名.
     * @return 类的内部表示形式.
     */
    protected static String getClassInternalName(String packageName, String className) {
        // A null or empty class name yields an empty string whatever the package.
        if (className == null || className.length() == 0) {
            return "";
        }
        // Without a package the class is in the default package; otherwise dots become slashes, so
        // org.xx.dao and UserDao give org/xx/dao/UserDao.
        if (packageName == null || packageName.length() == 0) {
            return className;
        }
        // 将包名中的.转换为/
        return packageName.replace('.', '/') + '/' + className;
    }

    /**
     * 将字段名/方法名/类名转换为PascalCase名，即首字母大写.
     * <br>可以处理含有分隔符的名称.
     *
     * @param name 名称.
     * @return 名称.
     */
    protected static String toPascalName(String name) {
        Validators.notBlank(name, "name");
        StringBuilder sb = new StringBuilder();
        // white-space
        boolean ws = false;
        // ws is true while inside a word. Letters and digits start a word in upper case and
        // continue it in lower case, an underscore ends the word, a dot becomes a slash and ends
        // it, and any other character is dropped without ending the word. So USER_ID gives UserId,
        // a.b_c gives A/BC and user-name gives Username.
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // 分隔符
            if (ch == '_') {
                if (ws) {
                    ws = false;
                }
            } else {
                if (Character.isLetterOrDigit(ch)) {
                    if (!ws) {
                        ws = true;
                        sb.append(Character.toUpperCase(ch));
                    } else {
                        sb.append(Character.toLowerCase(ch));
                    }
                } else if (ch == '.') {
                    sb.append('/');
                    // 包名 - 称类名开始
                    ws = false;
                }
            }
        }
        // Input with no letter, digit or dot, such as ___, produces nothing; it is reported
        // through Validators.invalidate, and the empty string is returned only if that call comes
        // back.
        if (sb.length() == 0) {
            Validators.invalidate(name, "name");
            return "";
        }
        return sb.toString();
    }

    /**
     * 将字段名/方法名转换为camelCase名，即首字母小写.
     * <br>可以处理含有分隔符的名称.
     *
     * @param name 名称.
     * @return 名称.
     */
    protected static String toCamelName(String name) {
        Validators.notBlank(name, "name");
        StringBuilder sb = new StringBuilder();
        // camel-style
        boolean cs = true;
        // white-space
        boolean ws = false;
        // cs stays true until the first word of a segment starts, so that word begins in lower
        // case and later words begin in upper case; a dot writes a slash and resets cs, so each
        // dotted segment starts lower case again. So USER_NAME gives userName and my.user_id gives
        // my/userId.
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // 分隔符...
            if (ch == '_') {
                if (ws) {
                    ws = false;
                }
            } else {
                if (Character.isLetterOrDigit(ch)) {
                    if (!ws) {
                        ws = true;
                        if (cs) {
                            cs = false;
                            sb.append(Character.toLowerCase(ch));
                        } else {
                            sb.append(Character.toUpperCase(ch));
                        }
                    } else {
                        sb.append(Character.toLowerCase(ch));
                    }
                } else if (ch == '.') {
                    sb.append('/');
                    // 包名 - 需要重新判断一下camel-style
                    cs = true;
                    ws = false;
                }
            }
        }
        // Same empty-result handling as toPascalName: the name is reported and an empty string
        // follows only if invalidate returns.
        if (sb.length() == 0) {
            Validators.invalidate(name, "name");
            return "";
        }
        return sb.toString();
    }

    /**
     * 输出new新数组指令.
     *
     * <code>ANEWARRAY</code>.
     *
     * @param mv          <code>MethodVisitor</code>.
     * @param elementType 元素类型.
     * @param size        数组大小.
     */
    protected static void writeNewArray(MethodVisitor mv, Type elementType, int size) {
        // The count is pushed first because ANEWARRAY pops it and pushes the new array; it creates
        // arrays of reference types only, while byte arrays elsewhere in this class use NEWARRAY.
        writeLoadConst(mv, size);
        mv.visitTypeInsn(Opcodes.ANEWARRAY, elementType.getInternalName());
    }

    /**
     * 以int类型加载常量.
     *
     * @param mv <code>MethodVisitor</code>.
     * @param i  待加载的常量.
     */
    protected static void writeLoadConst(MethodVisitor mv, int i) {
        // Picks the shortest form: ICONST for -1 to 5, BIPUSH for the byte range, SIPUSH for the
        // short range, otherwise an LDC constant. So 100 gives BIPUSH, 1000 gives SIPUSH and 70000
        // gives LDC.
        if (i == 0) {
            mv.visitInsn(Opcodes.ICONST_0);
        } else if (i == 1) {
            mv.visitInsn(Opcodes.ICONST_1);
        } else if (i == 2) {
            mv.visitInsn(Opcodes.ICONST_2);
        } else if (i == 3) {
            mv.visitInsn(Opcodes.ICONST_3);
        } else if (i == 4) {
            mv.visitInsn(Opcodes.ICONST_4);
        } else if (i == 5) {
            mv.visitInsn(Opcodes.ICONST_5);
        } else if (i == -1) {
            mv.visitInsn(Opcodes.ICONST_M1);
        } else if (i <= Byte.MAX_VALUE && i >= Byte.MIN_VALUE) {
            mv.visitIntInsn(Opcodes.BIPUSH, i);
        } else if (i <= Short.MAX_VALUE && i >= Short.MIN_VALUE) {
            mv.visitIntInsn(Opcodes.SIPUSH, i);
        } else {
            mv.visitLdcInsn(i);
        }
    }

    /**
     * 以long类型加载常量.
     *
     * @param mv <code>MethodVisitor</code>.
     * @param l  待加载的常量.
     */
    protected static void writeLoadConst(MethodVisitor mv, long l) {
        // Only 0 and 1 have LCONST forms; other longs go through LDC as a Long constant, which
        // takes two stack slots.
        if (l == 0) {
            mv.visitInsn(Opcodes.LCONST_0);
        } else if (l == 1) {
            mv.visitInsn(Opcodes.LCONST_1);
        } else {
            mv.visitLdcInsn(l);
        }
    }

    /**
     * 以float类型加载常量.
     *
     * @param mv <code>MethodVisitor</code>.
     * @param f  待加载的常量.
     */
    protected static void writeLoadConst(MethodVisitor mv, float f) {
        // FCONST exists for 0, 1 and 2 only; any other float becomes an LDC Float constant.
        if (f == 0) {
            mv.visitInsn(Opcodes.FCONST_0);
        } else if (f == 1) {
            mv.visitInsn(Opcodes.FCONST_1);
        } else if (f == 2) {
            mv.visitInsn(Opcodes.FCONST_2);
        } else {
            mv.visitLdcInsn(f);
        }
    }

    /**
     * 以double类型加载常量.
     *
     * @param mv <code>MethodVisitor</code>.
     * @param d  待加载的常量.
     */
    protected static void writeLoadConst(MethodVisitor mv, double d) {
        // DCONST exists for 0 and 1 only; other doubles become an LDC Double constant taking two
        // stack slots.
        if (d == 0) {
            mv.visitInsn(Opcodes.DCONST_0);
        } else if (d == 1) {
            mv.visitInsn(Opcodes.DCONST_1);
        } else {
            mv.visitLdcInsn(d);
        }
    }

    /**
     * 将对应类型的默认值加载到栈顶.
     *
     * @param mv   <code>MethodVisitor</code>.
     * @param type 字段/变量类型.
     * @param vctx <code>JavaCodeLocalVarsContext</code>.
     */
    protected static void writeDefaultValue(MethodVisitor mv, Type type, JavaCodeLocalVarsContext vctx) {
        // 基础类型和非基础类型混用，分别调用
        if (JavaCodeType.STRING.equals(type)) {
            // String defaults to the empty string, not null.
            mv.visitLdcInsn("");
        } else if (Type.INT_TYPE.equals(type)) {
            writeLoadConst(mv, 0);
        } else if (Type.LONG_TYPE.equals(type)) {
            writeLoadConst(mv, 0L);
        } else if (Type.DOUBLE_TYPE.equals(type)) {
            writeLoadConst(mv, 0d);
        } else if (Type.FLOAT_TYPE.equals(type)) {
            writeLoadConst(mv, 0f);
        } else if (Type.BOOLEAN_TYPE.equals(type)) {
            // Boolean primitives are ints on the JVM stack, so false is pushed as int 0.
            writeLoadConst(mv, 0);
        } else if (JavaCodeType.INTEGER.equals(type)) {
            writeLoadConst(mv, 0);
            // Wrapper defaults are built by pushing the primitive zero and boxing it through the
            // static valueOf method, leaving one reference on the stack.
            mv.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    JavaCodeType.INTEGER.getInternalName(),
                    "valueOf",
                    Type.getMethodDescriptor(JavaCodeType.INTEGER, Type.INT_TYPE),
                    false
            );
        } else if (JavaCodeType.LONG.equals(type)) {
            writeLoadConst(mv, 0L);
            mv.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    JavaCodeType.LONG.getInternalName(),
                    "valueOf",
                    Type.getMethodDescriptor(JavaCodeType.LONG, Type.LONG_TYPE),
                    false
            );
        } else if (JavaCodeType.DOUBLE.equals(type)) {
            writeLoadConst(mv, 0d);
            mv.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    JavaCodeType.DOUBLE.getInternalName(),
                    "valueOf",
                    Type.getMethodDescriptor(JavaCodeType.DOUBLE, Type.DOUBLE_TYPE),
                    false
            );
        } else if (JavaCodeType.FLOAT.equals(type)) {
            writeLoadConst(mv, 0f);
            mv.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    JavaCodeType.FLOAT.getInternalName(),
                    "valueOf",
                    Type.getMethodDescriptor(JavaCodeType.FLOAT, Type.FLOAT_TYPE),
                    false
            );
        } else if (JavaCodeType.BOOLEAN.equals(type)) {
            // Boolean reuses the static FALSE field instead of boxing a zero.
            mv.visitFieldInsn(
                    Opcodes.GETSTATIC,
                    JavaCodeType.BOOLEAN.getInternalName(),
                    "FALSE", JavaCodeType.BOOLEAN.getDescriptor());
        } else if (JavaCodeType.DECIMAL.equals(type)) {
            // The DECIMAL default is read from that type's static ZERO field.
            mv.visitFieldInsn(Opcodes.GETSTATIC,
                    JavaCodeType.DECIMAL.getInternalName(),
                    "ZERO", JavaCodeType.DECIMAL.getDescriptor());
        } else if (JavaCodeType.DATE.equals(type)) {
            // NEW then DUP leaves two references, so INVOKESPECIAL consumes one together with the
            // long argument and leaves the initialized object; at the peak this uses four slots,
            // two references plus the two-slot long.
            mv.visitTypeInsn(Opcodes.NEW, JavaCodeType.DATE.getInternalName());
            mv.visitInsn(Opcodes.DUP);
            // The date is the one returned by DateTimeUtils.minValue, embedded as its getTime
            // milliseconds.
            writeLoadConst(mv, DateTimeUtils.minValue().getTime());
            // init()
            mv.visitMethodInsn(
                    Opcodes.INVOKESPECIAL,
                    JavaCodeType.DATE.getInternalName(),
                    "<init>",
                    Type.getMethodDescriptor(Type.VOID_TYPE, Type.LONG_TYPE),
                    false);
        } else if (JavaCodeType.OBJECTS.equals(type)) {
            // An OBJECTS type defaults to an empty array of OBJECT.
            writeNewArray(mv, JavaCodeType.OBJECT, 0);
        } else if (JavaCodeType.BYTES.equals(type)) {
            // Byte arrays use NEWARRAY with the T_BYTE code rather than ANEWARRAY, giving an empty
            // byte array.
            writeLoadConst(mv, 0);
            mv.visitIntInsn(Opcodes.NEWARRAY, Opcodes.T_BYTE);
        } else {
            // 以上代码没有覆盖到的应该都是object了，目前需要将一个null值放置在栈顶
            mv.visitInsn(Opcodes.ACONST_NULL);
        }
    }

    /**
     * 在类型转换检测成功之后，栈顶下面将是需要进行类型转换的值，
     * 这个方法进行字节码<code>CHECKCAST</code>操作.
     *
     * @param mv   <code>MethodVisitor</code>.
     * @param type 目标类型.
     */
    protected static void writeCheckCast(MethodVisitor mv, Type type) {
        // 基础类型和非基础类型混用，分别调用
        if (JavaCodeType.STRING.equals(type)) {
            // String is not cast but converted by calling toString on the value, so any object is
            // accepted; a null value makes that call throw NullPointerException.
            mv.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    JavaCodeType.OBJECT.getInternalName(),
                    "toString",
                    Type.getMethodDescriptor(JavaCodeType.STRING),
                    false);
        } else if (Type.INT_TYPE.equals(type)) {
            // Opcodes#CHECKCAST指令将栈顶值转型为指定类型
            mv.visitTypeInsn(Opcodes.CHECKCAST, JavaCodeType.NUMBER.getInternalName());
            // Casting to NUMBER rather than to one wrapper lets any Number subclass be unboxed, so
            // a Long value read through intValue also works.
            mv.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    JavaCodeType.NUMBER.getInternalName(),
                    "intValue",
                    Type.getMethodDescriptor(Type.INT_TYPE),
                    false);
        } else if (Type.LONG_TYPE.equals(type)) {
            mv.visitTypeInsn(Opcodes.CHECKCAST, JavaCodeType.NUMBER.getInternalName());
            mv.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    JavaCodeType.NUMBER.getInternalName(),
                    "longValue",
                    Type.getMethodDescriptor(Type.LONG_TYPE),
                    false);
        } else if (Type.DOUBLE_TYPE.equals(type)) {
            mv.visitTypeInsn(Opcodes.CHECKCAST, JavaCodeType.NUMBER.getInternalName());
            mv.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    JavaCodeType.NUMBER.getInternalName(),
                    "doubleValue",
                    Type.getMethodDescriptor(Type.DOUBLE_TYPE),
                    false);
        } else if (Type.FLOAT_TYPE.equals(type)) {
            mv.visitTypeInsn(Opcodes.CHECKCAST, JavaCodeType.NUMBER.getInternalName());
            mv.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    JavaCodeType.NUMBER.getInternalName(),
                    "floatValue",
                    Type.getMethodDescriptor(Type.FLOAT_TYPE),
                    false);
        } else if (Type.BOOLEAN_TYPE.equals(type)) {
            // The value must be an actual Boolean instance; CHECKCAST throws ClassCastException
            // otherwise.
            mv.visitTypeInsn(Opcodes.CHECKCAST, JavaCodeType.BOOLEAN.getInternalName());
            mv.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    JavaCodeType.BOOLEAN.getInternalName(),
                    "booleanValue",
                    Type.getMethodDescriptor(Type.BOOLEAN_TYPE),
                    false);
        } else {
            // Any other type gets a plain CHECKCAST to its internal name, which leaves the
            // reference on the stack if it fits.
            mv.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
        }
    }

    // 将字段类型转换为栈帧上的数据类型
    private static Object typeToStackType(Object type) {
        // Maps to the entries ASM expects in visitFrame; int and boolean both map to INTEGER
        // because booleans are ints on the JVM.
        if (Type.INT_TYPE.equals(type) || Type.BOOLEAN_TYPE.equals(type)) {
            return Opcodes.INTEGER;
        }
        if (Type.LONG_TYPE.equals(type)) {
            return Opcodes.LONG;
        }
        if (Type.FLOAT_TYPE.equals(type)) {
            return Opcodes.FLOAT;
        }
        if (Type.DOUBLE_TYPE.equals(type)) {
            return Opcodes.DOUBLE;
        }
        // A null entry maps to UNINITIALIZED_THIS, the frame entry for this in a constructor
        // before its super call.
        if (type == null) {
            return Opcodes.UNINITIALIZED_THIS;
        }
        // Other Types become internal names; anything else, such as an Opcodes constant or a Label
        // already in frame form, passes through unchanged.
        if (type instanceof Type) {
            return ((Type) type).getInternalName();
        }
        return type;
    }

    /**
     * 输出完整的局部变量表.
     *
     * @param mv         <code>MethodVisitor</code>.
     * @param vctx       局部变量表上下文.
     * @param stackTypes 栈上数据.
     */
    protected void writeFullFrame(
            MethodVisitor mv, JavaCodeLocalVarsContext vctx, Object... stackTypes) {
        // Locals come from the whole context through getAllTypes(true) and are mapped in order;
        // with the flags this class uses, ASM does not compute frames, so callers emit this at
        // branch targets.
        Object[] locals = Arrays
                .stream(vctx.getAllTypes(true))
                .map(JavaCodeClassWriter::typeToStackType)
                .toArray(Object[]::new);
        Object[] stacks = Arrays
                .stream(stackTypes)
                .map(JavaCodeClassWriter::typeToStackType)
                .toArray(Object[]::new);
        // F_FULL replaces the whole frame, so the locals and stack lists must describe every entry
        // live at this point.
        mv.visitFrame(Opcodes.F_FULL, locals.length, locals, stackTypes.length, stacks);
    }

    /**
     * 从字段和字段类型进行推导，并将对应的值写入.
     * 支持日期和布尔.
     *
     * @param mv    <code>MethodVisitor</code>.
     * @param type  字段/变量类型.
     * @param value 注释/默认值字符串.
     * @return 所消耗的<code>stack-size</code>.
     */
    protected static int writeLoadConst(MethodVisitor mv, Type type, String value) {
        // A null value pushes null whatever the type; the returned number is the stack size the
        // emitted sequence is counted as needing.
        if (value == null) {
            mv.visitInsn(Opcodes.ACONST_NULL);
            return 1;
        }
        String s;
        // Strings are loaded exactly as given, untrimmed, so an empty string stays empty instead
        // of becoming null.
        if (JavaCodeType.STRING.equals(type)) {
            mv.visitLdcInsn(value);
            return 1;
        } else {
            // Other types are trimmed and lowercased first, and a blank value then means null.
            s = value.trim().toLowerCase();
            if (s.length() == 0) {
                mv.visitInsn(Opcodes.ACONST_NULL);
                return 1;
            }
        }
        if (JavaCodeType.INTEGER.equals(type)) {
            // parseInt throws NumberFormatException for text that is not an int, so such a value
            // fails while the class is generated.
            writeLoadConst(mv, Integer.parseInt(s));
            mv.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    JavaCodeType.INTEGER.getInternalName(),
                    "valueOf",
                    Type.getMethodDescriptor(JavaCodeType.INTEGER, Type.INT_TYPE),
                    false
            );
            return 1;
        } else if (JavaCodeType.LONG.equals(type)) {
            writeLoadConst(mv, Long.parseLong(s));
            mv.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    JavaCodeType.LONG.getInternalName(),
                    "valueOf",
                    Type.getMethodDescriptor(JavaCodeType.LONG, Type.LONG_TYPE),
                    false
            );
            return 1;
        } else if (JavaCodeType.FLOAT.equals(type)) {
            writeLoadConst(mv, Float.parseFloat(s));
            mv.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    JavaCodeType.FLOAT.getInternalName(),
                    "valueOf",
                    Type.getMethodDescriptor(JavaCodeType.FLOAT, Type.FLOAT_TYPE),
                    false
            );
            return 1;
        } else if (JavaCodeType.DOUBLE.equals(type)) {
            writeLoadConst(mv, Double.parseDouble(s));
            mv.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    JavaCodeType.DOUBLE.getInternalName(),
                    "valueOf",
                    Type.getMethodDescriptor(JavaCodeType.DOUBLE, Type.DOUBLE_TYPE),
                    false
            );
            return 1;
        } else if (JavaCodeType.DECIMAL.equals(type)) {
            mv.visitTypeInsn(Opcodes.NEW, JavaCodeType.DECIMAL.getInternalName());
            mv.visitInsn(Opcodes.DUP);
            // The trimmed, lowercased text is passed to the DECIMAL constructor that takes a
            // String.
            mv.visitLdcInsn(s);
            // init()
            mv.visitMethodInsn(
                    Opcodes.INVOKESPECIAL,
                    JavaCodeType.DECIMAL.getInternalName(),
                    "<init>",
                    Type.getMethodDescriptor(Type.VOID_TYPE, JavaCodeType.STRING),
                    false);
            return 2;
        } else if (JavaCodeType.BOOLEAN.equals(type)) {
            String booleanValue = s.trim().toLowerCase();
            // Only true, 1, yes and on count as true, in any letter case since the text is
            // lowercased; so Yes gives true, while no, 2 or any other text gives false.
            boolean v = "true".equals(booleanValue) || "1".equals(booleanValue)
                    || "yes".equals(booleanValue) || "on".equals(booleanValue);
            writeLoadConst(mv, v ? 1 : 0);
            mv.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    JavaCodeType.BOOLEAN.getInternalName(),
                    "valueOf",
                    Type.getMethodDescriptor(JavaCodeType.BOOLEAN, Type.BOOLEAN_TYPE),
                    false
            );
            return 1;
        } else if (JavaCodeType.DATE.equals(type)) {
            // 解析日期
            String dateString = s.trim().toLowerCase();
            // The parsed date is embedded as its getTime milliseconds and rebuilt at run time
            // through the long constructor; four slots cover the two references plus the long.
            Date d = Converter.parseDate(dateString);
            mv.visitTypeInsn(Opcodes.NEW, JavaCodeType.DATE.getInternalName());
            mv.visitInsn(Opcodes.DUP);
            writeLoadConst(mv, d.getTime());
            // init()
            mv.visitMethodInsn(
                    Opcodes.INVOKESPECIAL,
                    JavaCodeType.DATE.getInternalName(),
                    "<init>",
                    Type.getMethodDescriptor(Type.VOID_TYPE, Type.LONG_TYPE),
                    false);
            return 4;
        } else if (JavaCodeType.BYTES.equals(type)) {
            // Converter.toBytes decides how the text maps to bytes; the generated code rebuilds
            // that array element by element.
            byte[] bytes = Converter.toBytes(s);
            writeLoadConst(mv, bytes.length);
            // 数组类型是个int常量 - Opcodes.T_BYTE
            mv.visitIntInsn(Opcodes.NEWARRAY, Opcodes.T_BYTE);
            // Each element duplicates the array reference, pushes index and value, and BASTORE
            // pops all three, leaving the array on top. For bytes 5 and -1 this emits ICONST_2,
            // NEWARRAY, then DUP ICONST_0 ICONST_5 BASTORE and DUP ICONST_1 ICONST_M1 BASTORE.
            for (int i = 0; i < bytes.length; i++) {
                mv.visitInsn(Opcodes.DUP);
                writeLoadConst(mv, i);
                // The byte widens to the int overload, so it becomes an ICONST or BIPUSH
                // instruction.
                writeLoadConst(mv, bytes[i]);
                mv.visitInsn(Opcodes.BASTORE);
            }
            return bytes.length + 2;
        } else {
            // 以上代码没有覆盖到的应该都是object了，目前需要将一个null值放置在栈顶
            mv.visitInsn(Opcodes.ACONST_NULL);
            return 1;
        }
    }

    /**
     * 写入指令，以从局部变量表中将变量名为<code>result</code>的返回值返回.
     *
     * @param mv         <code>MethodVisitor</code>.
     * @param returnType 返回值类型.
     * @param vctx       局部变量上下文.
     */
    protected static void writeReturn(MethodVisitor mv, Type returnType, JavaCodeLocalVarsContext vctx) {
        // The context must hold a variable named result. Int and long results get their own
        // branches; every other type is loaded and returned with the opcodes of its kind.
        int v = vctx.getVarIndex("result");
        if (Type.INT_TYPE.equals(returnType)) {
            mv.visitVarInsn(Opcodes.ILOAD, v);
            mv.visitInsn(Opcodes.IRETURN);
        } else if (Type.LONG_TYPE.equals(returnType)) {
            mv.visitVarInsn(Opcodes.LLOAD, v);
            mv.visitInsn(Opcodes.LRETURN);
        } else {
            // For a double result getLoadOpcodes gives DLOAD, 24, which is 3 past ILOAD, 21, so
            // the return opcode is IRETURN 172 plus 3, that is DRETURN 175; an object result
            // yields ALOAD and ARETURN the same way.
            final int load = getLoadOpcodes(returnType);
            mv.visitVarInsn(load, v);
            // IRETURN to ARETURN follow the order of ILOAD to ALOAD.
            mv.visitInsn(Opcodes.IRETURN + (load - Opcodes.ILOAD));
        }
    }

    /**
     * 返回指定类型的 <code>LOAD</code>加载指令.
     *
     * @param type 类型.
     * @return 入栈指令码.
     */
    protected static int getLoadOpcodes(Type type) {
        // Booleans, bytes, shorts and chars share the int opcode because the JVM keeps them as
        // ints in locals and on the stack; every other Type, arrays and objects included, uses
        // ALOAD.
        if (Type.INT_TYPE.equals(type)) {
            return Opcodes.ILOAD;
        }
        if (Type.LONG_TYPE.equals(type)) {
            return Opcodes.LLOAD;
        }
        if (Type.FLOAT_TYPE.equals(type)) {
            return Opcodes.FLOAD;
        }
        if (Type.DOUBLE_TYPE.equals(type)) {
            return Opcodes.DLOAD;
        }
        if (Type.BOOLEAN_TYPE.equals(type) || Type.BYTE_TYPE.equals(type)
                || Type.SHORT_TYPE.equals(type) || Type.CHAR_TYPE.equals(type)) {
            return Opcodes.ILOAD;
        }
        return Opcodes.ALOAD;
    }

    /**
     * 返回指定类型的 <code>STORE</code>存储指令.
     *
     * @param type 类型.
     * @return 存储指令码.
     */
    protected static int getStoreOpcodes(Type type) {
        // Mirrors getLoadOpcodes: the smaller primitives store as ints and any remaining Type uses
        // ASTORE.
        if (Type.INT_TYPE.equals(type)) {
            return Opcodes.ISTORE;
        }
        if (Type.LONG_TYPE.equals(type)) {
            return Opcodes.LSTORE;
        }
        if (Type.FLOAT_TYPE.equals(type)) {
            return Opcodes.FSTORE;
        }
        if (Type.DOUBLE_TYPE.equals(type)) {
            return Opcodes.DSTORE;
        }
        if (Type.BOOLEAN_TYPE.equals(type) || Type.BYTE_TYPE.equals(type)
                || Type.SHORT_TYPE.equals(type) || Type.CHAR_TYPE.equals(type)) {
            return Opcodes.ISTORE;
        }
        return Opcodes.ASTORE;
    }

    /**
     * 返回指定类型的 <code>RETURN</code>返回指令.
     *
     * @param type 类型.
     * @return 返回指令码.
     */
    protected static int getReturnOpcodes(Type type) {
        // Same mapping for returns: long, float and double have their own opcodes, the other
        // primitives return as ints, and any remaining Type uses ARETURN.
        if (Type.INT_TYPE.equals(type)) {
            return Opcodes.IRETURN;
        }
        if (Type.LONG_TYPE.equals(type)) {
            return Opcodes.LRETURN;
        }
        if (Type.FLOAT_TYPE.equals(type)) {
            return Opcodes.FRETURN;
        }
        if (Type.DOUBLE_TYPE.equals(type)) {
            return Opcodes.DRETURN;
        }
        if (Type.BOOLEAN_TYPE.equals(type) || Type.BYTE_TYPE.equals(type)
                || Type.SHORT_TYPE.equals(type) || Type.CHAR_TYPE.equals(type)) {
            return Opcodes.IRETURN;
        }
        return Opcodes.ARETURN;
    }
}
