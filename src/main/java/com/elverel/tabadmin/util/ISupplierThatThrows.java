package com.elverel.tabadmin.util;

/**
 * A functional interface similar to {@link java.util.function.Supplier Supplier} but whose get method may throw
 * an exception.
 * @param <R> The return type of the get method
 * @param <E> The exception type that may be thrown
 */
@FunctionalInterface
public interface ISupplierThatThrows<R, E extends Throwable>
{
    /**
     * Returns a result.
     * @return The resulting value
     */
    R get() throws E;
}
