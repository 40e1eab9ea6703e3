package com.elverel.pfc.shared;

import java.util.HashMap;

/**
 * The parameters of a preflight check run, per check. In JSON the checks are keyed by name.
 */
public class PreflightCheckRunParameters extends HashMap<Check, PreflightCheckParameters> {
    /**
     * Keys are Check constants, so each check has at most one entry.
     */
    private static final long serialVersionUID = 1L;
}
