package org.xx.armory.web.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.http.RequestMethod;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * A route.
 * <p>
 * A route corresponds to a module.
 */
public final class Route extends ParsedObject {
  /**
   * Matches "${name}" where name holds letters, digits, "_" or "-". The lookarounds skip a
   * placeholder directly preceded or followed by "$", "{" or "}", so "$${a}" stays literal text.
   * COMMENTS mode ignores the whitespace and "#" notes inside the pattern.
   */
  private final static Pattern PLACE_HOLDER = Pattern
      .compile("(?<![${}]) # Leading chars.\n" +
              "\\$\\{([a-z0-9_-]+?)} # Placeholder name.\n" +
          "(?![${}]) # Tailing chars.\n",
          Pattern.DOTALL | Pattern.COMMENTS | Pattern.CASE_INSENSITIVE);

  private final String name;
  private final String pattern;
  private final String moduleClassName;
  private final String moduleMethodName;
  private final RequestMethod httpMethod;
  private final Collection<RouteToken> tokens;
  private final int[] permissions;
  private final AuditTemplate auditTemplate;

  /**
   * Create an instance.
   *
   * @param lineInfo
   *          A {@link LineInfo} object represents text position.
   * @param name
   *          Name of the route.
   * @param pattern
   *          Pattern of URL.
   * @param moduleClassName
   *          Web module class name.
   * @param moduleMethodName
   *          Web module method name.
   * @param httpMethod
   *          HTTP request method.
   * @param permissions
   *          Permission IDs.
   */
  public Route(LineInfo lineInfo, String name, String pattern, String moduleClassName,
      String moduleMethodName,
      RequestMethod httpMethod, int[] permissions) {
    this(lineInfo,
        name,
        pattern,
        moduleClassName,
        moduleMethodName,
        httpMethod,
        permissions,
        null,
        null,
        null);
  }

  /**
   * Create an instance.
   *
   * @param lineInfo
   *          A {@link LineInfo} object represents text position.
   * @param name
   *          Name of the route.
   * @param pattern
   *          Pattern of URL.
   * @param moduleClassName
   *          Web module class name.
   * @param moduleMethodName
   *          Web module method name.
   * @param httpMethod
   *          HTTP request method.
   * @param permissions
   *          Permission IDs.
   * @param defaults
   *          Default placeholder values.
   * @param restrictions
   *          Restriction pattern for placeholders.
   */
  public Route(LineInfo lineInfo, String name, String pattern, String moduleClassName,
      String moduleMethodName,
      RequestMethod httpMethod, int[] permissions, RouteData defaults, RouteData restrictions) {
    this(lineInfo,
        name,
        pattern,
        moduleClassName,
        moduleMethodName,
        httpMethod,
        permissions,
        defaults,
        restrictions,
        null);
  }

