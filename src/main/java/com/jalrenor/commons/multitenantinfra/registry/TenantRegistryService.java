package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.TenantRegistryClientConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;
import com.jalrenor.commons.multitenantinfra.registry.watch.TenantRegistryKeysWatcher;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.ClientBuilder;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;
import io.grpc.netty.GrpcSslContexts;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jfrog.common.ArgUtils;

/**
 * This is the main service that clients can interact with to get etcd keys/values for tenant and initialize
 * required etcd watchers
 */
@Slf4j
public class TenantRegistryService {

    /**
     * {0} is the cell id and {1} the tenant id, e.g. cell c1 and tenant t7 give
     * "cells.c1.tenants.t7.system.shared.". The trailing dot keeps the prefix read under
     * "shared.".
     */
    public static final String SYSTEM_SHARED_PREFIX_FORMAT = "cells.{0}.tenants.{1}.system.shared.";
    private static final String CLIENT_NOT_INITIALIZED_ERROR = "Multi tenant must be enabled in order to init client.";
    private static final String INTERRUPTED_ERROR_FORMAT =
            "Tenant id: %s failed to retrieve keys from registry due to interruption";

    private final MultiTenantConfiguration multiTenantConfiguration;
    private Client client;
    private TenantRegistryKeysWatcher keyWatcher;

    /**
     * The client and watcher exist only when multi-tenancy is enabled. Otherwise both stay null,
     * and every registry read fails its requireNonNull check with CLIENT_NOT_INITIALIZED_ERROR.
     */
    public TenantRegistryService(MultiTenantConfiguration multiTenantConfiguration) throws SSLException {
        this.multiTenantConfiguration = multiTenantConfiguration;
        if (multiTenantConfiguration.getEnabled()) {
            this.client = getClient(multiTenantConfiguration);
            this.keyWatcher = new TenantRegistryKeysWatcher(multiTenantConfiguration.getCellId(), client);
        }
    }

    /**
     * Gets all tenant ids for the configured cell in etcd registry
     * @return a Set of tenantId
     * @throws TenantRegistryException
     */
    @SuppressWarnings("WeakerAccess")
    public Set<String> getAllTenantIds() throws TenantRegistryException {
        final String cellId = multiTenantConfiguration.getCellId();
        log.debug("Get all tenant ids for cell: {}", cellId);

        try {
            ArgUtils.requireNonNull(client, CLIENT_NOT_INITIALIZED_ERROR);
            // Reads everything under "cells.<cellId>." and derives the tenant ids from the returned
            // key names. The trailing dot keeps cell c1 from reading the keys of cell c10.
            CompletableFuture<GetResponse> keysOnlyResponse = TenantRegistryUtils.getEtcdKeyValueFromClient(
                client.getKVClient(), MessageFormat.format("cells.{0}.", cellId), true, true);
            GetResponse getResponse = TenantRegistryUtils.getResponseWithTimeout(keysOnlyResponse);
            List<KeyValue> keysOnlyNoValue = getResponse.getKvs();
            Set<String> tenantIds = TenantRegistryUtils.getTenantIdsFromKeyValue(keysOnlyNoValue);
            log.debug("For tenant cell: {}, found tenantIds: {}", cellId, tenantIds);
            return tenantIds;
        } catch (InterruptedException e) {
            log.warn("Interrupted while getting response from tenant registry", e);
            // Restores the interrupt flag so callers still see the interruption. The method then
            // falls through to an empty set, so an empty result can mean either no tenants or an
            // interrupted read.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new TenantRegistryException(e);
        }
        return Collections.emptySet();
    }

    /**
     * Gets a tenant context for a tenant id from configured cell id
     * @return TenantContext contains tenant metadata
     * @throws TenantRegistryException
     */
    @SuppressWarnings("WeakerAccess")
    public TenantContext getTenantContext(String tenantId) throws TenantRegistryException {
        return buildTenantContextForId(multiTenantConfiguration.getCellId(), tenantId);
    }

