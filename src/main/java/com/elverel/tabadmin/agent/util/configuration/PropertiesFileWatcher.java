package com.elverel.tabadmin.agent.util.configuration;

import com.google.common.base.Throwables;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Watches the directory holding a properties file and passes each non-empty reload after the first
 * to the listener, on its own daemon thread.
 */
public class PropertiesFileWatcher implements Runnable {
    private Logger m_logger = LoggerFactory.getLogger(PropertiesFileWatcher.class);

    /**
     * Shared across instances, so that each watcher thread gets a distinct name.
     */
    private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger(0);

    private final Resource m_resource;
    private final IPropertiesChangeListener m_listener;
    /**
     * Null until the first non-empty load. It is replaced by each later non-empty load, so
     * getProperties returns the most recently loaded set.
     */
    private Properties m_properties;
    private WatchService m_watchService;

    /**
     * Constructor to pass in the resource and callback.
     * @param propertiesFileResource the Resource representing the properties file
     * @param listener the callback
     */
    public PropertiesFileWatcher(Resource propertiesFileResource, IPropertiesChangeListener listener) {
        this.m_resource = propertiesFileResource;
        this.m_listener = listener;
    }

    /**
     * getFile throws IOException for resources not backed by a file system path, such as entries
     * inside a jar.
     */
    private Path getPropertiesFilePath() throws IOException {
        return this.m_resource.getFile().toPath();
    }

    /**
     * Initialization method.  Loads initial properties and registers watcher on the containing folder.
     * @throws Exception if there is an exception initializing the watcher.
     */
    public void init() throws Exception {
        // The watch service must exist before the thread starts, because run calls take on it
        // straight away.
        this.m_watchService = FileSystems.getDefault().newWatchService();
        // Initial load does not notify. An IOException is only logged, so init can succeed with
        // m_properties still null.
        load(false);

        // WatchService can only watch directories, so the parent folder is registered and events
        // are filtered by file name in run.
        getPropertiesFilePath().getParent().register(this.m_watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

        Thread t = new Thread(this, "PropertiesFileWatcher-" + INSTANCE_COUNTER.getAndIncrement());
        // Daemon so the watcher thread never keeps the JVM alive; call close to stop it
        // explicitly.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The notify flag is never read: the listener is called for every non-empty load after the
     * first, whatever the flag says.
     */
    private void load(boolean notify) throws Exception {
        m_logger.info("(Re)loading config file " + getPropertiesFilePath());

        try (InputStream propsStream = this.m_resource.getInputStream()) {
            Properties newProps = new Properties();
            newProps.load(propsStream);
            m_logger.debug("Found {} properties", newProps.size());
            // An empty read, which can happen while the file is being rewritten, is skipped so
            // settings are not wiped.
            if (newProps.isEmpty()) {
                m_logger.debug("Ignoring empty properties");
            }
            else if (m_properties == null) {
                m_logger.debug("Loading properties for the first time");
                // only keys are logged, values may hold secrets
                m_logger.trace("Property keys: {}", newProps.stringPropertyNames());
                this.m_properties = newProps;
            }
            else {
                // The diff is used only for logging; the listener always receives the full new
                // set.
                MapDifference<Object, Object> diff = Maps.difference(m_properties, newProps);
                m_logger.debug("Updating {} new, {} deleted, and {} changed properties. New: {}, deleted: {}, changed: {}",
                        diff.entriesOnlyOnRight().size(),
                        diff.entriesOnlyOnLeft().size(),
                        diff.entriesDiffering().size(),
                        diff.entriesOnlyOnRight().keySet(),
                        diff.entriesOnlyOnLeft().keySet(),
                        diff.entriesDiffering().keySet());
                this.m_properties = newProps;
                // The listener's exception propagates out of load. In run it is caught and logged
                // per event.
                this.m_listener.onPropertiesUpdate(newProps);
            }
        } catch (IOException ex) {
            // Read failures are logged and not thrown, so a temporarily unreadable file leaves the
            // previous state in place.
            m_logger.error("Could not load properties file: " + getPropertiesFilePath(), ex);
        }
    }

    /**
     * Main thread for this watcher:  Runs in a wait loop on the watched file system and reloads
     * when the properties file is created or modified.
     */
    @Override
    public void run() {
        // Exits only when take is interrupted or the watch service is closed.
        while (true) {
            WatchKey key;
            try {
                key = this.m_watchService.take();
            }
            catch (InterruptedException | ClosedWatchServiceException ex) {
                m_logger.info("Stopped by exception {}", ex.getMessage());
                return;
            }
            for (WatchEvent<?> event : key.pollEvents()) {
                try {
                    WatchEvent.Kind<?> kind = event.kind();

                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        // we may have missed some update ...
                        // nothing we can do so I'll just carry on. if later events see an update we will refresh.
                        continue;
                    }

                    /*
                     * it's a file create or modify event, so get the name of the file for the event and if it's
                     * what we're interested in, refresh cache
                     */
                    @SuppressWarnings("unchecked")
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    // The event context is relative to the registered directory, so comparing it
                    // to the file name alone is enough.
                    Path filename = ev.context(); // create or modify only reports file name context not full path
                    // A single save can raise several create or modify events, so the file may be
                    // reloaded more than once.
                    if (getPropertiesFilePath().getFileName().equals(filename)) {
                        load(true);
                    }
                    else if (m_logger.isTraceEnabled()) {
                        m_logger.trace("Ignoring watch event for file " + filename);
                    }

                } catch (Exception ex) {
                    // Catching here keeps one bad event from ending the watch loop.
                    m_logger.warn("Exception processing watch event", ex);
                }
            }

            // once the key has been reset, we continue waiting for more events
            key.reset();
        }
    }

    /**
     * Closes the watch service.
     */
    public void close() {
        try {
            // Closing makes take in run throw ClosedWatchServiceException, which ends the thread.
            this.m_watchService.close();
        }
        catch (Exception e) {
            m_logger.warn("Error closing watcher for the file {}", this.m_resource.getDescription(),  e);
            // Unchecked errors are rethrown as they are; checked ones are wrapped in
            // RuntimeException.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the live field, not a copy; it is null if no non-empty file has been loaded.
     */
    public Properties getProperties() {
        return this.m_properties;
    }
}
