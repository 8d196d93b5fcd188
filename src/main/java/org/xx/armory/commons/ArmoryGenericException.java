/*
 * Unchecked base exception with only protected constructors, so instances come from subclasses or
 * same-package code; each constructor passes its message and cause on to RuntimeException.
 */
package org.xx.armory.commons;

public class ArmoryGenericException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    protected ArmoryGenericException() {
        super();
    }

    protected ArmoryGenericException(String message) {
        super(message);
    }

    protected ArmoryGenericException(Throwable cause) {
        super(cause);
    }

    protected ArmoryGenericException(String message, Throwable cause) {
        super(message, cause);
    }

}
