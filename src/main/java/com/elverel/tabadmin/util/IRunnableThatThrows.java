package com.elverel.tabadmin.util;

/**
 * A functional interface similar to {@link Runnable} but whose run method may throw an exception.
 * @param <E> The exception type that may be thrown
 */
@FunctionalInterface
public interface IRunnableThatThrows<E extends Throwable>
{
    /**
     * Executes some code.
     */
    void run() throws E;
}
