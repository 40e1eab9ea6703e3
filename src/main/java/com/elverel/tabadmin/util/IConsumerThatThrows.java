package com.elverel.tabadmin.util;

/**
 * A functional interface similar to {@link java.util.function.Consumer Consumer} but whose accept method may throw an
 * exception.
 * @param <T> The type of the consumed value
 * @param <E> The exception type that may be thrown
 */
@FunctionalInterface
public interface IConsumerThatThrows<T, E extends Throwable>
{
    /**
     * Operates on the given value.
     * @param t The input value
     */
    void accept(T t) throws E;
}
