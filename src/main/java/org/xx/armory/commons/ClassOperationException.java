/*
 * Unchecked exception whose message appends the affected class in brackets, for example "load
 * failed - [class Foo]", and which keeps the cause.
 */
package org.xx.armory.commons;

/**
 * 类操作不成功的情况下抛出异常。
 * 
 */
public class ClassOperationException extends UnsupportedOperationException {

    private static final long serialVersionUID = 1L;

    public ClassOperationException(String message, Class<?> clazz, Throwable cause) {
        super(String.format("%s - [%s]", message, clazz), cause);
    }
}
