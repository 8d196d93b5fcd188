/*
 * A placeholder token of a route pattern, built by Route for each ${name} segment, that captures a
 * run of URL text matching its restriction regex and keeps an optional default value. During
 * Route.match, match is called at the current URL position, and the captured text's length
 * advances that position; the default is used only when the URL has ended before this token.
 */
package org.xx.armory.web.routing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

final class RoutePlaceHolder extends RouteToken {
  private static final String DEFAULT_RESTRICTION_PATTERN = "[\\w]+";
  // Pattern.UNICODE_CHARACTER_CLASS | Pattern.UNICODE_CASE | Pattern.DOTALL | Pattern.COMMENTS | Pattern.CASE_INSENSITIVE
  private static final int RESTRICTION_PATTERN_OPTIONS =
      Pattern.UNICODE_CHARACTER_CLASS | Pattern.UNICODE_CASE | Pattern.DOTALL | Pattern.COMMENTS | Pattern.CASE_INSENSITIVE;

  private final String _default;
  private final Pattern restriction;

  public String getPattern() {
    return this.restriction.pattern();
  }

  public RoutePlaceHolder(String name, String _default, String restriction) {
    super(name, RouteTokenType.PLACEHOLDER);

    this._default = _default;

    // A missing restriction accepts one or more word characters, so "/user/${id}" captures "42"
    // from "/user/42/edit" and stops at the slash.
    restriction = restriction == null ? DEFAULT_RESTRICTION_PATTERN : restriction;

    // Because COMMENTS is set, unescaped whitespace and # text in a restriction are ignored rather
    // than matched.
    this.restriction = Pattern.compile(restriction, RESTRICTION_PATTERN_OPTIONS);
  }

  public String getDefault() {
    return _default;
  }

  @Override
  final String match(String url, int pos) {
    // The region anchors the start at pos, while lookingAt lets the match end before the URL does.
    final Matcher mo = this.restriction.matcher(url);

    // Returns the text the restriction matches starting exactly at pos, or null when it does not.
    return mo.region(pos, url.length()).lookingAt() ? mo.group(0) : null;
  }

  @Override
  public String toString() {
    return String.format("%s: %s", getName(), getPattern());
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (obj == null) return false;
    if (obj.getClass() != getClass()) return false;

    final RoutePlaceHolder other = (RoutePlaceHolder)obj;

    return StringUtils.equals(this._default, other._default) &&
        this.getPattern().equals(other.getPattern());
  }

  @Override
  public int hashCode() {
    return (getName().hashCode() << 4) | getPattern().hashCode();
  }
}
