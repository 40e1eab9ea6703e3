/*
 * Presents a Spring Environment as an IConfiguration and passes file changes on to components that
 * registered sets of keys. At construction it finds every WatchedResourcePropertySource in the
 * environment and registers itself as their listener. Each update from a source then runs through
 * every per-component checker. A checker compares its snapshot of watched values with the new
 * properties and, if any value differs, submits that component's callback to the executor. The
 * checker map is guarded by its own lock, and stop closes the sources and shuts the executor down.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IPropertiesChangeListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;

public class SpringEnvironmentConfigurationFacade implements IConfiguration, IPropertiesChangeListener
{
    private Set<WatchedResourcePropertySource> m_sources;
    /**
     * Keyed by component name, with at most one checker per name; every access synchronizes on
     * this map.
     */
    private Map<String, PropertyChangesChecker> m_propertyChangesCheckers = new HashMap<>();
    private final Environment m_environment;
    private final ExecutorService m_executor;
    private static Logger s_logger = LoggerFactory.getLogger(SpringEnvironmentConfigurationFacade.class);


    /**
     * Keeps a snapshot of the watched keys' last known values for one component and decides
     * whether that component must be told about an update.
     */
    private class PropertyChangesChecker
    {
        private IPropertiesChangeListener m_keyChangesListener;
        private Map<String, String> m_watchedKeys;

        public PropertyChangesChecker(Set<String> keysToCheck, IPropertiesChangeListener changesListener) {
            this.m_keyChangesListener = changesListener;
            // The first snapshot comes from the whole environment, so the first comparison is made
            // against the effective merged values and not against a single file.
            m_watchedKeys = fillWatchedKeys(keysToCheck, SpringEnvironmentConfigurationFacade.this::getProperty);
        }

        public void checkForWatchedPropertyChanges(Properties newProperties) {
            // A notification happens when any watched key's old and new values differ, and two
            // nulls count as equal: with snapshot {a=1}, new a=2 notifies, a missing a (null
            // against 1) notifies, and a key absent both times does not.
            boolean notify = m_watchedKeys.keySet().stream().anyMatch(key ->
                (!m_watchedKeys.containsKey(key) && newProperties.containsKey(key)) ||
                    (m_watchedKeys.containsKey(key) && !newProperties.containsKey(key)) ||
                    (!ObjectUtils.equals(m_watchedKeys.get(key), newProperties.getProperty(key))));
            if (notify) {
                s_logger.debug("Notifying listener of property changes");
                logPropertiesWithNullValue(newProperties);
                // The callback runs on an executor thread, so a slow listener does not hold the
                // checker-map lock that onPropertiesUpdate keeps while it loops.
                m_executor.submit(() -> notifyPropertyChangesListener(newProperties, m_keyChangesListener));
            } else
                s_logger.debug("Withholding property change notification from listener");
            // The snapshot is retaken from these properties whether or not a notification
            // happened, so the next update is compared with this one; keys missing here become
            // null.
            m_watchedKeys = fillWatchedKeys(m_watchedKeys.keySet(), newProperties::getProperty);
        }

        private Map<String, String> fillWatchedKeys(Set<String> keys, Function<String, String> calculateValue) {
            Map<String, String> result = new HashMap<String, String>();
            for (String key : keys) {
                result.put(key, calculateValue.apply(key));
            }
            return result;
        }

        /**
         * The exception is logged and rethrown inside the executor task, so it is held in the
         * Future that submit returns, which this class does not keep.
         */
        private void notifyPropertyChangesListener(Properties newProperties, IPropertiesChangeListener keyChangesListener)
        {
            try {
                keyChangesListener.onPropertiesUpdate(newProperties);
            }
            catch (Exception e)
            {
                s_logger.info("Failed in the callback for property changes.", e);
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        }

        /**
         * Of the watched keys whose values changed, debug-logs those that were null before or are
         * null now.
         */
        private void logPropertiesWithNullValue(Properties newProperties) {
            for (String key : m_watchedKeys.keySet()) {
                if (!ObjectUtils.equals(m_watchedKeys.get(key), newProperties.getProperty(key))) {
                    if (m_watchedKeys.get(key) == null) {
                        s_logger.debug("Watched key : " + key + " has null value. " );
                    } else if (newProperties.getProperty(key) == null ) {
                        s_logger.debug("New properties key : " + key + " has null value.");
                    }
                }
            }
        }
    }

    public SpringEnvironmentConfigurationFacade(Environment environment)
    {
        // The default executor is a cached pool with named threads, so each concurrent
        // notification can get its own thread.
        this(environment, Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("PropertiesWatcherPool-%d").build()));
    }

    @VisibleForTesting
    SpringEnvironmentConfigurationFacade(Environment environment, ExecutorService executor)
    {
        this.m_environment = environment;
        this.m_executor = executor;
        // Requires a ConfigurableEnvironment; any other Environment fails this cast with
        // ClassCastException.
        m_sources = StreamSupport.stream(((ConfigurableEnvironment) environment).getPropertySources().spliterator(), false)
            .filter(source -> source instanceof WatchedResourcePropertySource)
            .map(source -> (WatchedResourcePropertySource) source)
            .collect(Collectors.toSet());
        // Each source keeps only one listener, so this replaces whatever listener the source had
        // before.
        m_sources.forEach(source -> source.addListener(this));
    }

    @Override
    public String getProperty(String key)
    {
        // Reads through the Environment, so Spring's source precedence decides which value wins.
        return m_environment.getProperty(key);
    }

    @Override
    public Set<String> keySet()
    {
        // Gathers the names from every enumerable source into one set, so duplicates collapse;
        // non-enumerable sources add nothing.
        return StreamSupport.stream(((ConfigurableEnvironment) m_environment).getPropertySources().spliterator(), false)
            .filter(source -> source instanceof EnumerablePropertySource)
            .map(source -> ((EnumerablePropertySource) source).getPropertyNames())
            .collect(Collector.of(
                HashSet<String>::new,
                (container, value) -> container.addAll(Arrays.asList(value)),
                (left, right) -> {
                    left.addAll(right);
                    return left;
                }));
    }

    @Override
    public void onPropertiesUpdate(Properties properties) throws Exception
    {
        // Holding this lock keeps watchTheseProperties and stopWatching from changing the map
        // during iteration.
        synchronized (m_propertyChangesCheckers)
        {
            for (Map.Entry<String, PropertyChangesChecker> e : m_propertyChangesCheckers.entrySet()) {
                s_logger.debug("Checking " + e.getKey() + " for watched property changes");
                e.getValue().checkForWatchedPropertyChanges(properties);
            }
        }
    }

    public void watchTheseProperties(Set<String> keysToWatch, IPropertiesChangeListener listener, String listeningComponentName) {
        synchronized (m_propertyChangesCheckers) {
            // Registering the same name again drops the old checker and takes a new snapshot.
            stopWatching(listeningComponentName);
            PropertyChangesChecker checker = new PropertyChangesChecker(keysToWatch, listener);
            m_propertyChangesCheckers.put(listeningComponentName, checker);
        }
    }

    public void stopWatching(String listeningComponentName) {
        synchronized (m_propertyChangesCheckers) {
            if (m_propertyChangesCheckers.containsKey(listeningComponentName))
                m_propertyChangesCheckers.remove(listeningComponentName);
        }
    }

    @PreDestroy
    public void stop()
    {
        m_sources.forEach(source -> source.close());
        // shutdownNow interrupts running callbacks and drops queued ones.
        m_executor.shutdownNow();
    }
}
