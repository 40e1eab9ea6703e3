/*
 * Wraps a Thrift DatabaseMaintenance client so that each public operation runs as two remote
 * phases: a start call that returns a TFuture, then a blocking complete call that receives that
 * future and a timeout. Failsafe retries the start phase only while the service throws
 * TOperationInProgressException. It retries the completion phase on IOException or
 * TTransportException, and every failed completion attempt drops and rebuilds the connection
 * before the next try. The transport and client fields are shared state: ensureClientConnected
 * creates them lazily from the injected supplier, and close releases them. Every public operation
 * except close calls ensureClientConnected first, so a closed proxy reconnects on its next use.
 */
package com.elverel.tabadmin.webapp.repository;

import com.google.common.collect.ImmutableList;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.db.maintenance.endpoint.DatabaseMaintenance;
import com.elverel.db.maintenance.endpoint.TFuture;
import com.elverel.db.maintenance.endpoint.TOperationInProgressException;
import com.elverel.db.maintenance.endpoint.TRole;
import com.elverel.service.thrift.TSocketWithRetry;
import com.elverel.tabadmin.configuration.ConfigurationCryptoHelper;
import com.elverel.tabadmin.util.ISupplierThatThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatic retrying client proxy for DatabaseMaintenance.
 * It maintains a thrift client connected to the service and it recreates the connections
 * whenever they break.
 */
public class DatabaseMaintenanceClientProxy implements AutoCloseable {
    private static Logger s_logger = LoggerFactory.getLogger(DatabaseMaintenanceClientProxy.class);
    /**
     * Passed as the first argument to ConfigurationCryptoHelper.encrypt for every password in
     * getEncryptedRoles.
     */
    private static final String THRIFT_META_KEY = "tsm.thrift";
    /**
     * Caps both retry policies at 10 retries after the first attempt, so each phase makes at most
     * 11 attempts.
     */
    private static final int MAX_RETRIES = 10;

    /**
     * Called by ensureClientConnected each time a new connection is needed; the socket it returns
     * is wrapped in a protocol directly and never opened here, so the supplier must return one
     * that is ready to use.
     */
    private ISupplierThatThrows<TSocketWithRetry, Exception> m_connectedProtocolSupplier;
    /**
     * Set and cleared together with m_client: close nulls both, and ensureClientConnected assigns
     * both.
     */
    private TSocketWithRetry m_transport;
    private DatabaseMaintenance.Client m_client;
    /**
     * Retries only while the service reports another operation in progress; any other exception
     * fails the start at once, with no reconnect. The backoff doubles from 250 ms up to a 2000 ms
     * cap: 250, 500, 1000, then 2000 for the remaining seven retries, about 15.75 s of waiting in
     * all.
     */
    private RetryPolicy m_startRetryPolicy = new RetryPolicy()
            .retryOn(ImmutableList.of(TOperationInProgressException.class))
            .withBackoff(250, 2000, TimeUnit.MILLISECONDS)
            .withMaxRetries(MAX_RETRIES);
    /**
     * Same backoff as the start policy, but applied to connection errors; processFailedAttempt
     * reconnects between attempts, and each retry resends the same TFuture.
     */
    private RetryPolicy m_completionRetryPolicy = new RetryPolicy()
            .retryOn(ImmutableList.of(IOException.class, TTransportException.class))
            .withBackoff(250, 2000, TimeUnit.MILLISECONDS)
            .withMaxRetries(MAX_RETRIES);

    /**
     * No connection is made here; the first public call opens it through ensureClientConnected.
     */
    public DatabaseMaintenanceClientProxy(ISupplierThatThrows<TSocketWithRetry, Exception> protocolSupplier) {
        m_connectedProtocolSupplier = protocolSupplier;
    }

    @Override
    public synchronized void close() {
        if (m_transport != null) {
            m_transport.close();
            m_transport = null;
            m_client = null;
        }
    }

