/*
 * Gathers an audit template's category, action, format and keywords through chained setters, and
 * build turns them, with the line info held by the base builder, into an AuditTemplate. Values
 * never set stay at zero, an empty format and no keywords.
 */
package org.xx.armory.web.routing.impl;

import java.util.ArrayList;
import java.util.Collection;

import org.xx.armory.commons.MiscUtils;
import org.xx.armory.objectparser.ParsedObjectBuilder;
import org.xx.armory.web.routing.AuditTemplate;

final class AuditTemplateBuilder extends ParsedObjectBuilder<AuditTemplate>
{
    private long category;
    private long action;
    private String format;
    private Collection<String> keywords;

    public AuditTemplateBuilder()
    {
        super();

        this.category = 0;
        this.action = 0;
        this.format = "";
        this.keywords = new ArrayList<>();
    }

    public AuditTemplateBuilder setCategory(final long category)
    {
        this.category = category;
        return this;
    }

    public AuditTemplateBuilder setAction(final long action)
    {
        this.action = action;
        return this;
    }

    public AuditTemplateBuilder setFormat(final String format)
    {
        // A null format becomes an empty string, and any other format loses its surrounding
        // whitespace.
        this.format = (format != null) ? format.trim() : "";
        return this;
    }

    public AuditTemplateBuilder setKeywords(final String keywords)
    {
        // Clearing first makes each call replace the keywords rather than add to them.
        this.keywords.clear();
        this.keywords.addAll(MiscUtils.split(keywords));
        return this;
    }

    public AuditTemplateBuilder setKeywords(final Collection<String> keywords)
    {
        this.keywords.clear();
        // A null collection leaves the keyword list empty.
        if (keywords != null) { this.keywords.addAll(keywords); }
        return this;
    }

    @Override
    public AuditTemplate build()
    {
        return new AuditTemplate(this.getLineInfo(), category, action, format, keywords);
    }
}
