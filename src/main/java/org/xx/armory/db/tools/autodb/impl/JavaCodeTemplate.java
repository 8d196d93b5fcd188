/*
 * Generates an in-memory jar from parsed DB modules. render walks every module and, for each of
 * its entities, writes an entity class and a mapper class, then writes the module's DAO class.
 * Each class goes through writeClass, which takes the bytes and internal name from a
 * JavaCodeClassWriter. docs builds one HTML page per module, listing its entities' fields and its
 * statements as method signatures. Both methods share newManifest and return the bytes only after
 * the jar stream is closed.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.CodeTemplate;
import org.xx.armory.db.tools.autodb.DbAbstractStatement;
import org.xx.armory.db.tools.autodb.DbModule;
import org.xx.armory.db.tools.autodb.DbParameter;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.Field;
import org.xx.armory.logging.LogContext;

/**
 * 生成Java字节码的模板：每个模块一个DAO类，每个实体一个实体类和一个映射器类。
 */
public class JavaCodeTemplate implements CodeTemplate {
    /**
     * Receives progress messages: one info line per module and one verbose line per class entry.
     */
    private final LogContext logContext;

    /**
     * 构建新对象。
     *
     * @param logContext 日志对象。
     */
    public JavaCodeTemplate(final LogContext logContext) {
        this.logContext = Validators.notNull(logContext, "logContext");
    }

    /**
     * 渲染模板，生成包含所有类的jar。
     *
     * @param packageName 目标包名。
     * @param modules DB模块定义。
     *
     * @return jar文件的内容。
     *
     * @throws IOException 写入jar时发生异常。
     */
    @Override
    public byte[] render(final String packageName, final Iterable<DbModule> modules) throws IOException {
        Validators.notNull(packageName, "packageName");
        Validators.notNull(modules, "modules");

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (final JarOutputStream jar = new JarOutputStream(out, newManifest())) {
            for (final DbModule module : modules) {
                this.logContext.info("Rendering module \"%s\"...", module.getName());
                for (final Entity entity : module.getEntities()) {
                    writeClass(jar, new JavaCodeEntityWriter(packageName, entity, false));
                    writeClass(jar, new JavaCodeEntityMapperWriter(packageName, entity, false));
                }
                writeClass(jar, new JavaCodeModuleWriter(packageName, module, false));
            }
        }
        // Read only after the try block has closed the JarOutputStream. Closing finishes the
        // archive and writes its central directory, so reading earlier would yield an incomplete
        // jar.
        return out.toByteArray();
    }

    /**
     * 生成包含各模块说明的jar，每个模块一个HTML页面，与其DAO类同名。
     *
     * @param packageName 目标包名。
     * @param modules DB模块定义。
     *
     * @return jar文件的内容。
     *
     * @throws IOException 写入jar时发生异常。
     */
    public byte[] docs(final String packageName, final Collection<DbModule> modules) throws IOException {
        Validators.notNull(packageName, "packageName");
        Validators.notNull(modules, "modules");

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (final JarOutputStream jar = new JarOutputStream(out, newManifest())) {
            for (final DbModule module : modules) {
                // The page name comes from the module name plus _dao via toPascalName, and the
                // entry path from getClassInternalName. If two modules yield the same path,
                // JarOutputStream rejects the duplicate entry with a ZipException.
                final String className = JavaCodeClassWriter.toPascalName(module.getName() + "_dao");
                final StringBuilder html = new StringBuilder();
                // Every text taken from the model goes through h. escapeHtml4 returns null for
                // null, which StringBuilder appends as the text null, so a null description shows
                // <p>null</p>.
                html.append("<html><head><meta charset=\"UTF-8\"><title>").append(h(className)).append("</title></head><body>\n");
                html.append("<h1>").append(h(packageName + "." + className)).append("</h1>\n<p>").append(h(module.getDescription())).append("</p>\n");
                for (final Entity entity : module.getEntities()) {
                    html.append("<h2>").append(h(JavaCodeClassWriter.toPascalName(entity.getName()))).append("</h2>\n<table border=\"1\">\n");
                    html.append("<tr><th>Field</th><th>Column</th><th>Type</th><th>Key</th><th>Default</th><th>Description</th></tr>\n");
                    for (final Field field : entity.getFields()) {
                        // Column is the field name upper-cased. Key shows yes for key fields and
                        // stays empty otherwise.
                        html.append("<tr><td>").append(h(JavaCodeClassWriter.toCamelName(field.getName()))).append("</td><td>").append(h(field.getName().toUpperCase()))
                                .append("</td><td>").append(field.getType()).append("</td><td>").append(field.isKey() ? "yes" : "").append("</td><td>")
                                .append(h(field.getDefaultValue())).append("</td><td>").append(h(field.getDescription())).append("</td></tr>\n");
                    }
                    html.append("</table>\n");
                }
                html.append("<h2>Methods</h2>\n<dl>\n");
                for (final DbAbstractStatement statement : module.getStatements()) {
                    html.append("<dt>").append(h(JavaCodeClassWriter.toCamelName(statement.getName()))).append('(');
                    // sep is empty before the first parameter and ", " afterwards, so parameters p
                    // and q print as (type p, type q). A statement without parameters prints ().
                    String sep = "";
                    for (final DbParameter parameter : statement.getParameters()) {
                        html.append(sep).append(JavaCodeType.getType(parameter.getType()).getClassName()).append(' ').append(h(JavaCodeClassWriter.toCamelName(parameter.getName())));
                        sep = ", ";
                    }
                    html.append(") : ").append(statement.getResultType());
                    // getEntityName must not be null here. An empty name leaves out the "of" part.
                    if (!statement.getEntityName().isEmpty()) {
                        html.append(" of ").append(h(JavaCodeClassWriter.toPascalName(statement.getEntityName())));
                    }
                    html.append("</dt>\n<dd>").append(h(statement.getDescription())).append("</dd>\n");
                }
                html.append("</dl>\n</body></html>\n");
                jar.putNextEntry(new JarEntry(JavaCodeClassWriter.getClassInternalName(packageName, className) + ".html"));
                jar.write(html.toString().getBytes(StandardCharsets.UTF_8));
                jar.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private void writeClass(final JarOutputStream jar, final JavaCodeClassWriter writer) throws IOException {
        // Rendering happens before putNextEntry, so a writer that throws leaves no half-open entry
        // behind.
        final byte[] data = writer.render();
        final String entryName = writer.getInternalName() + ".class";
        this.logContext.verbose("writing \"%s\"...", entryName);
        jar.putNextEntry(new JarEntry(entryName));
        jar.write(data);
        jar.closeEntry();
    }

    private static Manifest newManifest() {
        final Manifest manifest = new Manifest();
        // Only the manifest version is set. No main class or class path is added.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        return manifest;
    }

    private static String h(final String s) {
        return StringEscapeUtils.escapeHtml4(s);
    }
}