    /**
     * The only operation that returns its completion result, a String, after waiting up to 5
     * minutes for completion.
     */
    public synchronized String initializeTemporaryDatabase() throws TException {
        ensureClientConnected();
        // The start phase only logs failed attempts and does not reconnect, because it retries on
        // a busy service rather than on a broken connection.
        TFuture tFuture = Failsafe.with(m_startRetryPolicy)
                .onFailedAttempt(f -> logFailedAttempt(f, "initializeTemporaryDatabase"))
                .get(() -> m_client.initializeTemporaryDatabase());
        return Failsafe.with(m_completionRetryPolicy)
                .onFailedAttempt(f -> processFailedAttempt(f, "completeInitializeTemporaryDatabase"))
                .get(() -> m_client.completeInitializeTemporaryDatabase(tFuture, TimeUnit.MINUTES.toMillis(5)));
    }

    /**
     * Every public method holds this object's lock for both phases, including the completion wait,
     * so one proxy runs one operation at a time and other callers block until it finishes.
     */
    public synchronized void startDatabase(String dbPath) throws TException {
        ensureClientConnected();
        TFuture tFuture = Failsafe.with(m_startRetryPolicy)
                .onFailedAttempt(f -> logFailedAttempt(f, "startDatabase"))
                .get(() -> m_client.startDatabase(dbPath));
        Failsafe.with(m_completionRetryPolicy)
                .onFailedAttempt(f -> processFailedAttempt(f, "completeStartDatabase"))
                .run(() -> m_client.completeStartDatabase(tFuture,
                        TimeUnit.MINUTES.toMillis(5)));
    }

    public synchronized void startLocalTrustIfNeeded(String pathOrServiceIdentity) throws TException {
        ensureClientConnected();
        TFuture tFuture = Failsafe.with(m_startRetryPolicy)
                .onFailedAttempt(f -> logFailedAttempt(f, "startLocalTrust"))
                .get(() -> m_client.startLocalTrustIfNeeded(pathOrServiceIdentity));
        Failsafe.with(m_completionRetryPolicy)
                .onFailedAttempt(f -> processFailedAttempt(f, "completeStartLocalTrust"))
                .run(() -> m_client.completeStartLocalTrust(tFuture,
                        TimeUnit.MINUTES.toMillis(5)));
    }

    public synchronized void endLocalTrust(String pathOrServiceIdentity) throws TException {
        ensureClientConnected();
        TFuture tFuture = Failsafe.with(m_startRetryPolicy)
                .onFailedAttempt(f -> logFailedAttempt(f, "endLocalTrust"))
                .get(() -> m_client.endLocalTrust(pathOrServiceIdentity));
        Failsafe.with(m_completionRetryPolicy)
                .onFailedAttempt(f -> processFailedAttempt(f, "completeEndLocalTrust"))
                .run(() -> m_client.completeEndLocalTrust(tFuture,
                        TimeUnit.MINUTES.toMillis(5)));
    }

    public synchronized void reloadConfiguration(String pathOrServiceIdentity) throws TException {
        ensureClientConnected();
        TFuture tFuture = Failsafe.with(m_startRetryPolicy)
                .onFailedAttempt(f -> logFailedAttempt(f, "reloadConfiguration"))
                .get(() -> m_client.reloadConfiguration(pathOrServiceIdentity));
        Failsafe.with(m_completionRetryPolicy)
                .onFailedAttempt(f -> processFailedAttempt(f, "completeReloadConfiguration"))
                .run(() -> m_client.completeReloadConfiguration(tFuture,
                        TimeUnit.MINUTES.toMillis(5)));

    }

    public synchronized void createRolesAndDatabases(String dbPath) throws TException {
        ensureClientConnected();
        TFuture tFuture = Failsafe.with(m_startRetryPolicy)
                .onFailedAttempt(f -> logFailedAttempt(f, "createRolesAndDatabases"))
                .get(() -> m_client.createRolesAndDatabases(dbPath));
        Failsafe.with(m_completionRetryPolicy)
                .onFailedAttempt(f -> processFailedAttempt(f, "completeCreateRolesAndDatabases"))
                .run(() -> m_client.completeCreateRolesAndDatabases(tFuture,
                        TimeUnit.MINUTES.toMillis(5)));
    }

