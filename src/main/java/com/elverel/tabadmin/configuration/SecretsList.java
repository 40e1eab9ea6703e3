/*
 * Classifies configuration key names as secret with two separate checks: exact membership in a
 * fixed set of full key names, and a whole-string match against a fixed set of regular
 * expressions. Both sets are immutable, built once at class load, and the class cannot be
 * instantiated, so all access goes through the static methods. Neither check consults the other
 * set, so a caller that wants both must call isSecret and matchesAnySecretsRegex itself. getKeys
 * exposes only the exact-name set, never the patterns.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * List of secret configuration keys.
 *
 * To add secret keys with wildcards (ex: index.[0-9].secret), add it to {@link #SECRET_REGEXES}.
 * To add secret keys without wildcards (ex: tabadmin.password), add it to {@link #SECRETS}
 */
public final class SecretsList
{
    /**
     * Private so the class stays a holder of static lookups only.
     */
    private SecretsList()
    {
    }

    /**
     * Each pattern is applied with Matcher.matches(), which must cover the whole key, so the ^ and
     * $ anchors change nothing and a pattern without a leading .* matches only keys that begin
     * with its text. Examples: jdbc.password matches .*\.password$ but mypassword does not, since
     * the dot is required; server.ssl.key-password and metricsservices.ssl.key-store-bytes both
     * match .*\.key-(store-)*(bytes|password)$, with zero and one repetition of store-;
     * zookeeper.client.key matches the last pattern through its empty alternative.
     */
    private static final Set<Pattern> SECRET_REGEXES = ImmutableSet.<Pattern>builder()
        .add(Pattern.compile("^AssetKeys$"))
        .add(Pattern.compile(".*\\.cert\\.bytes$"))
        .add(Pattern.compile(".*\\.key\\.bytes$"))
        .add(Pattern.compile(".*\\.file_bytes$"))
        .add(Pattern.compile(".*\\.fieldPassword$"))
        .add(Pattern.compile(".*\\.passwordEncoder\\.type$"))
        .add(Pattern.compile(".*passphrase$"))
        .add(Pattern.compile(".*\\.password$"))
        .add(Pattern.compile(".*\\.(init|admin_views|server_admin_views|readonly|remote)_password$"))
        .add(Pattern.compile(".*\\.(proxy_server|external_proxy)_password$"))
        .add(Pattern.compile(".*adminpassword$"))
        .add(Pattern.compile(".*\\.key-(store-)*(bytes|password)$"))
        .add(Pattern.compile(".*secret_key$"))
        .add(Pattern.compile(".*secretKey$"))
        .add(Pattern.compile(".*accessKey$"))
        .add(Pattern.compile(".*secret$"))
        .add(Pattern.compile(".*\\.secret_alternate$"))
        .add(Pattern.compile(".*\\.access_token$"))
        .add(Pattern.compile(".*\\.secret_token$"))
        .add(Pattern.compile(".*\\.session_token$"))
        .add(Pattern.compile(".*\\.persistent_store$"))
        .add(Pattern.compile(".*secretKey$"))
        .add(Pattern.compile("^tsm.thrift$"))
        .add(Pattern.compile(".*\\.post_message_token$"))
        .add(Pattern.compile("^serveroptions.tfs.token$"))
        .add(Pattern.compile(".*\\.svc_identity_key$"))
        .add(Pattern.compile("^(previous\\.|pending\\.|)zookeeper\\.(client|server)\\.(certificate|key)$"))
        .build();

