/*
 * Converts between raw host name strings and HostIdentifier values, and reshapes identifier
 * collections into sets and lists. Each result is returned as an immutable Guava copy. Every
 * public method first rejects a null or empty input through the shared precondition helper, so
 * callers get an IllegalArgumentException rather than an empty result.
 */
package com.elverel.tabadmin.service.hosts;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.elverel.service.hosts.HostIdentifier;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.google.common.base.Preconditions.checkArgument;

public final class HostIdentifiers {

    private HostIdentifiers() {
    }

    public static Set<HostIdentifier> stringsToSet(Collection<String> hostnames) {
        checkNotNullNotEmpty(hostnames);
        // Duplicates collapse according to HostIdentifier equality, so the result may be smaller
        // than the input, and no iteration order is promised.
        Set<HostIdentifier> hosts =
                hostnames
                        .stream()
                        .map(HostIdentifier::new)
                        .collect(Collectors.toSet());
        return ImmutableSet.copyOf(hosts);
    }

    public static List<HostIdentifier> toRandomList(Collection<String> hostnames) {
        checkNotNullNotEmpty(hostnames);
        List<HostIdentifier> hosts =
                hostnames
                        .stream()
                        .map(HostIdentifier::new)
                        .collect(Collectors.toList());
        // Shuffles the mutable intermediate list in place before freezing it. Duplicates are kept,
        // so each input string yields exactly one element.
        Collections.shuffle(hosts);
        return ImmutableList.copyOf(hosts);
    }

    public static List<HostIdentifier> toSortedList(Collection<HostIdentifier> identifiers) {
        checkNotNullNotEmpty(identifiers);
        // Passing through a sorted set orders the identifiers by their natural ordering and drops
        // entries that compare as equal; for example, b, a, b becomes a, b.
        return ImmutableList.copyOf(ImmutableSortedSet.copyOf(identifiers));
    }

    public static List<String> toStringList(Collection<HostIdentifier> identifiers) {
        checkNotNullNotEmpty(identifiers);
        List<String> hosts =
                identifiers
                        .stream()
                        .map(HostIdentifier::toString)
                        .collect(Collectors.toList());
        return ImmutableList.copyOf(hosts);
    }

    public static Set<String> toSortedStringSet(Collection<HostIdentifier> identifiers) {
        checkNotNullNotEmpty(identifiers);
        Set<String> hosts =
                identifiers
                        .stream()
                        .map(HostIdentifier::getIdentifier)
                        .collect(Collectors.toSet());
        return ImmutableSortedSet.copyOf(hosts);
    }

    private static void checkNotNullNotEmpty(Collection<?> o) {
        checkArgument(o != null, "Collection cannot be null");
        checkArgument(!o.isEmpty(), "Collection cannot be empty");
    }
}
