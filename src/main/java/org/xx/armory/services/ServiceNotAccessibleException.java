/*
 * Thrown when access to a requested service is denied.
 */
package org.xx.armory.services;

/**
 * 没有访问请求的服务的权限。
 */
public class ServiceNotAccessibleException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceNotAccessibleException() {
        // Casting null selects the String constructor over the Throwable one.
        super((String) null);
    }

    public ServiceNotAccessibleException(String message) {
        super(message);
    }
}
