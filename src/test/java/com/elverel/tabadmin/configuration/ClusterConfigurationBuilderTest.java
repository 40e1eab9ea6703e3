/*
 * Checks ClusterConfigurationBuilder on YAML keys that carry node conditions in brackets. It
 * covers resolving a key for one node, reading shared values that have no overrides, adding a
 * shared value only if absent, and rejecting unreadable input.
 */
package com.elverel.tabadmin.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.tabadmin.configuration.overrides.ConfigOverrideParameter;
import com.elverel.tabadmin.exceptions.ClusterConfigurationException;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ClusterConfigurationBuilderTest {
    /**
     * gateway.timeout has a shared value of 30 and a node2 override of 90, while only.override
     * exists solely as a node2 override with no shared value.
     */
    private static final String YAML = "gateway.timeout: 30\n"
            + "gateway.timeout[node=node2]: 90\n"
            + "only.override[node=node2]: x\n";

    /**
     * Each test builds a fresh builder, so changes in one test cannot leak into another.
     */
    private static ClusterConfigurationBuilder builder() {
        return ClusterConfigurationBuilder.newBuilderFromRawData(YAML.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void resolvesOverridesForTheNodeOnly() {
        IClusterConfiguration config = builder().build();

        // Integers come back as Long, hence 90L. Resolving for node=node2 picks the override,
        // while ignoring overrides gives the shared 30.
        assertEquals(90L, config.createResolvedConfiguration(Set.of(new ConfigOverrideParameter("node", "node2")))
                .get("gateway.timeout"));
        assertEquals(30L, config.createResolvedConfigurationIgnoringOverrides().get("gateway.timeout"));
    }

    @Test
    void sharedValueIsOnlyTheOneWithoutOverrides() {
        IClusterConfiguration config = builder().build();

        assertEquals(30L, config.getSharedValueWithoutOverrides("gateway.timeout", Long.class));
        // A key with only an override throws just as an absent key does, while the try variant
        // returns empty instead of throwing.
        assertThrows(ClusterConfigurationException.class,
                () -> config.getSharedValueWithoutOverrides("only.override", String.class));
        assertThrows(ClusterConfigurationException.class,
                () -> config.getSharedValueWithoutOverrides("no.such.key", String.class));
        assertFalse(config.tryGetSharedValueWithoutOverrides("no.such.key", String.class).isPresent());
    }

    @Test
    void addIfAbsentKeepsAnExistingSharedValueAndNodeOverrides() {
        ClusterConfigurationBuilder builder = builder();

        // Returns false because a shared value already exists, and that value stays 30 until the
        // next line replaces it.
        assertFalse(builder.addSharedValueWithoutOverridesIfAbsent("gateway.timeout", Long.class, 60L));
        // This replaces only the shared value; node2's override of 90 is kept.
        builder.addSharedValueWithoutOverrides("gateway.timeout", 45L);
        IClusterConfiguration config = builder.build();

        assertEquals(45L, config.getSharedValueWithoutOverrides("gateway.timeout", Long.class));
        assertEquals(90L, config.createResolvedConfiguration(Set.of(new ConfigOverrideParameter("node", "node2")))
                .get("gateway.timeout"));
    }

    @Test
    void unreadableContentIsAClusterConfigurationError() {
        // An unclosed flow sequence is invalid YAML, and the parse failure must surface as a
        // ClusterConfigurationException.
        assertThrows(ClusterConfigurationException.class,
                () -> ClusterConfigurationBuilder.newBuilderFromRawData("- [unclosed".getBytes(StandardCharsets.UTF_8)));
    }
}
