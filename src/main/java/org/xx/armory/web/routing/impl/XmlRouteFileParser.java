/*
 * Reads a routes XML document, validated against a routes.xsd kept beside this class, into Route
 * objects that are added to the caller's collection. The element handler reacts to start and end
 * tags. A route start pushes a RouteBuilder onto the parser's builder stack, and the matching end
 * pops it, builds the Route and adds it. While that builder is reachable, param elements inside
 * defaults or restrictions are added to it, and an audit element pushes its own builder, which is
 * popped at its end and attached to the route beneath it. A module's prefix is prepended to each
 * route pattern inside that module.
 */
package org.xx.armory.web.routing.impl;

import java.io.InputStream;
import java.util.Collection;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xx.armory.http.RequestMethod;
import org.xx.armory.logging.LogContext;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParserException;
import org.xx.armory.objectparser.impl.XMLFileParser;
import org.xx.armory.web.routing.AuditTemplate;
import org.xx.armory.web.routing.Route;
import org.xx.armory.xml.AttributesHelper;

/**
 * XML file parser for {@link Route}s file.
 */
public final class XmlRouteFileParser extends XMLFileParser<Route>
{
    private static final String XSD_FILE_NAME;

    static {
        // Builds an absolute classpath path from the package name, here
        // "/org/xx/armory/web/routing/impl/routes.xsd", so the schema is looked up next to this
        // class.
        StringBuilder sb = new StringBuilder();
        sb.append('/').append(XmlRouteFileParser.class.getPackage().getName().replace('.', '/'))
          .append('/').append("routes.xsd");
        XSD_FILE_NAME = sb.toString();
    }

    /**
     * Create a new instance of current class.
     *
     * @param logContext {@link LogContext}
     */
    public XmlRouteFileParser(final LogContext logContext)
    {
        super(logContext);
    }

    @Override
    protected Schema schema()
    {
        InputStream xsd = null;
        try {
            xsd = this.getClass().getResourceAsStream(XmlRouteFileParser.XSD_FILE_NAME);

            // This namespace URI selects the W3C XML Schema language for the factory.
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            return schemaFactory.newSchema(new StreamSource(xsd));
        } catch (SAXException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Runs on both paths and closes the stream once the schema has been read; closeQuietly
            // also accepts a null stream.
            IOUtils.closeQuietly(xsd);
        }
    }

    @Override
    protected ElementHandler getHandler(final Collection<? super Route> c)
    {
        return new ElementHandler() {
            private static final int DEFAULTS_PARAM = 1;
            private static final int RESTRICTIONS_PARAM = 2;

            // Holds the module prefix for the routes being parsed. It is replaced when a module
            // starts and reset to empty when it ends, so an inner module would not restore an
            // outer prefix.
            private String prefix = "";
            // Records which section a param belongs to. The value 0 means outside defaults and
            // restrictions, where params are read but not applied.
            private int paramType = 0;
            private String paramName = "";
            private String paramValue = "";

            @Override
            public void startElement(final LineInfo lineInfo,
                                     final String name,
                                     final Attributes attributes)
            {
                if ("root".equals(name)) {
                    // root element, do nothing here...
                } else if ("module".equals(name)) {
                    this.prefix = AttributesHelper.getString(attributes, "prefix");
                    XmlRouteFileParser.this.getLogContext().verbose("--- BEGIN PREFIX [" + this.prefix + "] ---");
                } else if ("route".equals(name)) {
                    enterRoute(lineInfo, attributes, this.prefix);
                } else if ("defaults".equals(name)) {
                    this.paramType = DEFAULTS_PARAM;
                } else if ("restrictions".equals(name)) {
                    this.paramType = RESTRICTIONS_PARAM;
                } else if ("param".equals(name)) {
                    // A param's name and value are stored at its start tag and applied at its end
                    // tag, where paramType tells which section encloses it.
                    this.paramName = AttributesHelper.getString(attributes, "name");
                    this.paramValue = AttributesHelper.getString(attributes, "value");
                } else if ("audit".equals(name)) {
                    enterAuditTemplate(lineInfo, attributes, this.prefix);
                } else {
                    // Any element not listed here stops parsing, and the message gives its
                    // position.
                    throw new ParserException("unknown element \"" + name + "\" at " + lineInfo);
                }
            }

            @Override
            public void text(final LineInfo lineInfo,
                             final String text)
            {
                // do nothing here...
            }

            @Override
            public void endElement(final LineInfo lineInfo,
                                   final String name)
            {
                if ("root".equals(name)) {
                    // root element, do nothing here...
                } else if ("module".equals(name)) {
                    String oldPrefix = this.prefix;
                    this.prefix = "";
                    XmlRouteFileParser.this.getLogContext().verbose("---- END PREFIX [" + oldPrefix + "] ----");
                } else if ("route".equals(name)) {
                    // Any audit builder pushed inside this route was already popped at its own end
                    // tag, so the top of the stack is the route builder.
                    c.add(exitRoute());
                } else if ("defaults".equals(name)) {
                    this.paramType = 0;
                } else if ("restrictions".equals(name)) {
                    this.paramType = 0;
                } else if ("param".equals(name)) {
                    // peek leaves the route builder in place, so later params and the route's end
                    // tag still find it.
                    if (this.paramType == DEFAULTS_PARAM) {
                        ((RouteBuilder) XmlRouteFileParser.this.peek()).addDefault(this.paramName, this.paramValue);
                    } else if (this.paramType == RESTRICTIONS_PARAM) {
                        ((RouteBuilder) XmlRouteFileParser.this.peek()).addRestriction(this.paramName,
                                                                                       this.paramValue);
                    }
                } else if ("audit".equals(name)) {
                    // The audit builder must be popped first so that peek reaches the enclosing
                    // route builder.
                    AuditTemplate auditTemplate = exitAuditTemplate();
                    ((RouteBuilder) XmlRouteFileParser.this.peek()).setAuditTemplate(auditTemplate);
                }
            }
        };
    }

