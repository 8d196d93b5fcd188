/*
 * Generates an entity class from an Entity: one instance field per entity field, a constructor
 * taking every field in declaration order, and one getter per field. equals, hashCode and toString
 * are built only from key fields. Names, types and getter names all come from toCamelName,
 * JavaCodeType.getType and getMethodName, so the fields, the constructor, the getters and the
 * mapper's constructor call agree on descriptors. When no field is a key, equals falls back to
 * reference identity, and hashCode and toString fall back to Object's versions.
 */
package org.xx.armory.db.tools.autodb.impl;

import static org.objectweb.asm.Opcodes.*;
import static org.xx.armory.db.tools.autodb.impl.JavaCodeType.*;

import java.util.Collection;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.Field;

/**
 * Java实体类编写器.
 *
 */
final class JavaCodeEntityWriter extends JavaCodeClassWriter {
	private final Entity entity;

	protected JavaCodeEntityWriter(String packageName, Entity entity, boolean enableTrace) {
		super(entity.getLineInfo().getPath(),
				true, true,
				packageName, toPascalName(entity.getName()), null, null,
				enableTrace);
		this.entity = entity;
	}

	private Entity getEntity() {
		return entity;
	}

	@Override
	protected void onWriteFields() {
		// Fields are declared in entity order with the same camel name and type as the constructor
		// parameters, so the PUTFIELD descriptors match.
		for (Field field : getEntity().getFields()) {
			writeField(toCamelName(field.getName()), JavaCodeType.getType(field.getType()));
		}
	}

	@Override
	protected void onWriteMethods() {
		final Collection<Field> fields = getEntity().getFields();

		// The constructor parameters mirror the fields in order. The mapper's execute pushes its
		// values in this same order.
		VarDeclaration[] vars = fields.stream()
				.map(r -> new VarDeclaration(
						JavaCodeType.getType(r.getType()), toCamelName(r.getName())))
				.toArray(VarDeclaration[]::new);
		
		// 构造函数

		writeMethod(true, false,
				"<init>", null, vars, new Type[0],
				new MethodWriter() {
					@Override
					public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
						mv.visitVarInsn(ALOAD, 0);
						mv.visitMethodInsn(INVOKESPECIAL,
								OBJECT.getInternalName(),
								"<init>",
								"()V", false);
						
						// Each parameter is looked up by name in vctx for its slot and type, then
						// copied into the field of the same name.
						for (Field field : fields) {
							String varName = toCamelName(field.getName());
							Type varType = vctx.getVarType(varName);

							mv.visitVarInsn(ALOAD, 0);
							mv.visitVarInsn(ALOAD, vctx.getVarIndex(varName));
							
							mv.visitFieldInsn(PUTFIELD,
									JavaCodeEntityWriter.this.getInternalName(),
									varName,
									varType.getDescriptor());
						}

						mv.visitInsn(RETURN);
					}
				});

