/*
 * Reads tenant records from an etcd key-value store, where every key sits under
 * cells.<cell>.tenants.<tenant>. and is built from the MessageFormat templates below. Each read
 * goes through getEtcdKeyValueFromClient for the asynchronous get, then getResponseWithTimeout
 * blocks for at most two seconds. buildTenantContext and isTenantHaveAllMandatoryFields both
 * reduce fetched entries, such as those from getMandatoryKeyValuesForTenantId, to a five-field map
 * via convertKeyValToMap and then check that all five are present. The other helpers pull a tenant
 * id out of a key, or return one value or a prefix range with keys cut down to the part after the
 * tenant's base prefix.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.options.GetOption;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UtilityClass
public final class TenantRegistryUtils {
    private static final Logger log = LoggerFactory.getLogger(TenantRegistryUtils.class);
    // Captures the key segment that follows "tenants."
    private static final Pattern TENANTS_ID_PATTERN = Pattern.compile("(?<=tenants\\.)[^.]+(?=\\.)");
    // Key templates
    private static final String BASE_PREFIX_FORMAT = "cells.{0}.tenants.{1}.";
    /**
     * All mandatory fields live under this sub-prefix, so one prefix read fetches them together.
     */
    private static final String SYSTEM_SHARED_PREFIX_FORMAT = BASE_PREFIX_FORMAT + "system.shared.";
    private static final String JOIN_KEY_FORMAT = SYSTEM_SHARED_PREFIX_FORMAT + "security.joinKey";
    private static final String MASTER_KEY_FORMAT = SYSTEM_SHARED_PREFIX_FORMAT + "security.masterKey";
    private static final String JFROG_URL_KEY_FORMAT = SYSTEM_SHARED_PREFIX_FORMAT + "jfrogUrl";
    private static final String DB_USERNAME_KEY_FORMAT = SYSTEM_SHARED_PREFIX_FORMAT + "database.username";
    private static final String DB_SCHEMA_KEY_FORMAT = SYSTEM_SHARED_PREFIX_FORMAT + "database.schema";
    private static final String CERTIFICATES_PREFIX_FORMAT = BASE_PREFIX_FORMAT + "access.keys.";
    /**
     * Unlike the other templates, which take only the cell id as {0} and the tenant id as {1},
     * this one appends a caller-supplied suffix as {2}.
     */
    private static final String KEY_PREFIX_FORMAT = BASE_PREFIX_FORMAT + "{2}";

    /**
     * Seconds that getResponseWithTimeout waits before the pending get fails.
     */
    private static final int RESPONSE_READ_TIMEOUT = 2;
    /**
     * Sends the key as UTF-8 bytes. isPrefix widens the match to every key starting with it, and
     * keysOnly drops values from the returned entries. The future is returned unresolved, so each
     * caller chooses how to wait.
     */
    public static CompletableFuture<GetResponse> getEtcdKeyValueFromClient(KV kvClient,String key, boolean searchKeyIsPrefix, boolean keysOnly) {
        log.debug("Build key-value response for key: {}, isPrefix: {}, withKeysOnly: {}", key, searchKeyIsPrefix, keysOnly);
        GetOption prefixOrExactMatchOption = GetOption.newBuilder()
                .isPrefix(searchKeyIsPrefix)
                .withKeysOnly(keysOnly)
                .build();
        log.debug("Getting matches from tenant registry for key [{}] and is searched as prefix [{}] ", key, searchKeyIsPrefix);
        return kvClient.get(ByteSequence.from(key.getBytes(StandardCharsets.UTF_8)), prefixOrExactMatchOption);
    }

    /**
     * An empty list is reported as a tenant that doesn't exist. A non-empty list that lacks any of
     * the five mandatory fields fails in assertMandatoryFields instead. A key stored with no value
     * maps to an empty string, so it still counts as present.
     */
    public static TenantContext buildTenantContext(String cellId, String tenantId, List<KeyValue> keyVals) throws TenantRegistryException {
        log.debug("Build tenant context for tenant cell: {}, tenant id: {}, with keys: {}", cellId, tenantId, keyVals);
        if (keyVals.isEmpty()) {
            throw new TenantRegistryException("Tenant with id: " + tenantId + ", doesn't exist");
        }
        Map<String, String> tenantContextHelper = convertKeyValToMap(cellId, tenantId, keyVals);
        assertMandatoryFields(tenantContextHelper);
        return TenantContext.builder()
                .tenantId(tenantId)
                .tenantMasterKey(tenantContextHelper.get("masterKey"))
                .tenantJoinKey(tenantContextHelper.get("joinKey"))
                .tenantJpdUrl(tenantContextHelper.get("jfrogUrl"))
                .tenantUsername(tenantContextHelper.get("database.username"))
                .tenantSchema(tenantContextHelper.get("database.schema"))
                .build();

    }

    /**
     * Does the same map-and-check as buildTenantContext but returns false instead of throwing; an
     * empty list simply yields false.
     */
    public static boolean isTenantHaveAllMandatoryFields(String cellId, String tenantId, List<KeyValue> keyVals) {
        Map<String, String> tenantContextHelper = convertKeyValToMap(cellId, tenantId, keyVals);
        return isTenantHaveAllMandatoryFields(tenantContextHelper);
    }

    /**
     * Each entry's key is compared with the five fully formatted mandatory paths for this cell and
     * tenant, and any other key, including one from another tenant, is dropped. If two entries
     * carry the same path, the later one wins. Example:
     * cells.c1.tenants.t1.system.shared.database.schema, read for t1, becomes map key
     * database.schema.
     */
    public static Map<String,String> convertKeyValToMap(String cellId, String tenantId, List<KeyValue> keyVals){
        Map<String, String> tenantContextHelper = new HashMap<>();
        for (KeyValue keyVal : keyVals) {
            String prefixedKey = keyVal.getKey().toString();
            if (MessageFormat.format(MASTER_KEY_FORMAT, cellId, tenantId).equals(prefixedKey)) {
                tenantContextHelper.put("masterKey", getValueFromKey(keyVal));
            } else if (MessageFormat.format(JFROG_URL_KEY_FORMAT, cellId, tenantId).equals(prefixedKey)) {
                tenantContextHelper.put("jfrogUrl", getValueFromKey(keyVal));
            } else if (MessageFormat.format(JOIN_KEY_FORMAT, cellId, tenantId).equals(prefixedKey)) {
                tenantContextHelper.put("joinKey", getValueFromKey(keyVal));
            } else if (MessageFormat.format(DB_USERNAME_KEY_FORMAT, cellId, tenantId).equals(prefixedKey)) {
                tenantContextHelper.put("database.username", getValueFromKey(keyVal));
            } else if (MessageFormat.format(DB_SCHEMA_KEY_FORMAT, cellId, tenantId).equals(prefixedKey)) {
                tenantContextHelper.put("database.schema", getValueFromKey(keyVal));
            }
        }
        return tenantContextHelper;
    }
    private static void assertMandatoryFields(Map<String, String> tenantContextHelper) throws TenantRegistryException {
        if (!isTenantHaveAllMandatoryFields(tenantContextHelper)){
            throw new TenantRegistryException("Missing mandatory keys");
        }
    }

    /**
     * A field counts as missing only when convertKeyValToMap never put it; empty-string values
     * pass.
     */
    private static boolean isTenantHaveAllMandatoryFields(Map<String, String> tenantContextHelper) {
        return tenantContextHelper.get("masterKey") != null &&
                tenantContextHelper.get("joinKey") != null &&
                tenantContextHelper.get("jfrogUrl") != null &&
                tenantContextHelper.get("database.username") != null &&
                tenantContextHelper.get("database.schema") != null;
    }

    public static String getTenantIdFromKeyValue(KeyValue keyValue) {
        String prefixedKey = keyValue.getKey().toString();
        // Returns the first segment after "tenants." that is followed by another dot, e.g. t42
        // from cells.c1.tenants.t42.system.shared.x. A key that ends at the tenant segment, or has
        // no "tenants." segment, gives null.
        Matcher matcher = TENANTS_ID_PATTERN.matcher(prefixedKey);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Duplicates collapse; keys without a tenant segment are skipped.
     */
    public static Set<String> getTenantIdsFromKeyValue(List<KeyValue> keysOnly) {
        return keysOnly.stream()
                .map(TenantRegistryUtils::getTenantIdFromKeyValue)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * A null value becomes an empty string, so convertKeyValToMap still records the field as
     * present.
     */
    private static String getValueFromKey(KeyValue keyVal) {
        return Optional.ofNullable(keyVal.getValue())
                .map(ByteSequence::toString)
                .orElse("");
    }

    @SneakyThrows
    public static List<KeyValue> getMandatoryKeyValuesForTenantId(KV kvClient, String cellId, String tenant) {
        CompletableFuture<GetResponse> tenantKeyValue = getEtcdKeyValueFromClient(kvClient,
                MessageFormat.format(SYSTEM_SHARED_PREFIX_FORMAT, cellId, tenant), true, false);

        GetResponse getResponse = getResponseWithTimeout(tenantKeyValue);
        return getResponse.getKvs();
    }

    /**
     * Reads the access.keys. subtree. Returned keys keep that segment, e.g. access.keys.a.
     */
    public Map<String, String> getTenantCertificates(KV kvClient, String cellId, String tenant) {
        String prefix = MessageFormat.format(CERTIFICATES_PREFIX_FORMAT, cellId, tenant);
        return getValuesByPrefix(kvClient, prefix, cellId, tenant, true);
    }

    /**
     * The key is appended after the tenant's base prefix, so x.y reads exactly
     * cells.c1.tenants.t1.x.y.
     */
    public Optional<String> getTenantValueByKey(KV kvClient, String key, String cellId, String tenant) {
        String prefixedKey = MessageFormat.format(KEY_PREFIX_FORMAT, cellId, tenant, key);
        return getValueByKey(kvClient, prefixedKey);
    }

    @SneakyThrows
    private Optional<String> getValueByKey(KV kvClient, String key) {
        CompletableFuture<GetResponse> tenantKeyValue = getEtcdKeyValueFromClient(kvClient, key,
                false, false);
        GetResponse getResponse = getResponseWithTimeout(tenantKeyValue);
        return getResponse.getKvs().stream()
                .map(KeyValue::getValue)
                .map(ByteSequence::toString)
                .findFirst();
    }

    /**
     * A dot is appended after searchPrefix, so with isPrefix true a search for db covers
     * cells.c1.tenants.t1.db.host but not a sibling key such as dbx.
     */
    public Map<String, String> getKeyValues(KV kvClient,String searchPrefix, String cellId, String tenant, boolean isPrefix) {
        String prefix = MessageFormat.format(KEY_PREFIX_FORMAT + ".", cellId, tenant, searchPrefix);
        return getValuesByPrefix(kvClient,prefix, cellId, tenant, isPrefix);
    }

    // Result keys are relative to the tenant's base prefix
    @SneakyThrows
    private Map<String, String> getValuesByPrefix(KV kvClient,String searchPrefix, String cellId, String tenant, boolean isPrefix) {
        // Each key is cut by the length of the formatted base prefix. With base
        // cells.c1.tenants.t1. (20 characters), the key cells.c1.tenants.t1.db.host yields
        // db.host.
        CompletableFuture<GetResponse> tenantKeyValue = getEtcdKeyValueFromClient(kvClient, searchPrefix, isPrefix, false);
        GetResponse getResponse = getResponseWithTimeout(tenantKeyValue);
        return getResponse.getKvs().stream()
                .collect(Collectors.toMap(
                        kv -> kv.getKey().toString().substring(MessageFormat.format(BASE_PREFIX_FORMAT, cellId, tenant).length()),
                        kv -> kv.getValue().toString()
                ));

    }

    /**
     * orTimeout makes the future fail with a TimeoutException after two seconds, and get reports
     * that failure wrapped in an ExecutionException. An interrupt while waiting surfaces as
     * InterruptedException.
     */
    public GetResponse getResponseWithTimeout(CompletableFuture<GetResponse> keyValue)
            throws InterruptedException, ExecutionException {
        return keyValue
                .orTimeout(RESPONSE_READ_TIMEOUT, TimeUnit.SECONDS)
                .get();
    }
}
