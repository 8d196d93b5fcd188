package org.xx.armory.web.routing;

import org.xx.armory.commons.Validators;

/**
 * Base class for all tokens contained in route patterns.
 */
abstract class RouteToken
{
    private final String name;
    private final RouteTokenType tokenType;

    /**
     * Create a new instance.
     *
     * @param name {@link String}, the token name.
     * @param tokenType {@link RouteTokenType}
     */
    RouteToken(final String name,
               final RouteTokenType tokenType)
    {
        super();

        // A null name becomes "", and names are trimmed. Text tokens always pass "".
        this.name = (name == null) ? "" : name.trim();
        // A token type is required; null is rejected.
        this.tokenType = Validators.notNull(tokenType, "tokenType");
    }

    /**
     * Get the token name.
     *
     * @return {@link String}
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Get token type of current token.
     *
     * @return {@link RouteTokenType}
     */
    RouteTokenType getTokenType()
    {
        return this.tokenType;
    }

    /**
     * Test if input partial URL matches the current token. It is required that this method <strong>MUST</strong> be
     * side effect free.
     *
     * @param url {@link String}, the input partial URL.
     * @param pos zero-based index of char starts the partial URL inside of its original URL.
     *
     * @return {@link String} for the matched partial URL; or {@code null} if the input partial URL doesn't match the
     * current token.
     */
    abstract String match(String url,
                          int pos);
}