    /**
     * Parser entry for route.
     *
     * @param lineInfo {@link LineInfo}, element position.
     * @param attributes {@link Attributes}.
     * @param prefix {@link String}, current module prefix.
     */
    private final void enterRoute(final LineInfo lineInfo,
                                  final Attributes attributes,
                                  final String prefix)
    {
        // Enter one new route parser context for the new route.
        RouteBuilder builder = new RouteBuilder();

        String pattern = AttributesHelper.getString(attributes, "pattern");
        // The prefix is joined without a separator: prefix "/admin" and pattern "/users" give
        // "/admin/users", so any separator must come from the XML.
        push(builder.setName(AttributesHelper.getString(attributes, "name"))
                    .setPattern(prefix.isEmpty() ? pattern : (prefix + pattern))
                    .setModuleClassName(AttributesHelper.getString(attributes, "class"))
                    .setModuleMethodName(AttributesHelper.getString(attributes, "method"))
                    .setHttpMethod(this.getHttpMethod(attributes, "verb"))
                    .setPermissions(AttributesHelper.getString(attributes, "perms"))
                    .setLineInfo(lineInfo));
        // The log shows the pattern without the prefix, and this indent is undone in exitRoute.
        this.getLogContext().verbose("parsing route \"%s\"...", pattern);
        this.getLogContext().indent();
    }

    /**
     * Parser exit for route.
     *
     * @return {@link Route}, the newly parsed {@link Route} object.
     */
    private final Route exitRoute()
    {
        // Pops whatever is on top and casts it, so routes and audit templates must close in the
        // order they opened.
        Route r = ((RouteBuilder) pop()).build();
        this.getLogContext().unIndent();
        this.getLogContext().verbose("parsed route \"%s\".", r.getPattern());
        return r;
    }

    /**
     * Parser entry for audit template.
     *
     * @param lineInfo {@link LineInfo}, element position.
     * @param attributes {@link Attributes}.
     * @param prefix {@link String}, current module prefix.
     */
    private final void enterAuditTemplate(final LineInfo lineInfo,
                                          final Attributes attributes,
                                          final String prefix)
    {
        // Enter one new audit template parse context for the new audit template.
        AuditTemplateBuilder builder = new AuditTemplateBuilder();

        long category = AttributesHelper.getLong(attributes, "category");
        long action = AttributesHelper.getLong(attributes, "action");
        String format = AttributesHelper.getString(attributes, "format");
        String keywords = AttributesHelper.getString(attributes, "keywords");
        // This builder is pushed like a route builder, so until the audit end tag the top of the
        // stack is this builder, not the route.
        push(builder.setCategory(category).setAction(action).setFormat(format).setKeywords(keywords)
                    .setLineInfo(lineInfo));
        // The log is indented here and unindented in exitAuditTemplate, so the template's nested
        // log lines stand out.
        this.getLogContext().verbose("parsing audit template \"%s.%s\"...", category, action);
        this.getLogContext().indent();
    }

    /**
     * Parser exit for audit template.
     *
     * @return {@link AuditTemplate}, new audit template object.
     */
    private final AuditTemplate exitAuditTemplate()
    {
        AuditTemplate t = ((AuditTemplateBuilder) pop()).build();
        this.getLogContext().unIndent();
        this.getLogContext().verbose("parsed audit template \"%s.%s\"...", t.getCategory(), t.getAction());
        return t;
    }

    /**
     * Compares the attribute case-insensitively, so "post" gives POST. Any other value, including
     * "PATCH" or a missing attribute, gives UNKNOWN.
     */
    private RequestMethod getHttpMethod(final Attributes attributes,
                                        final String key)
    {
        String s = AttributesHelper.getString(attributes, key);

        if ("GET".equalsIgnoreCase(s)) {
            return RequestMethod.GET;
        } else if ("POST".equalsIgnoreCase(s)) {
            return RequestMethod.POST;
        } else if ("PUT".equalsIgnoreCase(s)) {
            return RequestMethod.PUT;
        } else if ("DELETE".equalsIgnoreCase(s)) {
            return RequestMethod.DELETE;
        } else if ("HEAD".equalsIgnoreCase(s)) {
            return RequestMethod.HEAD;
        } else {
            return RequestMethod.UNKNOWN;
        }
    }
}
