/*
 * Carries the arguments of a server initialization job that brings in pre-TSM settings. These are
 * two Properties sets, an asset keys path and a backup file path, plus whether to start the server
 * and a configuration version. Jackson builds it through the annotated constructor, and serialize
 * writes it back through the getters, whose names match the constructor's property names.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Properties;

public class InitializePreTsmServerJobParam {

    final private boolean m_startServer;
    final private String m_configurationVersion;
    final private Properties m_preTsmUserConfig;
    final private Properties m_preTsmProperties;
    final private String m_preTsmAssetKeysPath;
    final private String m_preTsmBackupFile;


    /**
     * Any property missing from the JSON arrives as null, or as false for startServer. The
     * Properties objects are stored as given, not copied, so the getters hand back the same
     * instances and changes made to them show through.
     */
    @JsonCreator
    public InitializePreTsmServerJobParam(
            @JsonProperty("startServer") boolean startServer,
            @JsonProperty("configurationVersion") String configurationVersion,
            @JsonProperty("preTsmUserConfig") Properties preTsmUserConfig,
            @JsonProperty("preTsmProperties") Properties preTsmProperties,
            @JsonProperty("preTsmAssetKeysPath")String preTsmAssetKeysPath,
            @JsonProperty("preTsmBackupFile") String preTsmBackupFile
    ){
        m_startServer = startServer;
        m_configurationVersion = configurationVersion;
        m_preTsmUserConfig = preTsmUserConfig;
        m_preTsmProperties = preTsmProperties;
        m_preTsmAssetKeysPath = preTsmAssetKeysPath;
        m_preTsmBackupFile = preTsmBackupFile;
    }

    public boolean isStartServer() {
        return m_startServer;
    }

    public String getConfigurationVersion() {
        return m_configurationVersion;
    }

    public Properties getPreTsmUserConfig() {
        return m_preTsmUserConfig;
    }

    public Properties getPreTsmProperties() {
        return m_preTsmProperties;
    }

    public String getPreTsmAssetKeysPath() {
        return m_preTsmAssetKeysPath;
    }

    public String getPreTsmBackupFile() {
        return m_preTsmBackupFile;
    }


    @Override
    public String toString() {
        return "InitializePreTsmServerJobParam{" +
                "m_startServer=" + m_startServer +
                ", m_configurationVersion='" + m_configurationVersion + '\'' +
                ", preTsmUserConfig=" + m_preTsmUserConfig +
                ", m_preTsmProperties=" + m_preTsmProperties +
                ", m_preTsmAssetKeysPath=" + m_preTsmAssetKeysPath +
                ", m_preTsmBackupFile=" + m_preTsmBackupFile +
                '}';
    }

    /**
     * The caller's mapper decides the output settings, and any exception from writing is passed on
     * unchanged.
     */
    public String serialize(ObjectMapper objectMapper) throws Exception {
        return objectMapper.writeValueAsString(this);
    }
}
