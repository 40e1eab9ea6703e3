// Stand-in for the vallalor config secrets library's SecretsRetrievalConfiguration (not served by
// any registry). The remote secrets store is a host outside this program: this plain stand-in's
// client reaches no store and so holds no remote secrets.
package com.vallalor.config.secrets;

import com.vallalor.config.secrets.client.IConfigSecretsClient;

import java.util.Collections;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration providing the remote secrets client.
 */
@Configuration
public class SecretsRetrievalConfiguration {
    /**
     * @return a client with no remote secrets, since no remote secrets store is configured
     */
    @Bean
    public IConfigSecretsClient configSecretsClient() {
        return Collections::emptyMap;
    }
}
