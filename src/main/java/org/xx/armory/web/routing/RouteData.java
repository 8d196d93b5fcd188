package org.xx.armory.web.routing;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Data associated with a {@link Route}, including names and values of placeholders.
 */
public class RouteData implements Map<String, String> {
  /**
   * route may be null; Route builds empty defaults and restrictions with RouteData(null).
   */
  private final TreeMap<String, String> innerData;
  private final Route route;

  /**
   * Create an instance.
   *
   * @param route
   *          A {@link Route} object.
   */
  public RouteData(Route route) {
    // Keys compare case-insensitively, so "Id" and "id" are the same placeholder. A null key fails
    // in the comparator with NullPointerException.
    innerData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    this.route = route;
  }

  /**
   * Get the associated {@link Route} instance.
   *
   * @return The associated {@link Route} instance.
   */
  public Route getRoute() {
    return route;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear() {
    innerData.clear();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsKey(Object key) {
    return innerData.containsKey(key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsValue(Object value) {
    return innerData.containsValue(value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Entry<String, String>> entrySet() {
    return innerData.entrySet();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String get(Object key) {
    // A missing key yields "" rather than null, unlike a plain Map.
    return get(key, "");
  }

  /**
   * Get the value of specified key.
   *
   * @param key
   *          The key.
   * @param default_
   *          The default value for missing key.
   *
   * @return The value of specified key or the default value.
   */
  public String get(Object key, String default_) {
    // default_ is returned both for a missing key and for a key mapped to null.
    final String v = innerData.get(key);

    return v == null ? default_ : v;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEmpty() {
    return innerData.isEmpty();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> keySet() {
    return innerData.keySet();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String put(String key, String value) {
    return innerData.put(key, value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void putAll(Map<? extends String, ? extends String> map) {
    innerData.putAll(map);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String remove(Object key) {
    return innerData.remove(key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int size() {
    return innerData.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<String> values() {
    return innerData.values();
  }
}
