package com.elverel.tabadmin.configuration.overrides;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * All values of one configuration key: the value without overrides and the values that apply only
 * under certain conditions. In the configuration file an override is written as the key followed by
 * its conditions, e.g. "gateway.timeout[node=node2]" or "gateway.timeout[env=prod,node=node2]".
 * For an environment, the value whose conditions all hold and include those of every other such
 * value wins.
 *
 * @param <T> the type of the values
 */
public final class ParameterizedConfigEntry<T> {
    private static final char PARAMETERS_START = '[';
    private static final char PARAMETERS_END = ']';

    private final String m_key;
    private final Map<ConfigOverrideParameterCollection, T> m_entries;

    /**
     * Copied into a LinkedHashMap so later changes to the caller's map do not reach this entry;
     * insertion order decides ties in resolve.
     */
    private ParameterizedConfigEntry(String key, Map<ConfigOverrideParameterCollection, T> entries) {
        m_key = key;
        m_entries = new LinkedHashMap<>(entries);
    }

    /**
     * Strips the override conditions from a key as written in the configuration.
     *
     * @param rawKey e.g. "gateway.timeout[node=node2]"
     * @return e.g. "gateway.timeout"; a key without conditions is returned as it is
     */
    public static String getUnparameterizedKey(String rawKey) {
        int start = rawKey.indexOf(PARAMETERS_START);
        // Strips only when the first '[' comes after at least one character and the key ends in
        // ']': "a[b" and "[x]" stay as they are.
        return start > 0 && rawKey.charAt(rawKey.length() - 1) == PARAMETERS_END ? rawKey.substring(0, start) : rawKey;
    }

    private static ConfigOverrideParameterCollection getParameters(String rawKey) {
        ConfigOverrideParameterCollection.Builder builder = new ConfigOverrideParameterCollection.Builder();
        String key = getUnparameterizedKey(rawKey);
        // A shorter bare key means conditions were written; the text between the '[' and the final
        // ']' is taken.
        if (key.length() < rawKey.length()) {
            String parameters = rawKey.substring(key.length() + 1, rawKey.length() - 1);
            // Blank pieces are skipped, so "k[]" means no conditions, the same as "k"; a piece
            // without '=' throws IllegalArgumentException.
            Splitter.on(',').trimResults().omitEmptyStrings().split(parameters)
                    .forEach(parameter -> builder.add(ConfigOverrideParameter.parse(parameter)));
        }
        return builder.build();
    }

    private String getRawKey(ConfigOverrideParameterCollection parameters) {
        // The value without overrides is written back as the bare key, never as "key[]".
        return parameters.size() == 0 ? m_key : m_key + parameters;
    }

    /**
     * Builds the entry of one key from its lines in the configuration.
     *
     * @param rawEntries the lines, keyed as written; all must be of the same key
     * @throws IllegalArgumentException if the lines are of different keys, or a key is malformed
     */
    public static <T> ParameterizedConfigEntry<T> parse(Collection<? extends Map.Entry<String, T>> rawEntries) {
        // The key is taken from the first line, so at least one is needed.
        Preconditions.checkArgument(rawEntries != null && !rawEntries.isEmpty(), "no entries to parse");
        String key = getUnparameterizedKey(rawEntries.iterator().next().getKey());
        Map<ConfigOverrideParameterCollection, T> entries = new LinkedHashMap<>();
        for (Map.Entry<String, T> rawEntry : rawEntries) {
            Preconditions.checkArgument(key.equals(getUnparameterizedKey(rawEntry.getKey())),
                    "entry %s is not of key %s", rawEntry.getKey(), key);
            // "k[a=1,b=2]" and "k[b=2,a=1]" give the same collection; the later value replaces the
            // earlier one and keeps the earlier position.
            entries.put(getParameters(rawEntry.getKey()), rawEntry.getValue());
        }
        return new ParameterizedConfigEntry<>(key, entries);
    }

    /**
     * @return the key without conditions
     */
    public String getKey() {
        return m_key;
    }

    /**
     * Finds the value for an environment: among the values whose conditions all hold there, the one
     * whose conditions include those of all the others. If the entry is ambiguous for the
     * environment (see {@link #runAmbiguityCheck()}), the first value with the most conditions wins.
     *
     * @param environment the parameters of the environment, e.g. node=node2; empty for the value
     *                    without overrides
     * @return the value, or empty when none applies or it is null
     */
    public Optional<T> resolve(Set<ConfigOverrideParameter> environment) {
        ConfigOverrideParameterCollection best = null;
        for (ConfigOverrideParameterCollection parameters : m_entries.keySet()) {
            // The strict comparison keeps the first of equally large matches. Without ambiguity
            // the winner includes all other matches and so has the most conditions: for
            // env=prod,node=node2 and values [], [node=node2] and [env=prod,node=node2], the last
            // wins.
            if (parameters.isSatisfiedBy(environment) && (best == null || parameters.size() > best.size())) {
                best = parameters;
            }
        }
        // A stored null value also comes back empty.
        return best == null ? Optional.empty() : Optional.ofNullable(m_entries.get(best));
    }

