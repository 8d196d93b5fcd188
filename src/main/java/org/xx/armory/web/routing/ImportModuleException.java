package org.xx.armory.web.routing;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents exceptions when import modules.
 */
public class ImportModuleException extends Exception {
  private static final long serialVersionUID = 1L;

  private final String className;
  private final String methodName;

  /**
   * Create an instance.
   *
   * @param className
   *          The name of class which triggers current exception.
   * @param methodName
   *          The name of method which triggers current exception.
   */
  public ImportModuleException(String className, String methodName) {
    // Same as the three-argument form with no cause recorded.
    this(className, methodName, null);
  }

  /**
   * Create an instance.
   *
   * @param className
   *          The name of class which triggers current exception.
   * @param methodName
   *          The name of method which triggers current exception.
   * @param cause
   *          The triggered cause exception.
   */
  public ImportModuleException(String className, String methodName, Throwable cause) {
    // Null names become empty and both are trimmed, so the message reads like "cannot import
    // module a.B.doGet" and the getters never return null.
    super("cannot import module " + StringUtils.trimToEmpty(className) + "." + StringUtils.trimToEmpty(methodName), cause);
    this.className = StringUtils.trimToEmpty(className);
    this.methodName = StringUtils.trimToEmpty(methodName);
  }

  /**
   * Get class name which triggers current exception.
   *
   * @return Class name.
   */
  public final String getClassName() {
    return className;
  }

  /**
   * Get method name which triggers current exception.
   *
   * @return Method name.
   */
  public final String getMethodName() {
    return methodName;
  }
}