    /**
     * Exact, case-sensitive key names compared by String equality; no wildcard or regex syntax
     * applies here, so cas.authn.jdbc.query[0].fieldPassword is a literal key including its
     * brackets and index. Many entries here also match a pattern in SECRET_REGEXES, for example
     * jdbc.password. Listing them here is what makes isSecret report them, since isSecret ignores
     * the patterns. It also keeps them in the set that getKeys returns.
     */
    private static final Set<String> SECRETS = ImmutableSet.<String>builder()
        .add("AssetKeys")
        .add("apigateway.ssl.cert.bytes")
        .add("apigateway.ssl.key.file_bytes")
        .add("apigateway.ssl.key.passphrase")
        .add("apigateway.ssl.truststore.password")
        .add("activemqserver.ssl.broker.cert.bytes")
        .add("activemqserver.ssl.broker.key.bytes")
        .add("activemqserver.ssl.broker.keystore.password")
        .add("activemqserver.ssl.broker.truststore.password")
        .add("activemqserver.ssl.client.cert.bytes")
        .add("activemqserver.ssl.client.key.bytes")
        .add("activemqserver.ssl.client.keystore.password")
        .add("activemqserver.ssl.client.truststore.password")
        .add("activemqserver.webconsole.password")
        .add("augmented.jdbc.analyser.password")
        .add("augmented.jdbc.datafetcher.password")
        .add("augmented.jdbc.insightsfetcher.password")
        .add("augmented.jdbc.nopiireader.password")
        .add("backgrounder-metadata-api.ssl.cert.bytes")
        .add("backgrounder-metadata-api.ssl.key.file_bytes")
        .add("backgrounder-metadata-api.ssl.key.passphrase")
        .add("backgrounder-metadata-api.ssl.truststore.password")
        .add("cas.authn.jdbc.query[0].fieldPassword")
        .add("cas.authn.jdbc.query[0].passwordEncoder.type")
        .add("clientfileservice.zookeeper.password")
        .add("clustercontroller.zookeeper.password")
        .add("custom.ssl.cert.file_bytes")
        .add("datamarketplace.db.password")
        .add("dataserver.secret_key")
        .add("dataserver.svc_identity_key")
        .add("dbmigration.superuser.password")
        .add("elasticserver.client.password")
        .add("elasticserver.ssl.admin.cert.bytes")
        .add("elasticserver.ssl.admin.key.file_bytes")
        .add("elasticserver.ssl.node.cert.bytes")
        .add("elasticserver.ssl.node.key.file_bytes")
        .add("elasticserver.ssl.root.cert.bytes")
        .add("elasticserver.ssl.root.key.file_bytes")
        .add("external.service.pgsql.masteruser.password")
        .add("filestore.zookeeper.password")
        .add("gateway.internal.ssl.cert.bytes")
        .add("gateway.internal.ssl.key.file_bytes")
        .add("gateway.internal.ssl.key.passphrase")
        .add("gateway.sg.logs.session_token")
        .add("grpc.request.secret")
        .add("grpc.request.secret_alternate")
        .add("grpc.response.secret")
        .add("grpc.response.secret_alternate")
        .add("hyper.connection.init_password")
        .add("hyper.password")
        .add("hyper.ssl.cert.bytes")
        .add("hyper.ssl.key.file_bytes")
        .add("indexandsearchserver.client.password")
        .add("indexandsearchserver.ssl.admin.cert.bytes")
        .add("indexandsearchserver.ssl.admin.key.file_bytes")
        .add("indexandsearchserver.ssl.node.cert.bytes")
        .add("indexandsearchserver.ssl.node.key.file_bytes")
        .add("indexandsearchserver.ssl.root.cert.bytes")
        .add("indexandsearchserver.ssl.root.key.file_bytes")
        .add("jdbc.admin_views_password")
        .add("jdbc.password")
        .add("jdbc.server_admin_views_password")
        .add("jmx.user.password")
        .add("jmx.ssl.cert.bytes")
        .add("jmx.ssl.key.file_bytes")
        .add("jmx.ssl.key.passphrase")
        .add("jmx.ssl.keystore.password")
        .add("relationship.jdbc.app.password")
        .add("kms.aws.access_token")
        .add("kms.aws.secret_token")
        .add("kms.aws.session_token")
        .add("kms.persistent_store")
        .add("maestro.rserve.password")
        .add("maestro.tabpy.password")
        .add("metricsservices.ssl.key-store-bytes")
        .add("metricsservices.ssl.key-store-password")
        .add("oauth.google.client_secret")
        .add("oauth.quickbooks.consumer_secret")
        .add("oauth.salesforce.client_secret")
        .add("onPremiseMonitoring.publisher.aws.property.secretKey")
        .add("pending.dataserver.svc_identity_key")
        .add("pending.grpc.request.secret")
        .add("pending.grpc.response.secret")
        .add("pending.searchserver.client.password")
        .add("pending.searchserver.client.restricted.password")
        .add("pending.searchserver.zookeeper.password")
        .add("pgsql.adminpassword")
        .add("pgsql.readonly_password")
        .add("pgsql.remote_password")
        .add("pgsql.ssl.key.bytes")
        .add("previous.dataserver.svc_identity_key")
        .add("previous.grpc.request.secret")
        .add("previous.grpc.response.secret")
        .add("previous.searchserver.client.password")
        .add("previous.searchserver.client.restricted.password")
        .add("previous.searchserver.zookeeper.password")
        .add("recommendations.ssl.cert.bytes")
        .add("recommendations.ssl.key.file_bytes")
        .add("recommendations.ssl.key.passphrase")
        .add("redis.password")
        .add("relationshipservice.ssl.cert.bytes")
        .add("relationshipservice.ssl.key.file_bytes")
        .add("relationshipservice.ssl.key.passphrase")
        .add("relationshipservice.ssl.truststore.password")
        .add("searchserver.client.password")
        .add("searchserver.client.restricted.password")
        .add("searchserver.keystore.password")
        .add("searchserver.ssl.cert.bytes")
        .add("searchserver.ssl.key.file_bytes")
        .add("searchserver.ssl.key.passphrase")
        .add("searchserver.truststore.password")
        .add("searchserver.zookeeper.password")
        .add("server.ssl.key.passphrase")
        .add("server.ssl.key-password")
        .add("server.ssl.key-store-password")
        .add("servercrashupload.proxy_server_password")
        .add("serveroptions.slack.post_message_token")
        .add("serveroptions.tfs.token")
        .add("service.runas.password")
        .add("sos.provider.s3.accessKey")
        .add("sos.provider.s3.secretKey")
        .add("ssl.cert.file_bytes")
        .add("ssl.chain.file_bytes")
        .add("ssl.key.file_bytes")
        .add("ssl.key.passphrase")
        .add("sslcontext.key.password")
        .add("svcmonitor.notification.smtp.password")
        .add("tabadminservice.password")
        .add("thrift.mtls.key.bytes")
        .add("thrift.mtls.key.passphrase")
        .add("thrift.mtls.cert.bytes")
        .add("thrift.mtls.keystore.password")
        .add("thrift.mtls.truststore.password")
        .add("tomcatcontainer.manager.password")
        .add("tsm.s3.secret_key")
        .add("tsm.thrift")
        .add("vizportal-metadata-api.ssl.cert.bytes")
        .add("vizportal-metadata-api.ssl.key.file_bytes")
        .add("vizportal-metadata-api.ssl.key.passphrase")
        .add("vizportal-metadata-api.ssl.truststore.password")
        .add("vizportal.oauth_login.facebook.client_secret")
        .add("vizportal.openid.client_secret")
        .add("vizportal.secret_key")
        .add("vizqlserver.external_proxy_password")
        .add("vizqlserver.extsvc.password")
        .add("vizqlserver.rserve.password")
        .add("webhooks.event.aws.access_token")
        .add("webhooks.event.aws.secret_key")
        .add("wgserver.domain.password")
        .add("wgserver.saml.key.passphrase")
        .add("wgserver.staticimages.password")
        .add("wgserver.staticimages.upload_secret_key")
        .add("zookeeper.client.certificate")
        .add("zookeeper.client.key")
        .add("zookeeper.client.password")
        .add("previous.zookeeper.client.certificate")
        .add("previous.zookeeper.client.key")
        .add("previous.zookeeper.client.password")
        .add("pending.zookeeper.client.certificate")
        .add("pending.zookeeper.client.key")
        .add("pending.zookeeper.client.password")
        .add("zookeeper.server.certificate")
        .add("zookeeper.server.key")
        .add("zookeeper.server.password")
        .add("previous.zookeeper.server.certificate")
        .add("previous.zookeeper.server.key")
        .add("previous.zookeeper.server.password")
        .add("pending.zookeeper.server.certificate")
        .add("pending.zookeeper.server.key")
        .add("pending.zookeeper.server.password")
        .add("zookeeper.client.keystore.password")
        .add("zookeeper.server.keystore.password")
        .add("zookeeper.truststore.password")
        .add("zookeeper.tsm.password")
        .build();