    /**
     * @return a new modifiable map of the values keyed as written in the configuration
     */
    public Map<String, T> getRawEntries() {
        Map<String, T> rawEntries = new LinkedHashMap<>();
        // Keys are rebuilt from the collections, so conditions come out sorted whatever their
        // written order.
        m_entries.forEach((parameters, value) -> rawEntries.put(getRawKey(parameters), value));
        return rawEntries;
    }

    /**
     * @param valueCopier makes the copy of each value
     * @return a copy of this entry
     */
    public ParameterizedConfigEntry<T> getCopy(UnaryOperator<T> valueCopier) {
        Map<ConfigOverrideParameterCollection, T> entries = new LinkedHashMap<>();
        // Conditions are immutable and shared; only the values are copied.
        m_entries.forEach((parameters, value) -> entries.put(parameters, valueCopier.apply(value)));
        return new ParameterizedConfigEntry<>(m_key, entries);
    }

    /**
     * Checks whether some environment would match two values of which neither includes the
     * conditions of the other. That happens for two values when no value has the conditions of both
     * together; adding such values (and again for the values added) removes the ambiguity.
     *
     * @return the result, with the conditions of the values that are missing
     */
    public AmbiguityCheckResult runAmbiguityCheck() {
        // Runs until a full pass adds no new union. It ends because every union is a subset of all
        // written conditions together. E.g. [a=1] and [b=2] give [a=1,b=2]; [a=1], [b=2] and [c=3]
        // give the three pairs first and [a=1,b=2,c=3] on the next pass.
        Set<ConfigOverrideParameterCollection> all = new LinkedHashSet<>(m_entries.keySet());
        List<ConfigOverrideParameterCollection> missing = new ArrayList<>();
        boolean added = true;
        while (added) {
            added = false;
            // A snapshot, since the set grows while the pass runs.
            List<ConfigOverrideParameterCollection> current = new ArrayList<>(all);
            for (int i = 0; i < current.size(); i++) {
                for (int j = i + 1; j < current.size(); j++) {
                    // Each pair is checked once.
                    ConfigOverrideParameterCollection a = current.get(i);
                    ConfigOverrideParameterCollection b = current.get(j);
                    if (!a.includes(b) && !b.includes(a)) {
                        ConfigOverrideParameterCollection union = a.union(b);
                        // A union that already exists, as a value or found earlier, is not
                        // reported again.
                        if (all.add(union)) {
                            missing.add(union);
                            added = true;
                        }
                    }
                }
            }
        }
        return new AmbiguityCheckResult(missing);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ParameterizedConfigEntry)) {
            return false;
        }
        ParameterizedConfigEntry<?> that = (ParameterizedConfigEntry<?>) other;
        // Map equality ignores insertion order.
        return m_key.equals(that.m_key) && m_entries.equals(that.m_entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_key, m_entries);
    }

    @Override
    public String toString() {
        return getRawEntries().toString();
    }

    /**
     * The outcome of {@link #runAmbiguityCheck()}.
     */
    public static final class AmbiguityCheckResult {
        private final List<ConfigOverrideParameterCollection> m_disambiguatingEntries;

        private AmbiguityCheckResult(List<ConfigOverrideParameterCollection> disambiguatingEntries) {
            // Immutable, so callers cannot alter the result.
            m_disambiguatingEntries = ImmutableList.copyOf(disambiguatingEntries);
        }

        /**
         * @return whether some environment matches values of which none wins
         */
        public boolean isAmbiguous() {
            return !m_disambiguatingEntries.isEmpty();
        }

        /**
         * @return the conditions of the values that must be added to remove the ambiguity
         */
        public List<ConfigOverrideParameterCollection> getDisambiguatingEntries() {
            return m_disambiguatingEntries;
        }
    }

    /**
     * Builds an entry value by value.
     *
     * @param <T> the type of the values
     */
    public static class Builder<T> {
        private final String m_key;
        private final Map<ConfigOverrideParameterCollection, T> m_entries;

        /**
         * Starts an entry without values.
         *
         * @param key the key without conditions
         */
        public Builder(String key) {
            // The key must carry no conditions: "k[a=1]" and null are rejected.
            Preconditions.checkArgument(key != null && key.equals(getUnparameterizedKey(key)), "invalid key %s", key);
            m_key = key;
            m_entries = new LinkedHashMap<>();
        }

        /**
         * Starts from the values of an entry.
         */
        public Builder(ParameterizedConfigEntry<T> entry) {
            m_key = entry.m_key;
            // A copy, so building does not change the source entry.
            m_entries = new LinkedHashMap<>(entry.m_entries);
        }

        /**
         * Sets the value for the given conditions, replacing an earlier one.
         */
        public Builder<T> addEntry(ConfigOverrideParameterCollection parameters, T value) {
            // Null conditions are rejected; use the empty collection for the value without
            // overrides. A null value is kept, and resolve reports it as empty.
            m_entries.put(Preconditions.checkNotNull(parameters), value);
            return this;
        }

        /**
         * Removes the value for the given conditions, if any.
         */
        public Builder<T> removeEntry(ConfigOverrideParameterCollection parameters) {
            m_entries.remove(parameters);
            return this;
        }

        /**
         * @return the entry
         */
        public ParameterizedConfigEntry<T> build() {
            // The constructor copies the map, so later use of the builder leaves built entries
            // unchanged.
            return new ParameterizedConfigEntry<>(m_key, m_entries);
        }
    }
}