  /**
   * Create an instance.
   *
   * @param lineInfo
   *          A {@link LineInfo} object represents text position.
   * @param name
   *          Name of the route.
   * @param pattern
   *          Pattern of URL.
   * @param moduleClassName
   *          Web module class name.
   * @param moduleMethodName
   *          Web module method name.
   * @param httpMethod
   *          HTTP request method.
   * @param permissions
   *          Permission IDs.
   * @param defaults
   *          Default placeholder values.
   * @param restrictions
   *          Restriction pattern for placeholders.
   * @param auditTemplate
   *          An {@link AuditTemplate} object.
   */
  public Route(
      LineInfo lineInfo, String name, String pattern, String moduleClassName,

      String moduleMethodName,
      RequestMethod httpMethod, int[] permissions, RouteData defaults, RouteData restrictions,
      AuditTemplate auditTemplate) {
    super(lineInfo);

    this.name = StringUtils.trimToEmpty(name);
    // The pattern must start with "/" and must not end with "/"; a lone "/" is therefore rejected
    // too.
    this.pattern = Validators.notBlank(pattern, "pattern").trim();
    this.moduleClassName = Validators.notBlank(moduleClassName, "moduleClassName").trim();
    this.httpMethod = httpMethod;
    tokens = new ArrayList<>();
    // Null permissions become an empty array, so getPermissions() never returns null.
    this.permissions = permissions == null ? new int[0] : permissions;
    this.auditTemplate = auditTemplate;

    if (!this.pattern.startsWith("/") || this.pattern.endsWith("/"))
      throw new IllegalArgumentException("pattern");

    moduleMethodName = StringUtils.trimToEmpty(moduleMethodName);

    // An empty method name is derived from the HTTP method, e.g. POST gives "doPost". Any other
    // method needs an explicit name, and a null httpMethod fails in the switch.
    if (moduleMethodName.isEmpty())
      switch (this.httpMethod) {
        case GET:
          this.moduleMethodName = "doGet";
          break;
        case POST:
          this.moduleMethodName = "doPost";
          break;
        case PUT:
          this.moduleMethodName = "doPut";
          break;
        case DELETE:
          this.moduleMethodName = "doDelete";
          break;
        default:
          throw new IllegalArgumentException("invalid httpMethod: " + httpMethod);
      }
    else
      this.moduleMethodName = moduleMethodName;

    // Missing defaults or restrictions act as empty, so placeholders then get no default and the
    // default restriction.
    defaults = defaults == null ? new RouteData(null) : defaults;
    restrictions = restrictions == null ? new RouteData(null) : restrictions;

    // Splits the pattern into text and placeholder tokens in order. Example: "/u/${id}/x" gives
    // text "/u/", placeholder id, text "/x". A pattern without placeholders becomes one text
    // token.
    final Matcher mo = PLACE_HOLDER.matcher(this.pattern);
    int pos = 0;

    while (mo.find()) {
      tokens.add(new RouteText(this.pattern.substring(pos, mo.start())));

      final String name_ = mo.group(1);

      tokens.add(new RoutePlaceHolder(name_, defaults.get(name_, null), restrictions.get(name_,
          null)));

      pos = mo.end(0);
    }

    // Adds the text after the last placeholder; skipped when the pattern ends with a placeholder,
    // so no empty token is added.
    if (pos != this.pattern.length()) {
      tokens.add(new RouteText(this.pattern.substring(pos)));
    }
  }

  /**
   * Get the route name.
   *
   * @return Route name.
   */
  public String getName() {
    return name;
  }

  /**
   * Get the matching pattern of URL.
   *
   * @return Pattern of URL.
   */
  public String getPattern() {
    return pattern;
  }

  /**
   * Get the class name of module.
   *
   * @return Class name of module.
   */
  public String getModuleClassName() {
    return moduleClassName;
  }

  /**
   * Get the method name of module.
   *
   * @return Method name of module.
   */
  public String getModuleMethodName() {
    return moduleMethodName;
  }

  /**
   * Get HTTP request method type.
   *
   * @return HTTP method type.
   */
  public RequestMethod getHttpMethod() {
    return httpMethod;
  }

  /**
   * Get IDs of permissions which are associated with current route.
   *
   * @return Permission IDs.
   */
  public final int[] getPermissions() {
    return permissions;
  }

  /**
   * Get audit template.
   *
   * @return Audit template.
   */
  public AuditTemplate getAuditTemplate() {
    return auditTemplate;
  }

  /**
   * Match the URL and the HTTP request method.
   *
   * @param url
   *          The URL to match.
   * @param httpMethod
   *          The HTTP request method to match.
   *
   * @return null, if cannot match URL, or the {@link RouteData} object for handling URL.
   */
  public RouteData match(String url, RequestMethod httpMethod) {
    return match(url, httpMethod, false);
  }

  /**
   * Exact identity; no method value acts as a wildcard.
   */
  private boolean matchMethod(RequestMethod expected, RequestMethod actual) {
    return expected == actual;
  }

