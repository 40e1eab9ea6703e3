/*
 * Checks ParameterizedConfigEntry on three tasks: stripping the bracketed conditions from a key,
 * choosing the variant of a key whose conditions match most specifically, and detecting when two
 * variants could both match with nothing to break the tie.
 */
package com.elverel.tabadmin.configuration.overrides;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ParameterizedConfigEntryTest {

    /**
     * Builds raw pairs from alternating key and value arguments; an odd count runs past the
     * array's end.
     */
    private static ParameterizedConfigEntry<Object> entry(String... keysAndValues) {
        List<Map.Entry<String, Object>> raw = new java.util.ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            raw.add(new SimpleEntry<>(keysAndValues[i], keysAndValues[i + 1]));
        }
        return ParameterizedConfigEntry.parse(raw);
    }

    @Test
    void unparameterizedKeyDropsConditions() {
        assertEquals("a.b", ParameterizedConfigEntry.getUnparameterizedKey("a.b[node=node1,env=prod]"));
        assertEquals("a.b", ParameterizedConfigEntry.getUnparameterizedKey("a.b"));
    }

    @Test
    void resolvePicksMostSpecificMatchingValue() {
        ParameterizedConfigEntry<Object> pce = entry("k", "plain", "k[node=n1]", "n1", "k[env=prod,node=n1]", "both");
        ConfigOverrideParameter node = new ConfigOverrideParameter("node", "n1");
        ConfigOverrideParameter env = new ConfigOverrideParameter("env", "prod");

        // With no parameters only the plain key matches. With node alone, the one-condition
        // variant beats plain. With node and env, the two-condition variant wins.
        assertEquals(Optional.of("plain"), pce.resolve(Collections.emptySet()));
        assertEquals(Optional.of("n1"), pce.resolve(Set.of(node)));
        assertEquals(Optional.of("both"), pce.resolve(Set.of(node, env)));
        // Raw entries keep their keys exactly as written, including the order of conditions.
        assertEquals(Map.of("k", "plain", "k[node=n1]", "n1", "k[env=prod,node=n1]", "both"), pce.getRawEntries());
    }

    @Test
    void ambiguityCheckNamesMissingUnion() {
        // k[node=n1] and k[env=prod] both match a set holding both parameters, and neither is more
        // specific. The suggested fix is their union, printed with conditions in name order (env
        // before node).
        ParameterizedConfigEntry.AmbiguityCheckResult ambiguous = entry("k[node=n1]", "1", "k[env=prod]", "2").runAmbiguityCheck();
        assertTrue(ambiguous.isAmbiguous());
        assertEquals("[env=prod,node=n1]", ambiguous.getDisambiguatingEntries().get(0).toString());

        // Adding the union variant, even written node first, removes the ambiguity.
        assertFalse(entry("k", "0", "k[node=n1]", "1", "k[env=prod]", "2", "k[node=n1,env=prod]", "3")
                .runAmbiguityCheck().isAmbiguous());
    }
}
