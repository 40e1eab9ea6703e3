/*
 * Decides from configuration whether every storage provider key set for backup estimation names
 * one of a fixed set of internal providers. The helper reads each listed key through the injected
 * configuration and checks its lower-cased value against the internal list.
 */
package com.elverel.tabadmin.backup;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupEstimationSosHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupEstimationSosHelper.class);

    /**
     * Keys checked by isSosInternalOnly, in this order; a key missing from the configuration is
     * skipped rather than treated as external.
     */
    private static final String[] SOS_CONFIG_KEYS = {
            "sos.type.revision.primary",
            "sos.type.view_thumbnail.primary",
            "sos.type.view_thumbnail.secondaries",
            "sos.type.metrics_data.primary",
            "sos.type.metrics_data.secondaries",
            "sos.type.sheet_image.primary",
            "sos.type.sheet_image.secondaries",
            "sos.type.customized_view.primary",
            "sos.type.customized_view.secondaries",
            "sos.type.customized_view_thumbnail.primary",
            "sos.type.customized_view_thumbnail.secondaries",
            "sos.type.workbook.primary",
            "sos.type.workbook.secondaries",
            "sos.type.workbook_export.primary",
            "sos.type.workbook_export.secondaries",
            "sos.type.workbook_reduced.primary",
            "sos.type.workbook_reduced.secondaries",
            "sos.type.datasource.primary",
            "sos.type.datasource.secondaries",
            "sos.type.datasource_reduced.primary",
            "sos.type.datasource_reduced.secondaries",
            "sos.type.separated_datasource.primary",
            "sos.type.separated_datasource.secondaries",
            "sos.type.tds_xml.primary",
            "sos.type.tds_xml.secondaries",
            "sos.type.extract.primary",
            "sos.type.geocoding.primary",
            "sos.type.viz_snapshot_data.primary",
            "sos.type.viz_snapshot_data.secondaries",
            "sos.type.viz_snapshot_image.primary",
            "sos.type.viz_snapshot_image.secondaries",
            "sos.type.viz_snapshot_thumbnail.primary",
            "sos.type.viz_snapshot_thumbnail.secondaries",
            "sos.type.user_image.primary",
            "sos.type.user_image.secondaries",
            "sos.type.flow.primary",
            "sos.type.flow.secondaries",
            "sos.type.flow_graph_image.primary",
            "sos.type.flow_graph_image.secondaries",
            "sos.type.flow_model.primary",
            "sos.type.flow_model.secondaries",
            "sos.type.flow_thumbnail.primary",
            "sos.type.flow_thumbnail.secondaries",
            "sos.type.materializedview.primary",
            "sos.type.materializedview.secondaries",
            "sos.type.materializedquery.primary"
    };

    /**
     * Provider values counted as internal; values are lower-cased before the check, so a
     * configured value of TDFS matches tdfs.
     */
    private static final List<String> INTERNAL_SOS_PROVIDERS = Arrays.asList(
            "db",
            "tdfs",
            "disabled",
            "noop"
        );

    /**
     * The source of property values, read afresh on each call to isSosInternalOnly.
     */
    private final IConfiguration m_configuration;

    public BackupEstimationSosHelper(IConfiguration configuration) {
        m_configuration = configuration;
    }

    /**
     * Returns false at the first set key whose value is not in the internal list, logging that key
     * at info level. It returns true when every set key is internal or when none of the keys is
     * set. For example, with revision set to db and workbook set to remote, the loop returns false
     * when it reaches the workbook key.
     */
    public boolean isSosInternalOnly() {
        for (String configKey : SOS_CONFIG_KEYS) {
            String configValue = m_configuration.getProperty(configKey);
            if (configValue != null) {
                configValue = configValue.toLowerCase();
                if (!INTERNAL_SOS_PROVIDERS.contains(configValue)) {
                    LOGGER.info("Found config property for non-internal SOS: {}: {}", configKey, configValue);
                    return false;
                } else {
                    LOGGER.trace("Found config property for internal SOS: {}: {}", configKey, configValue);
                }
            }
        }
        return true;
    }
}
