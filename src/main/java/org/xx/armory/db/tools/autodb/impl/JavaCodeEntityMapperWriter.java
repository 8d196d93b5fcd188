/*
 * Generates the bytecode of a mapper class for one entity: the class implements Mapper, holds one
 * DEFAULT_ static per entity field, and its execute method turns a DbRow into a new entity
 * instance. onWriteMethods builds the JavaField list once, and each generated method walks that
 * list in the same order. This keeps the column positions, the default statics and the parameter
 * order of the entity constructor aligned. The entity class name comes from the same package and
 * the Pascal form of the entity name.
 */
package org.xx.armory.db.tools.autodb.impl;

import static org.objectweb.asm.Opcodes.*;
import static org.xx.armory.db.tools.autodb.impl.JavaCodeType.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.xx.armory.commons.StreamMaps;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.Field;
import org.xx.armory.db.tools.autodb.FieldType;

/**
 * Java代码实体映射器类编写器.
 *
 */
public final class JavaCodeEntityMapperWriter extends JavaCodeClassWriter {
	private static final Type MAPPER = Type.getType(Mapper.class);
	private static final Type DB_ROW = Type.getType(DbRow.class);

	private final String packageName;
	private final Entity entity;

	protected JavaCodeEntityMapperWriter(String packageName, Entity entity, boolean enableTrace) {
		// The mapper class is named from the entity name plus "_mapper" in Pascal form, and Mapper
		// is its only interface.
		super(entity.getLineInfo().getPath(),
				true, true,
				packageName, toPascalName(entity.getName() + "_mapper"), null, new Type[]{MAPPER},
				enableTrace);
		if (packageName == null) {
			throw new NullPointerException("packageName");
		}
		this.packageName = packageName;
		this.entity = entity;
	}

	private Entity getEntity() {
		return entity;
	}

	/**
	 * Per-field data captured once. uName names the DEFAULT_ static, cName names the local
	 * variable in execute, fType picks the DbRow getter, and type is the JVM type used in
	 * descriptors and frames.
	 */
	static class JavaField {
		final String uName;
		final String cName;
		final FieldType fType;
		final Type type;
		final String defaultValue;

		public JavaField(Field field, Type type) {
			this.uName = field.getName().toUpperCase();
			this.cName = toCamelName(field.getName());
			this.fType = field.getType();
			this.type = type;
			this.defaultValue = field.getDefaultValue();
		}
	}

	@Override
	protected void onWriteMethods() {
		final Collection<JavaField> fields = getEntity().getFields().stream()
				.map(f -> new JavaField(f, JavaCodeType.getType(f.getType())))
				.collect(Collectors.toList());

		for (JavaField f : fields) {
			writeStaticField("DEFAULT_" + f.uName, f.type, f.defaultValue);
		}

		writeMethod(false, false,
				"<clinit>", null, null, new Type[0], new MethodWriter() {
					// 静态构造
					@Override
					public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
						int maxStackSize = 1;
						for (JavaField f : fields) {
							// String and primitive defaults get no store here. Only fields of
							// other types are set in the static initializer, and the largest stack
							// depth reported by writeLoadConst decides the method's stack size.
							if (!STRING.equals(f.type) &&
									!Type.LONG_TYPE.equals(f.type) &&
									!Type.INT_TYPE.equals(f.type) &&
									!Type.BOOLEAN_TYPE.equals(f.type) &&
									!Type.DOUBLE_TYPE.equals(f.type) &&
									!Type.FLOAT_TYPE.equals(f.type) &&
									!Type.BYTE_TYPE.equals(f.type) &&
									!Type.SHORT_TYPE.equals(f.type) &&
									!Type.CHAR_TYPE.equals(f.type)) {
								int stackSize = JavaCodeClassWriter.writeLoadConst(mv, f.type, f.defaultValue);
								if (stackSize > maxStackSize) {
									maxStackSize = stackSize;
								}
								mv.visitFieldInsn(PUTSTATIC,
										JavaCodeEntityMapperWriter.this.getInternalName(),
										"DEFAULT_" + f.uName,
										f.type.getDescriptor());
							}
						}
						mv.visitInsn(RETURN);
						setStackSize(maxStackSize + 1);
					}
				});

