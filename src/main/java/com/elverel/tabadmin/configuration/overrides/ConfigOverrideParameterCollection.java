package com.elverel.tabadmin.configuration.overrides;

import com.google.common.collect.ImmutableSortedSet;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * The set of conditions under which one value of a configuration key applies. The empty collection
 * stands for the value without overrides. Written as [name=value,...] with the parameters sorted.
 */
public final class ConfigOverrideParameterCollection {
    private final ImmutableSortedSet<ConfigOverrideParameter> m_parameters;

    private ConfigOverrideParameterCollection(Set<ConfigOverrideParameter> parameters) {
        // Sorting drops duplicates and fixes the order, so the same conditions given in any order
        // compare, hash and print alike.
        m_parameters = ImmutableSortedSet.copyOf(parameters);
    }

    /**
     * @return the parameters
     */
    public Set<ConfigOverrideParameter> getParameters() {
        // The returned set is immutable.
        return m_parameters;
    }

    /**
     * @return whether these conditions all hold for the given environment
     */
    public boolean isSatisfiedBy(Set<ConfigOverrideParameter> environment) {
        // The empty collection holds for every environment, so the value without overrides always
        // applies.
        return environment.containsAll(m_parameters);
    }

    /**
     * @return whether every condition of the other collection is also one of these
     */
    public boolean includes(ConfigOverrideParameterCollection other) {
        // A subset check: every collection includes the empty one and itself.
        return m_parameters.containsAll(other.m_parameters);
    }

    /**
     * @return the collection holding the conditions of both
     */
    public ConfigOverrideParameterCollection union(ConfigOverrideParameterCollection other) {
        // E.g. [env=prod] with [node=node2] gives [env=prod,node=node2].
        return new Builder().addAll(m_parameters).addAll(other.m_parameters).build();
    }

    /**
     * @return the number of conditions
     */
    public int size() {
        return m_parameters.size();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ConfigOverrideParameterCollection
                && m_parameters.equals(((ConfigOverrideParameterCollection) other).m_parameters);
    }

    @Override
    public int hashCode() {
        // Collections serve as map keys, so the hash follows the parameters only.
        return m_parameters.hashCode();
    }

    @Override
    public String toString() {
        // E.g. "[env=prod,node=node2]"; appended to the bare key this gives the key as written.
        return m_parameters.stream().map(ConfigOverrideParameter::toString).collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * Builds a collection.
     */
    public static class Builder {
        /**
         * Two values of one name, e.g. node=a and node=b, are both kept; only an environment
         * holding both satisfies them.
         */
        private final ImmutableSortedSet.Builder<ConfigOverrideParameter> m_parameters = ImmutableSortedSet.naturalOrder();

        /**
         * Adds a condition.
         */
        public Builder add(ConfigOverrideParameter parameter) {
            m_parameters.add(parameter);
            return this;
        }

        /**
         * Adds conditions.
         */
        public Builder addAll(Iterable<ConfigOverrideParameter> parameters) {
            m_parameters.addAll(parameters);
            return this;
        }

        /**
         * @return the collection
         */
        public ConfigOverrideParameterCollection build() {
            return new ConfigOverrideParameterCollection(m_parameters.build());
        }
    }
}
