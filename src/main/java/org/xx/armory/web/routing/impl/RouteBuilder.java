/*
 * Collects one route's attributes through chained setters, and build hands them, with the line
 * info from the base builder, to the Route constructor. Defaults and restrictions are filled one
 * key at a time by addDefault and addRestriction, and fields that are never set stay null.
 */
package org.xx.armory.web.routing.impl;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Converter;
import org.xx.armory.http.RequestMethod;
import org.xx.armory.objectparser.ParsedObjectBuilder;
import org.xx.armory.web.routing.AuditTemplate;
import org.xx.armory.web.routing.Route;
import org.xx.armory.web.routing.RouteData;

final class RouteBuilder extends ParsedObjectBuilder<Route>
{
    private String name;
    private String pattern;
    private String moduleClassName;
    private String moduleMethodName;
    private RequestMethod httpMethod;
    private RouteData defaults;
    private RouteData restrictions;
    private int[] permissions;
    private AuditTemplate auditTemplate;

    public RouteBuilder()
    {
        super();

        // Both maps are created here so that addDefault and addRestriction can put into them from
        // the first call without a null check.
        this.defaults = new RouteData(null);
        this.restrictions = new RouteData(null);
    }

    public final RouteBuilder setName(final String name)
    {
        this.name = name;
        return this;
    }

    public final RouteBuilder setPattern(final String pattern)
    {
        this.pattern = pattern;
        return this;
    }

    public final RouteBuilder setModuleClassName(final String moduleClassName)
    {
        this.moduleClassName = moduleClassName;
        return this;
    }

    public final RouteBuilder setModuleMethodName(final String moduleMethodName)
    {
        this.moduleMethodName = moduleMethodName;
        return this;
    }

    public final RouteBuilder setHttpMethod(final RequestMethod httpMethod)
    {
        this.httpMethod = httpMethod;
        return this;
    }

    public final RouteBuilder setAuditTemplate(final AuditTemplate auditTemplate)
    {
        this.auditTemplate = auditTemplate;
        return this;
    }

    public final RouteBuilder setPermissions(final String permissions)
    {
        // A blank or null string sets permissions to null. Otherwise the text is split on commas,
        // so "1,2,5" becomes the pieces "1", "2" and "5", which are handed to
        // Converter.toIntArray. The pieces are not trimmed first.
        if (StringUtils.isBlank(permissions)) {
            this.permissions = null;
        } else {
            this.permissions = Converter.toIntArray(permissions.split(","));
        }
        return this;
    }

    public final RouteBuilder addDefault(final String key,
                                         final String value)
    {
        this.defaults.put(key, value);
        return this;
    }

    public final RouteBuilder addRestriction(final String key,
                                             final String value)
    {
        this.restrictions.put(key, value);
        return this;
    }

    @Override
    public Route build()
    {
        // This can be called when only some setters were used, and an unset name, pattern, class,
        // method, verb, permissions or audit template reaches Route as null.
        return new Route(this.getLineInfo(), this.name, this.pattern, this.moduleClassName, this.moduleMethodName,
                         this.httpMethod, this.permissions, this.defaults, this.restrictions, this.auditTemplate);
    }
}
