package com.elverel.tabadmin.util;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

/**
 * Supplier that caches the object supplied by its delegate and returns it with subsequent calls to {@code get()}.
 * @param <T> the return type
 */
public final class MemoizingSupplier<T> implements Supplier<T>
{
    private final com.google.common.base.Supplier<T> m_guavaSupplier;

    public MemoizingSupplier(Supplier<T> delegate)
    {
        // Guava's memoize computes at most once per instance and is thread-safe; the lambda adapts
        // the java.util.function delegate to Guava's Supplier type.
        m_guavaSupplier = Suppliers.memoize(() -> delegate.get());
    }

    @Override
    public T get()
    {
        return m_guavaSupplier.get();
    }
}
