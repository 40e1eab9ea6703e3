// Stand-in for the vallalor config secrets library's IConfigSecretsClient (not served by any registry).
package com.vallalor.config.secrets.client;

import java.util.Map;

/**
 * Client of a remote configuration secrets store.
 */
public interface IConfigSecretsClient {
    /**
     * @return the configuration settings kept in the remote secrets store, by key
     */
    Map<String, Object> getConfigSecrets();
}
