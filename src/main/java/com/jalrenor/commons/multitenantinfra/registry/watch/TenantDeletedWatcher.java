/*
 * Tells registered listeners about a tenant when a key deletion leaves it without all mandatory
 * system.shared fields. The watch drops put events and includes previous values. For each event
 * that isNewKeyValue does not treat as new, the tenant id is parsed from the key, the tenant's
 * shared keys are re-read, and listeners run only if completeness now fails.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils;

import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;

import java.util.List;

import org.jfrog.common.ExecutionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantDeletedWatcher extends WatcherBase {
    private static final Logger log = LoggerFactory.getLogger(TenantDeletedWatcher.class);

    public TenantDeletedWatcher(String cellId, Watch watchClient, KV kvClient) {
        super(cellId, watchClient, kvClient);
    }


    @Override
    protected WatchOption getWatchOption() {
        return WatchOption.newBuilder().isPrefix(true).withNoPut(true).withPrevKV(true).build();
    }

    @Override
    protected void notifyKeyChanged(List<WatchEvent> events) {
        events.forEach(event -> {
            if (!isNewKeyValue(event.getPrevKV())) {
                ExecutionUtils.execute(() -> {
                    String tenantId = TenantRegistryUtils.getTenantIdFromKeyValue(event.getKeyValue());
                    List<KeyValue> keyValues = TenantRegistryUtils.getMandatoryKeyValuesForTenantId(kvClient, cellId, tenantId);
                    // Deleting a key outside the five mandatory paths leaves the check passing, so
                    // no listener runs.
                    if (!TenantRegistryUtils.isTenantHaveAllMandatoryFields(cellId, tenantId, keyValues)) {
                        log.info("Tenant with id: {}, removed from cell id: {}", tenantId, cellId);
                        tenantListeners.forEach(callback -> callback.accept(tenantId));
                    }
                });
            }
        });
    }

}
