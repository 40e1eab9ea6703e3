package com.elverel.tabadmin.webapp.topology.validation.constraints;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

/*
 * An enum for specifying which environment a given topology constraint applies to.
 */
public enum TopologyConstraintEnvironment
{
    ONLINE,
    ON_PREMISE,
    PUBLIC;

    /**
     * saas.enabled is checked first, so when both flags are true the result is ONLINE. With
     * neither flag set, the default is ON_PREMISE.
     */
    static public TopologyConstraintEnvironment getTopologyConstraintEnvironment(IConfiguration config)
    {
        // Figure out what environment we're in, and use that to decide which constraints are applicable.
        if (config.getProperty("saas.enabled", Boolean.class, false))
        {
            return ONLINE;
        }
        else if (config.getProperty("public.enabled", Boolean.class, false))
        {
            return PUBLIC;
        }
        return ON_PREMISE;
    }
}