    /**
     * Gets a Map of all TenantContexts for a configured cell id
     * @return a Map of TenantContexts
     * @throws TenantRegistryException
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public Map<String, TenantContext> getAllTenantContexts() throws TenantRegistryException {
        final String cellId = multiTenantConfiguration.getCellId();
        log.info("Getting all tenants under cellId [{}]", cellId);

        Map<String, TenantContext> tenantContextMap = new HashMap<>();

        // This issues one extra registry round trip per tenant. If getAllTenantIds was interrupted
        // it returns an empty set, and this map comes back empty.
        for (String tenantId : getAllTenantIds()) {
            try {
                ArgUtils.requireNonNull(client, CLIENT_NOT_INITIALIZED_ERROR);
                CompletableFuture<GetResponse> keyValResponse = TenantRegistryUtils.getEtcdKeyValueFromClient(
                        client.getKVClient(), MessageFormat.format(SYSTEM_SHARED_PREFIX_FORMAT, cellId, tenantId), true, false);
                GetResponse getResponse = TenantRegistryUtils.getResponseWithTimeout(keyValResponse);
                List<KeyValue> keyVals = getResponse.getKvs();
                TenantContext tenantContext = TenantRegistryUtils.buildTenantContext(cellId, tenantId, keyVals);
                tenantContextMap.put(tenantId, tenantContext);
            } catch (InterruptedException e) {
                log.warn("Interrupted while building tenant context for tenantid {}",
                        tenantId, e);
                // The flag is restored, so every later read would fail too: the whole map is
                // aborted, as it is for an ExecutionException, rather than returned partial.
                Thread.currentThread().interrupt();
                throw new TenantRegistryException(
                        String.format(INTERRUPTED_ERROR_FORMAT, tenantId));
            } catch (ExecutionException e) {
                throw new TenantRegistryException(e);
            }
        }

        return tenantContextMap;
    }

    /**
     * Builds a tenant context from a cell id and tenant id
     * @return a TenantContext containing tenant metadata
     * @throws TenantRegistryException
     */
    @SuppressWarnings("WeakerAccess")
    private TenantContext buildTenantContextForId(String cellId, String tenantId) throws TenantRegistryException {
        log.debug("Build tenant context for tenant cell: {}, tenant id: {}", cellId, tenantId);

        ArgUtils.requireNonNull(client, CLIENT_NOT_INITIALIZED_ERROR);
        // The request is sent before the try, so only the wait for the response is covered by the
        // interrupt and execution handling.
        CompletableFuture<GetResponse> keyValResponse = TenantRegistryUtils.getEtcdKeyValueFromClient(
                client.getKVClient(), MessageFormat.format(SYSTEM_SHARED_PREFIX_FORMAT, cellId, tenantId), true, false);
        try {
            GetResponse getResponse = TenantRegistryUtils.getResponseWithTimeout(keyValResponse);
            return TenantRegistryUtils.buildTenantContext(cellId, tenantId, getResponse.getKvs());
        } catch (InterruptedException e) {
            log.warn("Interrupted while building TenantContext for tenantid {}",
                    tenantId, e);
            // Unlike getAllTenantIds, an interruption here is not reported as an empty result. It
            // becomes a TenantRegistryException after the flag is restored, because a partial
            // TenantContext cannot be returned.
            Thread.currentThread().interrupt();
            throw new TenantRegistryException(
                    String.format(INTERRUPTED_ERROR_FORMAT, tenantId));
        } catch (ExecutionException e) {
            throw new TenantRegistryException(e);
        }
    }

    /**
     * Gets the string value of a key from etcd
     * @return a string representation of the value at a key in KV store
     */
    @SuppressWarnings("unused")
    public Optional<String> getTenantValueByKey(String key, String cellId, String tenantId) {
        ArgUtils.requireNonNull(client, CLIENT_NOT_INITIALIZED_ERROR);
        log.debug("Getting key values from etcd for key: {}, tenant cell: {}, tenant id: {}", key, cellId, tenantId);

        return TenantRegistryUtils.getTenantValueByKey(
                client.getKVClient(), key, cellId, tenantId);
    }

    /**
     * Gets KV pairs for a prefix matching client and given parameters
     * @return a Map of key value pairs for keys matching the prefix
     */
    @SuppressWarnings("WeakerAccess")
    public Map<String, String> getTenantKeyValueByPrefix(String prefix, String cellId, String tenantId) {
        ArgUtils.requireNonNull(client, CLIENT_NOT_INITIALIZED_ERROR);
        log.debug("Getting key values from etcd for prefix: {}, tenant cell: {}, tenant id: {}", prefix, cellId,
                tenantId);

        return TenantRegistryUtils.getKeyValues(
                client.getKVClient(), prefix, cellId, tenantId, true);
    }

