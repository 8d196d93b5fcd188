/*
 * Distinguishes literal text tokens from placeholder tokens in route patterns.
 */
package org.xx.armory.web.routing;

enum RouteTokenType
{
    PLACEHOLDER,
    TEXT;
}
