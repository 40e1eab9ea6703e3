/*
 * Holds the settings one web service needs for SSL as plain mutable fields, with getters, setters
 * and no validation. Most string fields are config key names that TomcatServiceSecurityHelper
 * looks up in its config map. The alias and the two store types are used directly as values.
 * Fields stay null until set, except the store types, which start as jks.
 */
package com.elverel.tabadmin.certmanager;

import java.util.Map;

public class TomcatServiceSslConfig {

    /**
     * Holds the config key name for the certificate bytes, not the bytes; the key bytes,
     * passphrase, store paths and truststore password fields are key names in the same way.
     */
    private String m_certByte;
    private String m_keyByte;
    private String m_keyPassphrase;
    /**
     * Used as the alias itself, without a config lookup.
     */
    private String m_certAlias;
    /**
     * Maps each client alias to the config key name of that client's certificate bytes.
     */
    private Map<String, String> m_clientAliasAndCertBytes;
    private String m_trustStorePath;
    private String m_keyStorePath;
    private String m_trustStorePassword;
    /**
     * The jks default applies until a setter replaces it; the helper passes these values on
     * without a config lookup.
     */
    private String m_keyStoreType = "jks";
    private String m_trustStoreType = "jks";


    public String getCertByte() {
        return m_certByte;
    }

    public void setCertByte(String m_certByte) {
        this.m_certByte = m_certByte;
    }

    public String getKeyByte() {
        return m_keyByte;
    }

    public void setKeyByte(String m_keyByte) {
        this.m_keyByte = m_keyByte;
    }

    public String getKeyPassphrase() {
        return m_keyPassphrase;
    }

    public void setKeyPassphrase(String m_keyPassphrase) {
        this.m_keyPassphrase = m_keyPassphrase;
    }

    public String getCertAlias() {
        return m_certAlias;
    }

    public void setCertAlias(String m_certAlias) {
        this.m_certAlias = m_certAlias;
    }

    public Map<String, String> getClientAliasAndCertBytes() {
        return m_clientAliasAndCertBytes;
    }

    /**
     * Stores the given map reference, so later changes to the caller's map show through the getter
     * and the helper.
     */
    public void setClientAliasAndCertBytes(Map<String, String> m_clientAliasAndCertBytes) {
        this.m_clientAliasAndCertBytes = m_clientAliasAndCertBytes;
    }

    public String getTrustStorePath() {
        return m_trustStorePath;
    }

    public void setTrustStorePath(String m_trustStorePath) {
        this.m_trustStorePath = m_trustStorePath;
    }

    public String getKeyStorePath() {
        return m_keyStorePath;
    }

    public void setKeyStorePath(String m_keyStorePath) {
        this.m_keyStorePath = m_keyStorePath;
    }

    public String getTrustStorePassword() {
        return m_trustStorePassword;
    }

    public void setTrustStorePassword(String m_trustStorePassword) {
        this.m_trustStorePassword = m_trustStorePassword;
    }

    public String getKeyStoreType() {
        return m_keyStoreType;
    }

    public void setKeyStoreType(String m_keyStoreType) {
        this.m_keyStoreType = m_keyStoreType;
    }
    public String getTrustStoreType() {
        return m_trustStoreType;
    }

    public void setTrustStoreType(String m_trustStoreType) {
        this.m_trustStoreType = m_trustStoreType;
    }
}
