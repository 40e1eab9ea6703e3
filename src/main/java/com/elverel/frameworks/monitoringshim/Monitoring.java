package com.elverel.frameworks.monitoringshim;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records monitoring events; this program keeps them in its log.
 */
public final class Monitoring
{
    private static final Logger s_logger = LoggerFactory.getLogger(Monitoring.class);

    private Monitoring()
    {
    }

    /**
     * Records an event.
     *
     * @param name the event name
     * @param attributes its attributes
     */
    public static void addEvent(String name, Map<String, Object> attributes)
    {
        // Logged at warn, with the attributes printed through the map's toString.
        s_logger.warn("Monitoring event {}: {}", name, attributes);
    }
}