    /**
     * Gets all tenant certificates for a cell id and tenant id
     */
    @SuppressWarnings("WeakerAccess")
    public Map<String, String> getTenantCertificates(String cellId, String tenantId) {
        ArgUtils.requireNonNull(client, CLIENT_NOT_INITIALIZED_ERROR);
        log.debug("Getting all tenant certificates for tenant cell: {}, tenant id: {}", cellId, tenantId);

        return TenantRegistryUtils.getTenantCertificates(client.getKVClient(), cellId, tenantId);
    }

    /**
     * Initialize the builder with connection parameters. Only call when multi tenant is enabled
     *
     * @return Client
     * @throws SSLException
     */
    private Client getClient(MultiTenantConfiguration multiTenantConfiguration) throws SSLException {
        TenantRegistryClientConfiguration tenantRegistryClientConfiguration = multiTenantConfiguration
                .getTenantRegistryClientConfiguration();

        //required params
        String username = tenantRegistryClientConfiguration.getUsername();
        String password = tenantRegistryClientConfiguration.getPassword();
        // All timing settings in the configuration are whole seconds turned into Durations. The
        // namespace is prefixed to every key, so the keys built in this class are relative to it.
        ClientBuilder clientBuilder = Client.builder()
                .endpoints(tenantRegistryClientConfiguration.getEndpoints().toArray(new String[0]))
                .namespace(ByteSequence.from(tenantRegistryClientConfiguration.getNamespace().getBytes()))
                .waitForReady(tenantRegistryClientConfiguration.getWaitForReady())
                .retryMaxDuration(Duration.ofSeconds(tenantRegistryClientConfiguration.getRetryMaxDuration()))
                .connectTimeout(Duration.ofSeconds(tenantRegistryClientConfiguration.getConnectionTimeout()))
                .keepaliveTime(Duration.ofSeconds(tenantRegistryClientConfiguration.getKeepaliveTime()))
                .keepaliveTimeout(Duration.ofSeconds(tenantRegistryClientConfiguration.getKeepaliveTimeout()));

        //optional params
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            clientBuilder.user(ByteSequence.from(username.getBytes())).password(ByteSequence.from(password.getBytes()));
        }

        if (tenantRegistryClientConfiguration.getRequireSslContext()) {
            log.info("Connect to tenant registry using ssl context");
            // The CA certificate verifies the server, and the client certificate and key give
            // mutual TLS. All three paths come from the configuration and are read when the
            // context is built, so a missing file fails construction.
            SslContextBuilder sslContextForClientBuilder = GrpcSslContexts.forClient()
                    .trustManager(new File(tenantRegistryClientConfiguration.getCaCert()))
                    .keyManager(new File(tenantRegistryClientConfiguration.getClientCert()),
                            new File(tenantRegistryClientConfiguration.getClientKey()))
                    .sessionTimeout(2000L);
            clientBuilder.sslContext(sslContextForClientBuilder.build());
        }

        return clientBuilder.build();
    }

    /***
     * For all tenants in a cell register a listener on a type of key to get if has been updates
     * @param type - the type of key that are being watched for updates
     * @param callback the callback to call
     */
    public void registerListener(@NonNull ListenerType type, @NonNull Consumer<?> callback) {
        // A null tenant id registers the callback for every tenant in the cell rather than for a
        // single tenant.
        registerListener(type, callback, null);
    }

    /**
     * For a specific tenant register a listener on a type of key to get if has been updates
     * @param type - the type of key that are being watched for updates
     * @param callback the callback to call
     */
    public void registerListener(@NonNull ListenerType type, @NonNull Consumer<?> callback, String tenantId) {
       keyWatcher.register(type, callback, tenantId);
    }

    /**
     * Closes the etcd client, its channels and the watches on it. Does nothing when multi-tenancy
     * is disabled, as there is no client.
     */
    public void close() {
        if (client != null) {
            client.close();
        }
    }
}
