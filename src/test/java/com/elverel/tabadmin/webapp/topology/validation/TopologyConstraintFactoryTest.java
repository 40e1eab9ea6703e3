package com.elverel.tabadmin.webapp.topology.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.test.util.ReflectionTestUtils;

class TopologyConstraintFactoryTest
{
    private static final String CONSTRAINTS_PACKAGE = "com.elverel.tabadmin.webapp.topology.validation.constraints";

    private static Class<?> load(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void everyConstraintClassIsCollectedAndFilteredByEnvironment()
    {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(ITopologyConstraint.class));
        Set<String> constraintClasses = scanner.findCandidateComponents(CONSTRAINTS_PACKAGE).stream()
                .map(BeanDefinition::getBeanClassName).collect(Collectors.toSet());

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext())
        {
            context.getBeanFactory().registerSingleton("configuration", IConfiguration.getIConfigurationFromProperties(new Properties()));
            // The other services the constraints are built with are not under test.
            constraintClasses.stream().map(TopologyConstraintFactoryTest::load)
                    .flatMap(c -> Arrays.stream(c.getConstructors())).flatMap(k -> Arrays.stream(k.getParameterTypes()))
                    .filter(type -> type != IConfiguration.class).distinct()
                    .forEach(type -> context.getBeanFactory().registerSingleton(type.getName(), mock(type)));
            context.register(TopologyConstraintFactory.class);
            context.scan(CONSTRAINTS_PACKAGE);
            context.refresh();

            TopologyConstraintFactory factory = context.getBean(TopologyConstraintFactory.class);
            @SuppressWarnings("unchecked")
            List<ITopologyConstraint> all = (List<ITopologyConstraint>) ReflectionTestUtils.getField(factory, "m_allConstraints");
            assertEquals(constraintClasses, all.stream().map(c -> c.getClass().getName()).collect(Collectors.toSet()));

            // On premise every constraint runs but the one for hosted PostgreSQL (online and public only).
            Set<String> onPremise = factory.getTopologyConstraints().stream()
                    .map(c -> c.getClass().getSimpleName()).collect(Collectors.toSet());
            assertEquals(all.size() - 1, onPremise.size());
            assertFalse(onPremise.contains("HostedPgsqlConstraint"));
        }
    }
}
