/*
 * Maps each cfs configuration constant to its dotted key string, which toString returns, and
 * offers lookups in both directions: names lists every key, and findbyConfig turns a key back into
 * its constant.
 */
package com.elverel.tabadmin.util;

import java.util.Arrays;

/**
 * Keys of the cfs configuration settings; the string value of each constant is its key.
 */
public enum CfsConfigurations {
    CFS_SAML_CERT_CONFIG("cfs.saml.cert.file"),
    CFS_SAML_KEY_CONFIG("cfs.saml.key.file"),
    CFS_SAML_IDPMETADATA_CONFIG("cfs.saml.idpmetadata.file"),
    CFS_OPENID_STATIC_FILE("cfs.openid.static.file"),
    CFS_KERBEROS_KEYTAB("cfs.kerberos.keytab"),
    CFS_LDAP_KEYTAB("cfs.ldap.kerberos.keytab"),
    CFS_LDAP_CONFIG("cfs.ldap.kerberos.conf"),
    CFS_MUTUAL_SSL_REVOCATION_FILE("cfs.ssl.revocation.file"),
    CFS_MUTUAL_SSL_CACERT("cfs.ssl.cacert.file"),
    CFS_HEADER_LOGO_FILE("cfs.customization.header_logo.file"),
    CFS_SIGNIN_LOGO_FILE("cfs.customization.sign_in_logo.file"),
    CFS_COMPACT_LOGO_FILE("cfs.customization.compact_logo.file"),
    CFS_SAP_HANA_CERT_FILE("cfs.sap_hana.cert.file"),
    CFS_SAP_HANA_KEY_FILE("cfs.sap_hana.key.file"),
    CFS_SSOS_KEYSTORE_FILE("cfs.ssos.keystore.file"),
    CFS_SSOS_TOKS_KEYSTORE_FILE("cfs.ssos.toks.keystore.file"),
    CFS_FILESIZE_LIMIT("cfs.filesize.limit");

    private final String m_config;

    CfsConfigurations(final String config) {
        m_config = config;
    }

    @Override
    public String toString() {
        return m_config;
    }

    /**
     * Array order follows values(), so the first entry is cfs.saml.cert.file.
     */
    public static String[] names() {
        return Arrays.stream(CfsConfigurations.values()).map(CfsConfigurations::toString).toArray(String[]::new);
    }

    /**
     * Keys are matched by exact, case-sensitive equality, and an unknown or null key gives null
     * rather than an exception, so callers must check the result; for example,
     * "cfs.filesize.limit" yields CFS_FILESIZE_LIMIT.
     */
    public static CfsConfigurations findbyConfig(final String config) {
        return Arrays.stream(CfsConfigurations.values()).filter(value -> value.toString().equals(config))
                                                 .findFirst().orElse(null);
    }
}