    public synchronized void recreateRelationshipDatabase(String dbPath) throws TException {
        ensureClientConnected();
        TFuture tFuture = Failsafe.with(m_startRetryPolicy)
                .onFailedAttempt(f -> logFailedAttempt(f, "recreateRelationshipDatabase"))
                .get(() -> m_client.recreateRelationshipDatabase(dbPath));
        Failsafe.with(m_completionRetryPolicy)
                .onFailedAttempt(f -> processFailedAttempt(f, "completeRecreateRelationshipDatabase"))
                .run(() -> m_client.completeRecreateRelationshipDatabase(tFuture,
                        TimeUnit.MINUTES.toMillis(5)));
    }

    /**
     * Passwords are encrypted locally before the start call, so only encrypted values reach the
     * service.
     */
    public synchronized void updateRoles(String pathOrServiceIdentity, Map<String, String> usernamesAndPasswords, Set<String> usersToDisable, IConfigurationCryptoProvider cryptoProvider) throws TException {
        ensureClientConnected();
        List<TRole> roles = getEncryptedRoles(usernamesAndPasswords, usersToDisable, cryptoProvider);
        TFuture tFuture = Failsafe.with(m_startRetryPolicy)
                .onFailedAttempt(f -> logFailedAttempt(f, "updateRoles"))
                .get(() -> m_client.updateRoles(pathOrServiceIdentity, roles));
        Failsafe.with(m_completionRetryPolicy)
                .onFailedAttempt(f -> processFailedAttempt(f, "completeUpdateRoles"))
                .run(() -> m_client.completeUpdateRoles(tFuture,
                        TimeUnit.MINUTES.toMillis(5)));

    }

    /**
     * Build the roles to send to the service, with encrypted passwords
     * @param plaintextUsernamesAndPasswords a map of valid usernames and passwords
     * @param usersToDisable a set of users that will have their accounts locked out
     * @param cryptoProvider the cryptoprovider to encrypt with
     * @return a list of TRoles containing the usernames and encrypted passwords
     */
    private List<TRole> getEncryptedRoles(Map<String, String> plaintextUsernamesAndPasswords,
                                          Set<String> usersToDisable,
                                          IConfigurationCryptoProvider cryptoProvider) {
        // Within updateRoles the client has just been checked, so this call only repeats the
        // isServing probe.
        ensureClientConnected();
        Map<String, TRole> userMap = new HashMap<>();
        ConfigurationCryptoHelper configurationCryptoHelper = new ConfigurationCryptoHelper(cryptoProvider);
        for (Map.Entry<String, String> entry : plaintextUsernamesAndPasswords.entrySet()) {
            String userName = entry.getKey();
            String plaintextPassword = entry.getValue();
            // The encrypted result is sent as its toString form.
            String encryptedPassword = configurationCryptoHelper.encrypt(THRIFT_META_KEY, plaintextPassword).toString();

            // The enabled flag is false when the user also appears in usersToDisable. For example,
            // with the map {a:pw1, b:pw2} and usersToDisable {b, c}, a is enabled and b is
            // disabled, and both carry encrypted passwords.
            userMap.put(userName, new TRole(userName, encryptedPassword, !usersToDisable.contains(userName)));
        }

        // Make sure we disable any accounts that aren't in our plaintext usernames map
        for (String userName : usersToDisable) {
            // computeIfAbsent leaves users already built from the map unchanged and adds only the
            // missing ones; in the example above, c is added disabled with a null password.
            userMap.computeIfAbsent(userName, s -> new TRole(userName, null, false));
        }

        // One role per distinct username; because the roles come from a HashMap, their order in
        // the list is unspecified.
        return new ArrayList<>(userMap.values());
    }

    public synchronized void applyMigrations(String dbPath) throws TException {
        ensureClientConnected();
        TFuture tFuture = Failsafe.with(m_startRetryPolicy)
                .onFailedAttempt(f -> logFailedAttempt(f, "applyMigrations"))
                .get(() -> m_client.applyMigrations(dbPath));
        // Migrations get a 110-minute completion timeout, where every other operation gets 5
        // minutes.
        Failsafe.with(m_completionRetryPolicy)
                .onFailedAttempt(f -> processFailedAttempt(f, "completeApplyMigrations"))
                .run(() -> m_client.completeApplyMigrations(tFuture,
                        TimeUnit.MINUTES.toMillis(110)));
    }