    /**
     * Returns true if the key matches any secrets.
     *
     * @return True if there's any match with the global secret lists
     */
    public static boolean isSecret(final String secretKey)
    {
        // A hash lookup on the exact string: jdbc.password returns true, while JDBC.password or
        // jdbc.password with surrounding spaces returns false. A key covered only by a pattern,
        // such as index.1.secret, also returns false here.
        return SECRETS.contains(secretKey);
    }

    /**
     * Returns true if the key matches any regexes in the global secrets list.
     *
     * @return True if there's any match with the global secret lists
     */
    public static boolean matchesAnySecretsRegex(final String secretKey)
    {
        // Patterns are tried in the order they were added, and the loop stops at the first match;
        // the order changes only how many patterns are tried, not the result. A key that matches
        // nothing, such as jdbc.username, costs one match attempt per pattern before false is
        // returned.
        for (Pattern secretRegex : SECRET_REGEXES)
        {
            // matches() needs the whole key to fit, unlike find(), so grpc.request.secret fits
            // .*secret$ while secret.x does not fit that pattern.
            if (secretRegex.matcher(secretKey).matches())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the list of all the non-regex secret keys.
     */
    public static Set<String> getKeys()
    {
        // Returns the immutable set itself, so every caller shares it and any attempt to add or
        // remove through it throws UnsupportedOperationException. Keys covered only by
        // SECRET_REGEXES are absent, so callers that enumerate secrets from this set will not see
        // them.
        return SECRETS;
    }
}
