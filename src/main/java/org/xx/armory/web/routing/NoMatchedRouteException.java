package org.xx.armory.web.routing;

import org.apache.commons.lang3.StringUtils;

/**
 * Current exception represents that a URL cannot find matched route to handle.
 */
public class NoMatchedRouteException extends Exception {
  private static final long serialVersionUID = 1L;

  private final String path;

  /**
   * Create an instance.
   *
   * @param path
   *          The URL path which cannot find matched route.
   */
  public NoMatchedRouteException(String path) {
    // A null path becomes empty, so neither the message nor getPath() carries null.
    super("cannot find matched route for " + StringUtils.trimToEmpty(path));
    this.path = StringUtils.trimToEmpty(path);
  }

  /**
   * Get the URL path which cannot find matched route.
   *
   * @return The URL.
   */
  public final String getPath() {
    return path;
  }
}