		writeMethod(true, false,
				"<init>", null, null, new Type[0], new MethodWriter() {
					// 构造函数
					@Override
					public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
						mv.visitVarInsn(ALOAD, 0);
						mv.visitMethodInsn(INVOKESPECIAL,
								OBJECT.getInternalName(),
								"<init>",
								"()V", false);
						mv.visitInsn(RETURN);
					}
				});

		// 数据映射方法

		final String entityInternalName = getClassInternalName(packageName, toPascalName(entity.getName()));
		writeMethod(true, true,
				"execute", OBJECT, new VarDeclaration[] {
						new VarDeclaration(DB_ROW, "row")
				}, new Type[0], new MethodWriter() {
					@Override
					public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
						// l0 marks the NEW instruction. ASM identifies the two uninitialized
						// entity references it leaves on the stack by this label, which is why
						// stackTypeList starts with l0 twice.
						Label l0 = new Label();
						mv.visitLabel(l0);

						mv.visitTypeInsn(NEW, entityInternalName);
						mv.visitInsn(DUP);

						// 数据读值

						fields.stream().map(StreamMaps.toIndexed()).forEach(indexed -> {
							JavaField javaField = indexed.getValue();
							vctx.pushVar(javaField.cName, javaField.type);

							// 变量索引
							int vindex = vctx.getVarIndex(javaField.cName);
							// Slot 1 is the row parameter. Each value is read with the field's
							// indexed position as the column argument and stored in its own local,
							// so every field is read before any value is pushed for the
							// constructor.
							mv.visitVarInsn(ALOAD, 1);
							writeLoadConst(mv, indexed.getIndex());

							mv.visitMethodInsn(INVOKEINTERFACE,
									DB_ROW.getInternalName(),
									getDbRowGetterName(javaField.fType),
									getDbRowGetterDesc(javaField.fType),
									true);

							mv.visitVarInsn(ASTORE, vindex);
						});

						// 处理默认值

						List<Object> stackTypeList = new ArrayList<>();
						stackTypeList.add(l0);
						stackTypeList.add(l0);
						// For each field, the stored value is left on the stack, or the DEFAULT_
						// static if the read gave null. The frame at nullLabel describes the stack
						// without this field and the frame at endLabel includes it. For fields a
						// and b, the stack before the constructor call is uninit, uninit, a, b.
						fields.stream().forEach(javaField -> {
							int vindex = vctx.getVarIndex(javaField.cName);
							Label nullLabel = new Label();
							Label endLabel = new Label();

							mv.visitVarInsn(ALOAD, vindex);
							mv.visitJumpInsn(IFNULL, nullLabel);
							mv.visitVarInsn(ALOAD, vindex);
							mv.visitJumpInsn(GOTO, endLabel);
							mv.visitLabel(nullLabel);
							writeFullFrame(mv, vctx, stackTypeList.toArray(new Object[0]));
							mv.visitFieldInsn(GETSTATIC,
									JavaCodeEntityMapperWriter.this.getInternalName(),
									"DEFAULT_" + javaField.uName,
									javaField.type.getDescriptor());
							mv.visitLabel(endLabel);
							stackTypeList.add(javaField.type);

							writeFullFrame(mv, vctx, stackTypeList.toArray(new Object[0]));
						});

						// 创建实体对象

						Type[] types = fields.stream()
								.map(f -> f.type)
								.toArray(Type[]::new);

						// The constructor descriptor is built from the field types in list order,
						// which matches the order in which the values were pushed.
						mv.visitMethodInsn(INVOKESPECIAL,
								entityInternalName,
								"<init>",
								Type.getMethodDescriptor(Type.VOID_TYPE, types),
								false);
						mv.visitInsn(ARETURN);
						// Depth peaks at the two uninitialized references plus one value per
						// field. While reading, it is two references plus row and index, which N +
						// 3 also covers for N >= 1.
						setStackSize(fields.size() + 3);
					}
				});
	}

	/**
	 * Maps a field type to a DbRow getter name. MONEY and DECIMAL share getDecimal, and INTEGER
	 * reads through getLong.
	 */
	private static String getDbRowGetterName(FieldType ftype) {
		Validators.notNull(ftype, "ftype");
		switch (ftype) {
			case STRING:
				return "getString";
			case INTEGER:
				return "getLong";
			case MONEY:
			case DECIMAL:
				return "getDecimal";
			case DOUBLE:
				return "getDouble";
			case DATETIME:
				return "getDate";
			case BOOLEAN:
				return "getBoolean";
			case BINARY:
				return "getBinary";
			default:
				Validators.invalidate(ftype, "ftype");
				return "";
		}
	}

	/**
	 * The getter takes an int column and returns the same JVM type the field uses, so the stored
	 * local and the constructor parameter agree.
	 */
	private static String getDbRowGetterDesc(FieldType ftype) {
		return Type.getMethodDescriptor(JavaCodeType.getType(ftype), new Type[]{Type.INT_TYPE});
	}
}
