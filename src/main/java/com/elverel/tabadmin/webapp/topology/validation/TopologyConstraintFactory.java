/*
 * Supplies the topology constraints that apply to the running environment, chosen from every
 * ITopologyConstraint bean passed to the constructor. The first call to getTopologyConstraints
 * reads the environment from configuration and caches the filtered list in a field. Every later
 * call returns that same list without reading configuration again.
 */
package com.elverel.tabadmin.webapp.topology.validation;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.TopologyConstraintEnvironment;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TopologyConstraintFactory
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TopologyConstraintFactory.class);

    private final List<ITopologyConstraint> m_allConstraints;
    /**
     * Null until the first getTopologyConstraints call, then holds the filtered list for the rest
     * of this object's life.
     */
    private List<ITopologyConstraint> m_relevantConstraints;
    private final IConfiguration m_config;

    @Autowired
    public TopologyConstraintFactory(IConfiguration config,
                                     List<ITopologyConstraint> allConstraints)
    {
        m_config = config;
        m_allConstraints = allConstraints;
    }

    public Collection<ITopologyConstraint> getTopologyConstraints()
    {
        if (null == m_relevantConstraints)
        {
            TopologyConstraintEnvironment env = TopologyConstraintEnvironment.getTopologyConstraintEnvironment(m_config);
            // A constraint is kept only if its environments include the current one. For example,
            // the default getApplicableEnvironments lists ON_PREMISE alone, so with saas.enabled
            // true such a constraint is dropped.
            m_relevantConstraints = m_allConstraints.stream().filter(x -> x.getApplicableEnvironments().contains(env)).collect(Collectors.toList());
            LOGGER.debug("Found {} topology constraints applicable to environment {} out of a possible {}.", m_relevantConstraints.size(), env, m_allConstraints.size());
        }

        return m_relevantConstraints;
    }
}