  /**
   * Match the URL and the HTTP request method.
   *
   * @param url
   *          The URL to match.
   * @param httpMethod
   *          The HTTP request method to match.
   * @param verbose
   *          Print matching log message.
   *
   * @return null, if cannot match URL, or the {@link RouteData} object for handling URL.
   */
  public RouteData match(String url, RequestMethod httpMethod, boolean verbose) {
    Validators.notBlank(url, "url");

    // Same shape rule as for the pattern: a leading slash and no trailing slash.
    if (!url.startsWith("/") || url.endsWith("/"))
      throw new IllegalArgumentException("invalid url: " + url);

    // The method is checked before any URL matching is tried.
    if (!matchMethod(getHttpMethod(), httpMethod)) return null;

    int pos = 0;
    int i = 0;

    // Each call builds a fresh RouteData holding placeholder values by name.
    final RouteData data = new RouteData(this);

    tokenLoop:
    for (RouteToken token : this.tokens) {
      if (token == null) throw new NullPointerException("tokens[" + i + "] is null");

      i++;

      // Scenario: url is end but tokens remain.
      if (pos == url.length()) {
        // Once the URL is used up, remaining "/" text tokens are skipped and placeholders need a
        // default. Example: pattern "/a/${x}/${y}" with y defaulting to "1" matches "/a/5" with
        // x=5 and y=1.
        switch (token.getTokenType()) {
          case TEXT: {
            final RouteText text = (RouteText)token;

            // For slash chars -- "/" at tail, ignore it.
            if (MiscUtils.stringEquals(text.getContent(), "/")) {
              if (verbose)
                System.out.println(String.format("ignore tailing slash: [%d] %s .",
                    i,
                    token));

              continue tokenLoop;
            } else
              // That is to say, pattern has more chars.
              // So, mismatched.
              if (verbose)
                System.err.println(String.format("mismatched: [%d] %s expected more chars.",
                    i,
                    token));

            return null;
          }
          case PLACEHOLDER: {
            final RoutePlaceHolder placeHolder = (RoutePlaceHolder)token;

            if (placeHolder.getDefault() == null) {
              if (verbose)
                System.err.println(String.format("mismatched: [%d] %s expected more chars.",
                    i,
                    token));

              return null;
            } else {
              // Allow match, and use the default value.
              if (verbose)
                System.out.println(String.format("use default value: [%d] %s <=== %s .",
                    i,
                    token,
                    placeHolder.getDefault()));

              data.put(token.getName(), placeHolder.getDefault());

              continue tokenLoop;
            }
          }
          default:
            throw new IllegalStateException("unknown token: " + token);
        }
      }

      // Null means the token does not match at pos; otherwise the returned text is consumed.
      final String text = token.match(url, pos);

      if (text == null) {
        if (verbose)
          System.err.println(String.format("mismatched: [%d] %s actual is \"%s\".",
              i,
              token,
              url.substring(pos)));

        return null;
      } else {
        if (verbose)
          System.out.println(String.format("[%d] %s <=== %s", i, token, text));

        if (token.getTokenType() == RouteTokenType.PLACEHOLDER) data.put(token.getName(), text);
      }

      pos += text.length();
    }

    // The whole URL must be consumed; chars left after the last token are a mismatch.
    if (pos != url.length()) {
      if (verbose)
        System.err.println(String.format("mismatched: unexpected tailing chars \"%s\".",
            url.substring(pos)));

      return null;
    }

    return data;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Uses only httpMethod and pattern, like equals, so routes differing only in name or module
    // are equal.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.httpMethod == null) ? 0 : this.httpMethod.hashCode());
    result = prime * result + ((this.pattern == null) ? 0 : this.pattern.hashCode());
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;

    final Route other = (Route)obj;

    if (this.httpMethod != other.httpMethod) return false;
    if (this.pattern == null) {
      if (other.pattern != null) return false;
    } else if (!this.pattern.equals(other.pattern)) return false;

    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    sb.append(String.format("\"%s\" [%6s] %s.%s",
        name,
        httpMethod,
        moduleClassName,
        moduleMethodName));

    int i = 0;

    for (RouteToken token : tokens) {
      sb.append("\n").append(String.format("[%-2d] %s", ++i, token));
    }

    return sb.toString();
  }
}
