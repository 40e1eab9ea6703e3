package com.elverel.tabadmin.webapp;

import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.tabadmin.webapp.impl.ProductKeyService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is instantiated as a spring bean and, after construction,
 * activates any embedded license through the ProductKeyService.
 */
@Component
@ConditionalOnAppConfiguration(key="serverauthorizationtorun.enabled", value="false")
public class EmbeddedLicenseActivator {
    private static Logger s_logger = LoggerFactory.getLogger(EmbeddedLicenseActivator.class);
    private ProductKeyService m_productKeyService;

    @Autowired
    public EmbeddedLicenseActivator(ProductKeyService productKeyService) {
        s_logger.info("Wiring EmbeddedLicenseActivator bean");
        m_productKeyService = productKeyService;
    }

    /**
     * Activate the OEM embedded tableau server by finding and activating any embedded license it finds
     */
    @PostConstruct
    public void activate() {
        s_logger.info("Activating the embedded license if it exists");

        Thread activateThread = new Thread() {
            @Override
            public void run() {
                // Any failure is logged and swallowed, so a failed activation never stops the
                // application from starting.
                try {
                    // These calls actually activate the embedded licenses if they exist
                    m_productKeyService.getLicensingState();
                    m_productKeyService.processASRActivationRequest();
                } catch (Exception ex) {
                    s_logger.error("Caught exception in EmbeddedLicenseActivator.", ex);
                    s_logger.error("Failed to activate the OEM embedded license.");
                }

                s_logger.debug("Finished activating the embedded license if it exists");
            }
        };

        try {
            activateThread.start();
            // wait at most 10 seconds for activation to finish
            activateThread.join(10000L);
        } catch (InterruptedException ex) {
            s_logger.error("Embedded license activator timed out.");
        }
    }
}
