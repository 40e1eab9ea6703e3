/*
 * Records with a flag whether a Spring ContextRefreshedEvent has arrived, so callers of
 * isApplicationContextInitialized can tell whether the application context has finished
 * refreshing.
 */
package com.elverel.tabadmin.startup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * The class that gets notified when the ApplicationContext gets initialized.
 *
 */
public class ApplicationContextStartupListener implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationContextStartupListener.class);
    /**
     * Starts false and only ever becomes true; a later refresh sets it again, and nothing here
     * resets it.
     */
    private boolean m_isApplicationContextInitialized = false;

    @Autowired
    public ApplicationContextStartupListener() {
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        LOGGER.info("ContextRefreshedEvent received, ApplicationContext initialized.");
        m_isApplicationContextInitialized = true;
    }

    public boolean isApplicationContextInitialized() {
        return m_isApplicationContextInitialized;
    }

}
