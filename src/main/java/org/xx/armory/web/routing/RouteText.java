/*
 * Matches a fixed piece of route text against a URL at a given offset, ignoring case, and returns
 * the URL text it consumed. The content is trimmed on construction, and equality and hashing
 * depend on the content alone.
 */
package org.xx.armory.web.routing;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.MiscUtils;

/**
 * {@link RouteToken} for text.
 */
final class RouteText extends RouteToken
{
    private final String content;

    public RouteText(final String content)
    {
        super("", RouteTokenType.TEXT);

        this.content = StringUtils.trimToEmpty(content);
    }

    public String getContent()
    {
        return this.content;
    }

    @Override
    final String match(final String url,
                       final int pos)
    {
        assert url != null;

        String ret = null;
        // StringUtils.substring clamps the end index, so near the end of the URL pt is simply
        // shorter. Example: content "users/" and url "/api/users" at pos 5 give pt "users", whose
        // length 5 equals 6 - 1, so the trailing-slash branch matches and returns "users".
        String pt = StringUtils.substring(url, pos, pos + this.content.length());
        int cl = this.content.length();
        boolean matched;
        if (cl > 0 && pt.length() == cl - 1 && this.content.charAt(cl - 1) == '/') {
            matched = StringUtils.equalsIgnoreCase(pt + '/', this.content);
        } else {
            matched = StringUtils.equalsIgnoreCase(pt, this.content);
        }
        if (matched) { ret = pt; }
        return ret;
    }

    @Override
    public int hashCode()
    {
        return this.content.hashCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (obj.getClass() != this.getClass()) {
            return false;
        }

        RouteText other = (RouteText) obj;
        return MiscUtils.stringEquals(this.content, other.content);
    }

    @Override
    public String toString()
    {
        return String.format("\"%s\"", this.getContent());
    }
}