    public synchronized void localizeProjects(String dbPath) throws TException {
        ensureClientConnected();
        TFuture tFuture = Failsafe.with(m_startRetryPolicy)
                .onFailedAttempt(f -> logFailedAttempt(f, "localizeProjects"))
                .get(() -> m_client.localizeProjects(dbPath));
        Failsafe.with(m_completionRetryPolicy)
                .onFailedAttempt(f -> processFailedAttempt(f, "completeLocalizeProjects"))
                .run(() -> m_client.completeLocalizeProjects(tFuture,
                        TimeUnit.MINUTES.toMillis(5)));
    }

    public synchronized void stopDatabase(String dbPath) throws TException {
        ensureClientConnected();
        TFuture tFuture = Failsafe.with(m_startRetryPolicy)
                .onFailedAttempt(f -> logFailedAttempt(f, "stopDatabase"))
                .get(() -> m_client.stopDatabase(dbPath));
        Failsafe.with(m_completionRetryPolicy)
                .onFailedAttempt(f -> processFailedAttempt(f, "completeStopDatabase"))
                .run(() -> m_client.completeStopDatabase(tFuture,
                        TimeUnit.MINUTES.toMillis(5)));
    }

    public synchronized void makeDefaultDatabaseInstance(String dbPath, String serviceIdentity) throws TException {
        ensureClientConnected();
        TFuture tFuture = Failsafe.with(m_startRetryPolicy)
                .onFailedAttempt(f -> logFailedAttempt(f, "makeDefaultDatabaseInstance"))
                .get(() -> m_client.makeDefaultDatabaseInstance(dbPath, serviceIdentity));
        Failsafe.with(m_completionRetryPolicy)
                .onFailedAttempt(f -> processFailedAttempt(f, "completeMakeDefaultDatabaseInstance"))
                .run(() -> m_client.completeMakeDefaultDatabaseInstance(tFuture,
                        TimeUnit.MINUTES.toMillis(5)));
    }

    /**
     * Used only for completion phases, so a transport or I/O failure while waiting forces a new
     * connection before the retry.
     */
    private void processFailedAttempt(Throwable t, String callname) {
        logFailedAttempt(t, callname);
        reconnectClient();
    }

    private void logFailedAttempt(Throwable t, String callname) {
        // The throwable comes after the single placeholder, so SLF4J logs it with its stack trace
        // instead of formatting it into the message.
        s_logger.warn("{} call failed", callname, t);
    }

    /**
     * Reuses the current client only if a live isServing round trip succeeds; otherwise it closes
     * any old transport, asks the supplier for a new one and builds a client over it. A supplier
     * failure escapes as an unchecked RuntimeException, not as a TException.
     */
    private synchronized void ensureClientConnected() {
        if (m_client != null) {
            boolean isConnected = false;
            try {
                // Any exception from the probe, including a broken socket, is treated as not
                // connected.
                isConnected = m_client.isServing();
            } catch (Exception ignored) {
            }
            if (isConnected) {
                return;
            }
        }
        // Harmless when no client exists, since close does nothing while the transport is null.
        close();
        s_logger.debug("Creating a new database maintenance client connection.");
        try {
            m_transport = m_connectedProtocolSupplier.get();
        } catch (Exception e) {
            throw new RuntimeException("Unable to establish a connection to the database maintenance service.", e);
        }
        // One TBinaryProtocol over the single transport serves as both the input and the output
        // protocol.
        m_client = new DatabaseMaintenance.Client(new TBinaryProtocol(m_transport));
    }

    private synchronized void reconnectClient() {
        // Closing first nulls m_client, so ensureClientConnected skips the isServing probe and
        // always obtains a new transport.
        close();
        ensureClientConnected();
    }
}
