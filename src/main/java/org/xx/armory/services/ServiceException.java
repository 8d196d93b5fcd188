/*
 * Base exception for service failures, built from either a message or a wrapped cause.
 */
package org.xx.armory.services;

import org.xx.armory.commons.ArmoryGenericException;

/**
 * 服务执行时出现的异常。
 */
public class ServiceException extends ArmoryGenericException {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
