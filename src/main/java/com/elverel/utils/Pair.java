package com.elverel.utils;

import java.util.Objects;

/**
 * An immutable pair of two values.
 *
 * @param <F> type of the first value
 * @param <S> type of the second value
 */
public class Pair<F, S> {
    /**
     * The first value.
     */
    public final F first;

    /**
     * The second value.
     */
    public final S second;

    /**
     * Creates a pair of the two values; either may be null.
     */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Creates a pair of the two values; either may be null.
     */
    public static <F, S> Pair<F, S> getPair(F first, S second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object other) {
        // Any Pair passes this test, subclasses included.
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair<?, ?> that = (Pair<?, ?>) other;
        // Objects.equals lets either value be null; two pairs of nulls are equal.
        return Objects.equals(first, that.first) && Objects.equals(second, that.second);
    }

    @Override
    public int hashCode() {
        // Built from the same two values as equals, so equal pairs hash alike.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
