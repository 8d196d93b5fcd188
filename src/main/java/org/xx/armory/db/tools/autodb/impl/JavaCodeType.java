/*
 * Supplies ASM type constants for the JDK classes that generated code refers to, along with method
 * descriptors built from them. It also maps entity field kinds and query parameter kinds to the
 * Java types used for generated members. Both getType overloads return only object or array types,
 * never primitives. getMethodSignature joins descriptors into one JVM method signature.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.objectweb.asm.Type;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.DbParameterType;
import org.xx.armory.db.tools.autodb.FieldType;

/**
 * 生成代码时使用的Java类型和方法描述。
 */
final class JavaCodeType {
    /**
     * Descriptors for the StringBuilder and Collections methods below are built from these
     * constants, so each method's return and parameter types must match the real JDK method
     * exactly.
     */
    static final Type OBJECT = Type.getType(Object.class);
    static final Type STRING = Type.getType(String.class);
    static final Type INTEGER = Type.getType(Integer.class);
    static final Type LONG = Type.getType(Long.class);
    static final Type DOUBLE = Type.getType(Double.class);
    static final Type FLOAT = Type.getType(Float.class);
    static final Type BOOLEAN = Type.getType(Boolean.class);
    static final Type DECIMAL = Type.getType(BigDecimal.class);
    static final Type DATE = Type.getType(Date.class);
    static final Type BYTES = Type.getType(byte[].class);
    static final Type OBJECTS = Type.getType(Object[].class);
    static final Type NUMBER = Type.getType(Number.class);
    static final Type STRING_BUILDER = Type.getType(StringBuilder.class);
    static final Type THROWABLE = Type.getType(Throwable.class);
    static final Type LIST = Type.getType(List.class);
    static final Type OPTIONAL = Type.getType(Optional.class);
    static final Type CLASS = Type.getType(Class.class);
    static final Type COLLECTIONS = Type.getType(Collections.class);

    /** <code>StringBuilder.append(String)</code>. */
    static final String STRING_BUILDER_APPEND_DESC = Type.getMethodDescriptor(STRING_BUILDER, STRING);
    /** <code>StringBuilder.append(Object)</code>. */
    static final String STRING_BUILDER_APPEND_OBJECT_DESC = Type.getMethodDescriptor(STRING_BUILDER, OBJECT);
    /** <code>StringBuilder.insert(int, String)</code>. */
    static final String STRING_BUILDER_PREPEND_DESC = Type.getMethodDescriptor(STRING_BUILDER, Type.INT_TYPE, STRING);
    /** <code>Collections.unmodifiableList(List)</code>. */
    static final String COLLECTIONS_UNMODIFIABLE_LIST_DESC = Type.getMethodDescriptor(LIST, LIST);

    /**
     * There are no instances; every member is static.
     */
    private JavaCodeType() {
    }

    /**
     * 返回实体字段的Java类型，与<code>DbRow</code>的读取方法的返回类型相同。
     *
     * @param type 字段类型。
     * @return Java类型，总是引用类型。
     */
    static Type getType(FieldType type) {
        // A null type is rejected before the switch, since switching on a null enum reference
        // throws NullPointerException.
        Validators.notNull(type, "type");
        switch (type) {
            case STRING:
                return STRING;
            // Whole-number fields use boxed Long rather than Integer, so values wider than 32 bits
            // fit.
            case INTEGER:
                return LONG;
            case DECIMAL:
            // MONEY shares DECIMAL's BigDecimal, so monetary values keep exact scale.
            case MONEY:
                return DECIMAL;
            case DOUBLE:
                return DOUBLE;
            case DATETIME:
                return DATE;
            case BOOLEAN:
                return BOOLEAN;
            // Any field kind not listed above, binary data included, falls back to byte[].
            default:
                return BYTES;
        }
    }

    /**
     * 返回参数对应的方法参数的Java类型。
     *
     * @param type 参数类型。
     * @return Java类型，总是引用类型。
     */
    static Type getType(DbParameterType type) {
        Validators.notNull(type, "type");
        switch (type) {
            case STRING:
                return STRING;
            case INTEGER:
                // Integer parameters are boxed Long, matching the INTEGER field mapping above.
                return LONG;
            case DECIMAL:
                return DECIMAL;
            case DOUBLE:
                return DOUBLE;
            case BOOLEAN:
                return BOOLEAN;
            case BINARY:
                return BYTES;
            // A result-set parameter has no fixed value type, so it is typed as Object.
            case RESULT_SET:
                return OBJECT;
            default:
                // DATETIME and the START_* / END_* range bounds.
                return DATE;
        }
    }

    /**
     * 返回方法的泛型签名。
     *
     * @param returnTypeDesc 返回类型的描述或签名。
     * @param paramDescs 参数类型的描述。
     * @return 方法的签名，例如<code>(Ljava/lang/Long;)Ljava/util/List&lt;Ltest1/Book;&gt;;</code>。
     */
    static String getMethodSignature(String returnTypeDesc, String[] paramDescs) {
        // Descriptors are self-delimiting, so they are joined with no separator: params
        // {"Ljava/lang/Long;"} and return "Ljava/util/List;" give
        // "(Ljava/lang/Long;)Ljava/util/List;", and an empty array gives "()" followed by the
        // return type.
        return "(" + String.join("", paramDescs) + ")" + returnTypeDesc;
    }
}
