/*
 * Certificate helper that adds gateway SSL config key names and builds its alias from the
 * configured name.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;
import java.util.Map;

public class GatewaySecurityHelper extends CertSecurityHelper {
    public static final String SSL_ENABLED = "ssl.enabled";
    public static final String SSL_CERT_BYTES = "ssl.cert.file_bytes";
    public static final String SSL_KEY_BYTES = "ssl.key.file_bytes";

    public GatewaySecurityHelper(Path certGenerationDir, Map<String, Object> config) {
        super(certGenerationDir, config);
    }

    @Override
    public String getCertAlias() {
        // The name is appended directly, e.g. config name "1" gives "external-ssl1"; a missing
        // name gives "external-sslnull".
        return String.format("external-ssl%s", m_config.get(CONFIG_NAME));
    }
}
