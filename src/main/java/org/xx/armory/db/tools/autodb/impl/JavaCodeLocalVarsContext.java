/*
 * Tracks the named, typed local variables of a method being generated, in declaration order. A
 * variable's position in the list is the index that getVarIndex returns for load and store
 * instructions. Variables are added with pushVar and removed from the end with popVar. The
 * constructor taking a class name puts "this" first, at index 0.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.objectweb.asm.Type;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.CodeException;

/**
 * Java代码"本地"变量上下文.
 *
 */
final class JavaCodeLocalVarsContext {
	private final static String THIS_VAR_NAME = "this";

	private final class LocalVar {
		private final String name;
		private final Type type;

		public LocalVar(String name, Type type) {
			Validators.notNull(type, "type");
			this.name = Validators.notBlank(name, "name").trim();
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public Type getType() {
			return type;
		}
	}

	private List<LocalVar> vars = new ArrayList<>();

	public JavaCodeLocalVarsContext() {
	}

	public JavaCodeLocalVarsContext(String classInternalName) {
		this();
		pushVar(THIS_VAR_NAME, Type.getType("L" + classInternalName + ";"));
	}

	/**
	 * 获取变量的类型.
	 */
	public Type getVarType(String name) {
		int index = findVar(name);
		if (index == -1) {
			throw new CodeException("variable \"" + name + "\" does not exists.");
		}

		return vars.get(index).getType();
	}

	/**
	 * 获取变量的索引.
	 */
	public int getVarIndex(String name) {
		int index = findVar(name);
		if (index == -1) {
			throw new CodeException("variable \"" + name + "\" does not exists.");
		}

		return index;
	}

	/**
	 * @return 变量的数量.
	 */
	public int size() {
		return vars.size();
	}

	public Collection<String> getAllNames(boolean includeThis) {
		// The excluded this name is mapped to null and then dropped by the isNotEmpty filter.
		return vars.stream()
				.map(r -> {
					String name = r.getName();
					if (!includeThis && THIS_VAR_NAME.equals(name)) {
						return null;
					}
					return name;
				})
				.filter(StringUtils::isNotEmpty)
				.collect(Collectors.toList());
	}

	public Type[] getAllTypes(boolean includeThis) {
		// Types come in declaration order, so for the same flag they line up with getAllNames.
		return vars.stream()
				.map(r -> {
					String name = r.getName();
					if (!includeThis && THIS_VAR_NAME.equals(name)) {
						return null;
					}
					return r.getType();
				})
				.filter(Objects::nonNull)
				.toArray(Type[]::new);
	}

	/**
	 * 压入新的变量.
	 */
	public final void pushVar(String name, Type type) {
		name = Validators.notBlank(name, "name").trim();
		type = Validators.notNull(type, "type");
		// A name already present is rejected. The name is checked trimmed, as LocalVar stores it.
		int index = findVar(name);
		if (index != -1) {
			throw new CodeException("variable \"" + name + "\" already exists.");
		}

		vars.add(new LocalVar(name, type));
	}

	/**
	 * 弹出最后一个变量.
	 *
	 * @return 返回被弹出变量的名字.
	 */
	public String popVar() {
		// At least one variable is kept, so with the class-name constructor, this can never be
		// popped.
		if (vars.size() <= 1)
			throw new CodeException("no more variables.");

		LocalVar var = vars.remove(vars.size() - 1);
		return var.getName();
	}

	/**
	 * Linear search by exact, case-sensitive match. Names are stored trimmed but a lookup name is
	 * not, so " x" misses "x". A null name gives -1, which getVarType and getVarIndex turn into
	 * CodeException.
	 */
	private int findVar(String name) {
		if (name == null)
			return -1;

		for (int i = 0; i < vars.size(); i++) {
			LocalVar var = vars.get(i);
			if (name.equals(var.getName())) {
				return i;
			}
		}

		return -1;
	}
}
