/*
 * Intercepts Sample.foo by subclassing: each call hands this object, the reflective Sample.foo
 * method and the boxed arguments to an InvocationHandler, whose result becomes the return value.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Handler支持: Handler类作为装饰者，通过生成新类(继承)的方式，拦截原有的操作。
 * 
 */
public class DecorateSample extends Sample {

    private InvocationHandler __invocationHandler;

    @Override
    public int foo(String name, long age) {
        if (__invocationHandler == null) {
            throw new NullPointerException("__invocationHandler is null");
        }

        try {
            final Method superMethod = Sample.class.getMethod("foo", String.class, long.class);
            // A null or non-Integer result from the handler fails here with an exception when it
            // is unboxed to int.
            return (Integer) __invocationHandler.invoke(this, superMethod, new Object[] { name, age });
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            // Checked throwables are wrapped because foo declares none, while runtime exceptions
            // were rethrown unchanged just above.
            throw new UndeclaredThrowableException(t);
        }
    }

}
