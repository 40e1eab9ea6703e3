package com.elverel.tabadmin.status;

import com.elverel.service.status.StatusQueryDataType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;
import org.springframework.stereotype.Component;

/**
 * This registry maps class implementations of a <code>StatusQueryDataType</code> to an
 * <code>IStatusQueryService</code>. You can use this class to retrieve the proper service implementation
 * based on the specified <code>StatusQueryDataType</code> of a service manifest.
 */
@Component
public class StatusQueryServiceRegistry
{
    private final Map<Class<?>, IStatusQueryService<?>> m_services;

    /**
     * Used by the Spring wiring to provide the implementations of IStatusQueryService
     * that are registered. It will automatically inject each registered implementation.
     * @param services Automatically provided by Spring wiring the set of known implementations
     */
    @Autowired
    public StatusQueryServiceRegistry(List<IStatusQueryService<?>> services)
    {
        // Create an internal mapping of each class to its implementation of IStatusQueryService
        m_services = new HashMap<>();
        services.forEach(service -> {
            // The key is the resolved type argument. Two services with the same argument overwrite
            // each other, and the last one in the list wins.
            Class<?> clazz = GenericTypeResolver.resolveTypeArgument(service.getClass(), IStatusQueryService.class);
            m_services.put(clazz, service);
        });
    }

    /**
     * Given a StatusQueryDataType of a service manifest, this parses it and returns the
     * appropriate implementation of IStatusQueryService.
     * @param data The specified data the determine the proper service implementation.
     *
     * @return an implementation of IStatusQueryService.
     */
    public IStatusQueryService<StatusQueryDataType> getService(StatusQueryDataType data)
    {
        // The lookup matches the exact runtime class, so a subclass of a registered data type
        // finds no service.
        IStatusQueryService<?> service = m_services.get(data.getClass());
        if (service == null)
        {
            // This means someone has added an implementation of StatusQueryDataType but
            // has not added an implementation of IStatusQueryService to handle it.
            throw new IllegalArgumentException("No service found for class " + data.getClass());
        }
        // This unchecked cast is valid only because each service was registered under its own data
        // type.
        return (IStatusQueryService<StatusQueryDataType>) service;
    }
}
