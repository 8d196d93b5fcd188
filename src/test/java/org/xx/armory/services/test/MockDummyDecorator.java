package org.xx.armory.services.test;

import java.util.Date;

import org.xx.armory.services.Decorator;
import org.xx.armory.services.Invocation;

/**
 * Dummy decorator for unit test.
 *
 *
 */
class MockDummyDecorator implements Decorator {

    /**
     * Print the invocation bean and continue.
     *
     * @param invocation Invocation environment.
     * @return Result of the decorated invocation.
     * @throws Throwable Any error occurs during execution.
     */
    @Override
    public Object execute(final Invocation invocation) throws Throwable {
        System.out.println(new Date() + "," + invocation.getBean());
        // Returns the decorated call's result; without this call the invocation chain would stop
        // here.
        return invocation.execute();
    }
}
