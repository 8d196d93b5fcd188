/*
 * Thrown when a requested service cannot be found.
 */
package org.xx.armory.services;

/**
 * 找不到请求的服务。
 */
public class ServiceNotFoundException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceNotFoundException() {
        // The cast avoids ambiguity with the Throwable constructor.
        super((String) null);
    }

    public ServiceNotFoundException(String message) {
        super(message);
    }
}
