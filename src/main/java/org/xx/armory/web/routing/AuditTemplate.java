package org.xx.armory.web.routing;

import java.util.ArrayList;
import java.util.Collection;

import org.xx.armory.commons.Validators;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * Audit template.
 * <p>
 * One template for auditing.
 */
public final class AuditTemplate extends ParsedObject {
  private final long category;
  private final long action;
  private final String format;
  private final Collection<String> keywords;

  /**
   * Create an instance.
   *
   * @param lineInfo
   *          A {@link LineInfo} object represents text position.
   * @param category
   *          Category code.
   * @param action
   *          Action code.
   * @param format
   *          A format to combine a log line.
   * @param keywords
   *          A list of keywords for searching.
   */
  public AuditTemplate(LineInfo lineInfo, long category, long action, String format,
      Collection<String> keywords) {
    super(lineInfo);

    this.category = category;
    this.action = action;
    // The format must not be blank and is stored trimmed.
    this.format = Validators.notBlank(format, "format").trim();
    // Keywords are copied into a new list, so later changes to the caller's collection do not
    // reach this template; null means no keywords.
    this.keywords = new ArrayList<>();

    if (keywords != null) this.keywords.addAll(keywords);
  }

  /**
   * Get the category code.
   *
   * @return Category code.
   */
  public final long getCategory() {
    return category;
  }

  /**
   * Get the action code.
   *
   * @return Action code.
   */
  public final long getAction() {
    return action;
  }

  /**
   * Get log format.
   *
   * @return Log format for making log line.
   */
  public final String getFormat() {
    return format;
  }

  /**
   * Get log line keywords.
   *
   * @return Keywords of log.
   */
  public final Collection<String> getKeywords() {
    // Returns the internal list itself, so changes by the caller show up in this template.
    return keywords;
  }
}