		// One getter per field, named by getMethodName. The return opcode is chosen by
		// getReturnOpcodes from the field's type.
		for (Field field : fields) {
			final String fname = toCamelName(field.getName());
			final Type ftype = JavaCodeType.getType(field.getType());
			final String methodName = getMethodName(fname, ftype);

			writeMethod(true, true,
					methodName, ftype, null, new Type[0],
					new MethodWriter() {
						// read方法
						@Override
						public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
							mv.visitVarInsn(ALOAD, 0);
							mv.visitFieldInsn(GETFIELD,
									JavaCodeEntityWriter.this.getInternalName(),
									fname,
									ftype.getDescriptor());
							mv.visitInsn(getReturnOpcodes(ftype));
						}
					});
		}

		writeMethod(true, false,
				"equals", Type.BOOLEAN_TYPE, new VarDeclaration[] {
						new VarDeclaration(OBJECT, "obj")
				} , new Type[0],
				new MethodWriter() {
					// equals 方法
					@Override
					public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
						// Without key fields, equality is identity: the method returns true only
						// when obj is this same reference.
						if (!keyExists(fields)) {
							mv.visitVarInsn(ALOAD, 0);
							mv.visitVarInsn(ALOAD, 1);

							Label l5 = new Label();
							mv.visitJumpInsn(IF_ACMPEQ, l5);
							mv.visitInsn(ICONST_0);
							mv.visitInsn(IRETURN);
							mv.visitLabel(l5);
							mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
							mv.visitInsn(ICONST_1);
							mv.visitInsn(IRETURN);
							return;
						}

						// other holds obj after the cast. It is registered in vctx so that its
						// slot is reserved after this and obj.
						vctx.pushVar("other", Type.getType("L" + getInternalName() + ";"));
						int oindex = vctx.getVarIndex("other");

						// The checks run in order: the same reference returns true, a null obj
						// returns false, and differing runtime classes return false. Only then is
						// obj cast and stored.
						mv.visitVarInsn(ALOAD, 0);
						mv.visitVarInsn(ALOAD, 1);
						Label l0 = new Label();
						mv.visitJumpInsn(IF_ACMPNE, l0);
						mv.visitInsn(ICONST_1);
						mv.visitInsn(IRETURN);
						mv.visitLabel(l0);
						mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
						mv.visitVarInsn(ALOAD, 1);
						Label l1 = new Label();
						mv.visitJumpInsn(IFNONNULL, l1);
						mv.visitInsn(ICONST_0);
						mv.visitInsn(IRETURN);
						mv.visitLabel(l1);
						mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
						mv.visitVarInsn(ALOAD, 0);
						mv.visitMethodInsn(INVOKEVIRTUAL,
								OBJECT.getInternalName(),
								"getClass",
								"()Ljava/lang/Class;", false);
						mv.visitVarInsn(ALOAD, 1);
						mv.visitMethodInsn(INVOKEVIRTUAL,
								OBJECT.getInternalName(),
								"getClass",
								"()Ljava/lang/Class;", false);
						Label l2 = new Label();
						mv.visitJumpInsn(IF_ACMPEQ, l2);
						mv.visitInsn(ICONST_0);
						mv.visitInsn(IRETURN);
						mv.visitLabel(l2);
						mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
						mv.visitVarInsn(ALOAD, 1);
						mv.visitTypeInsn(CHECKCAST, JavaCodeEntityWriter.this.getInternalName());
						mv.visitVarInsn(ASTORE, oindex);

						// first marks the first key field. Its frame must append the "other" local,
						// and later frames are unchanged from the previous one.
						boolean first = true;
						for (Field field : fields) {
							if (!field.isKey()) {
								continue;
							}
							final String fname = toCamelName(field.getName());
							final Type ftype = JavaCodeType.getType(field.getType());

							// For each key field: if both values are null, it jumps to l4 and
							// moves on; if only this side is null, it returns false. Otherwise it
							// calls the field type's equals and returns false on a mismatch. Slot
							// 2 is read directly as other, which relies on this and obj occupying
							// slots 0 and 1.
							mv.visitVarInsn(ALOAD, 0);
							mv.visitFieldInsn(GETFIELD,
									JavaCodeEntityWriter.this.getInternalName(),
									fname,
									ftype.getDescriptor());
							Label l3 = new Label();
							mv.visitJumpInsn(IFNONNULL, l3);
							mv.visitVarInsn(ALOAD, 2);
							mv.visitFieldInsn(GETFIELD,
									JavaCodeEntityWriter.this.getInternalName(),
									fname,
									ftype.getDescriptor());
							Label l4 = new Label();
							mv.visitJumpInsn(IFNULL, l4);
							mv.visitInsn(ICONST_0);
							mv.visitInsn(IRETURN);
							mv.visitLabel(l3);
							if (!first) {
								mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
							} else {
								mv.visitFrame(Opcodes.F_APPEND, 1, new Object[] {getInternalName()}, 0, null);
							}
							mv.visitVarInsn(ALOAD, 0);
							mv.visitFieldInsn(GETFIELD,
									JavaCodeEntityWriter.this.getInternalName(),
									fname,
									ftype.getDescriptor());
							mv.visitVarInsn(ALOAD, 2);
							mv.visitFieldInsn(GETFIELD,
									JavaCodeEntityWriter.this.getInternalName(),
									fname,
									ftype.getDescriptor());
							// Calling equals with INVOKEVIRTUAL on the field type's internal name
							// requires key fields to be reference types.
							mv.visitMethodInsn(INVOKEVIRTUAL,
									ftype.getInternalName(),
									"equals",
									"(Ljava/lang/Object;)Z", false);
							mv.visitJumpInsn(IFNE, l4);
							mv.visitInsn(ICONST_0);
							mv.visitInsn(IRETURN);
							mv.visitLabel(l4);
							mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);

							first = false;
						}
						// Control reaches here only when every key field matched.
						mv.visitInsn(ICONST_1);
						mv.visitInsn(IRETURN);
					}
				});


		writeMethod(true, false,
				"hashCode", Type.INT_TYPE, null, new Type[0],
				new MethodWriter() {
					// hashCode 方法
					@Override
					public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
						// Without key fields, the hash is Object's identity-based hashCode,
						// consistent with the identity equals.
						if (!keyExists(fields)) {
							mv.visitVarInsn(ALOAD, 0);
							mv.visitMethodInsn(INVOKESPECIAL,
									Type.getInternalName(Object.class),
									"hashCode", "()I", false);
							mv.visitInsn(IRETURN);
							return;
						}

						// Accumulates result = result * 31 + (value == null ? 0 :
						// value.hashCode()) over the key fields, and the first key skips the
						// multiply. For example, key hashes 7 and 5 give 7 * 31 + 5 = 222.
						boolean first = true;
						for (Field field : fields) {
							if (!field.isKey()) {
								continue;
							}
							final String fname = toCamelName(field.getName());
							final Type ftype = JavaCodeType.getType(field.getType());

							Label l0 = new Label();
							Label l1 = new Label();

							if (!first) {
								writeLoadConst(mv, 31);
								mv.visitInsn(IMUL);
							}

							mv.visitVarInsn(ALOAD, 0);
							mv.visitFieldInsn(GETFIELD,
									JavaCodeEntityWriter.this.getInternalName(),
									fname,
									ftype.getDescriptor());

							mv.visitJumpInsn(IFNONNULL, l0);
							mv.visitInsn(ICONST_0);
							mv.visitJumpInsn(GOTO, l1);
							mv.visitLabel(l0);
							// At l0 the stack holds the running total, unless this is the first
							// key field, so the frame describes either one int or an empty stack.
							if (!first) {
								mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {Opcodes.INTEGER});
							} else {
								mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
							}
							mv.visitVarInsn(ALOAD, 0);
							mv.visitFieldInsn(GETFIELD,
									JavaCodeEntityWriter.this.getInternalName(),
									fname,
									ftype.getDescriptor());
							mv.visitMethodInsn(INVOKEVIRTUAL,
									ftype.getInternalName(),
									"hashCode", "()I", false);
							mv.visitLabel(l1);

							// At l1 the running total and this field's hash are both on the stack.
							// The full frame lists only this as a local because hashCode has no
							// parameters. IADD merges the two values, and for the first field the
							// single int simply becomes the total.
							if (!first) {
								mv.visitFrame(Opcodes.F_FULL, 1, new Object[] {getInternalName()}, 2, new Object[] {Opcodes.INTEGER, Opcodes.INTEGER});
								mv.visitInsn(IADD);
							} else {
								mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {Opcodes.INTEGER});
							}

							first = false;
						}

						mv.visitInsn(IRETURN);
						// Depth never exceeds two: the total plus either 31 or the field value or
						// its hash.
						setStackSize(2);
					}
				});

		writeMethod(true, false,
				"toString", JavaCodeType.STRING, null, new Type[0],
				new MethodWriter() {
					// toString方法
					@Override
					public void write(MethodVisitor mv, JavaCodeLocalVarsContext vctx) {
						// Without key fields, the text comes from Object.toString.
						if (!keyExists(fields)) {
							mv.visitVarInsn(ALOAD, 0);
							mv.visitMethodInsn(INVOKESPECIAL,
									Type.getInternalName(Object.class),
									"toString", "()Ljava/lang/String;", false);
							mv.visitInsn(ARETURN);
							return;
						}

						// Builds text such as "Name [id=1,code=x]" from key fields only. A comma
						// goes before every key after the first, and each value is appended
						// through append(Object).
						mv.visitTypeInsn(NEW, JavaCodeType.STRING_BUILDER.getInternalName());
						mv.visitInsn(DUP);
						mv.visitMethodInsn(INVOKESPECIAL, JavaCodeType.STRING_BUILDER.getInternalName(), "<init>", "()V", false);
						mv.visitLdcInsn(toPascalName(getEntity().getName()) + " [");
						mv.visitMethodInsn(INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);

						boolean first = true;
						for (Field field : fields) {
							if (!field.isKey()) {
								continue;
							}
							final String fname = toCamelName(field.getName());
							final Type ftype = JavaCodeType.getType(field.getType());

							mv.visitLdcInsn(first ? fname + "=" : "," + fname + "=");
							mv.visitMethodInsn(INVOKEVIRTUAL,
									JavaCodeType.STRING_BUILDER.getInternalName(),
									"append",
									JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
							mv.visitVarInsn(ALOAD, 0);
							mv.visitFieldInsn(GETFIELD,
									JavaCodeEntityWriter.this.getInternalName(),
									fname,
									ftype.getDescriptor());
							mv.visitMethodInsn(INVOKEVIRTUAL,
									JavaCodeType.STRING_BUILDER.getInternalName(),
									"append",
									JavaCodeType.STRING_BUILDER_APPEND_OBJECT_DESC, false);

							first = false;
						}

						mv.visitLdcInsn("]");
						mv.visitMethodInsn(INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "append", JavaCodeType.STRING_BUILDER_APPEND_DESC, false);
						mv.visitMethodInsn(INVOKEVIRTUAL, JavaCodeType.STRING_BUILDER.getInternalName(), "toString", "()Ljava/lang/String;", false);
						mv.visitInsn(ARETURN);
						setStackSize(3);
					}
				});
	}
	
	private static String getMethodName(String fname, Type ftype) {
		// Capitalizes only the first character of the camel name.
		String s = fname.length() > 1 ?
				fname.substring(0, 1).toUpperCase() + fname.substring(1) :
					fname.toUpperCase();
		
		// The prefix is is for Boolean or boolean and get otherwise. For example, a boolean active
		// gives isActive, id gives getId, and a one-letter x gives getX.
		if (BOOLEAN.equals(ftype) || Type.BOOLEAN_TYPE.equals(ftype)) {
			return "is" + s;
		} else {
			return "get" + s;
		}
	}

	private static boolean keyExists(Collection<Field> fields) {
		// A null or empty collection counts as having no key. equals, hashCode and toString all
		// branch on this result.
		return fields != null && fields.size() != 0 && fields.stream().anyMatch(f -> f.isKey());
	}
}
