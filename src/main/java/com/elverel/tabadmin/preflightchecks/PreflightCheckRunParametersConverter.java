/*
 * Converts in both directions between PreflightCheckRunParameters keyed by Check and plain nested
 * string maps keyed by check name.
 */
package com.elverel.tabadmin.preflightchecks;

import com.google.common.collect.Maps;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunParameters;

import java.util.Map;

/**
 * A helper class to convert to and from a map the PFC framework API can consume and the parameters we have
 */
public class PreflightCheckRunParametersConverter {

    public static Map<String, Map<String, String>> toMap(PreflightCheckRunParameters parameters) {
        final Map<String, Map<String, String>> result = Maps.newHashMap();
        parameters.forEach((check, p) -> {
            // Outer keys are the check's enum name, and each inner map is a new map holding that
            // check's parameters.
            Map<String, String> map = result.computeIfAbsent(check.name(), k -> Maps.newHashMap());
            p.forEach(map::put);
        });
        return result;
    }

    public static PreflightCheckRunParameters toPreflightCheckRunParameters(Map<String, Map<String, String>> map) {
        PreflightCheckRunParameters runParameters = new PreflightCheckRunParameters();
        map.forEach((checkName, p) -> {
            // Names for which getCheck returns null are dropped, so a round trip keeps only
            // recognized checks.
            Check check = Check.getCheck(checkName);
            if (check != null) {
                PreflightCheckParameters parameters =
                        runParameters.computeIfAbsent(check, k -> new PreflightCheckParameters());
                // Entries are put into the check's existing map, so names that resolve to the same
                // check merge into it.
                p.forEach(parameters::put);
            }
        });
        return runParameters;
    }
}
