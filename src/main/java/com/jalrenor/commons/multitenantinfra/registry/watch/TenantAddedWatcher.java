/*
 * Tells registered listeners about a tenant when a newly created key leaves that tenant with all
 * mandatory system.shared fields. Deletes are filtered out at the watch level, and previous values
 * are requested so isNewKeyValue can judge each put. For each qualifying event, the tenant's
 * shared keys are re-read through TenantRegistryUtils and the completeness check decides.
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

public class TenantAddedWatcher extends WatcherBase {
    private static final Logger log = LoggerFactory.getLogger(TenantAddedWatcher.class);
    public TenantAddedWatcher(String cellId, Watch watchClient, KV kvClient) {
        super(cellId, watchClient, kvClient);
    }

    @Override
    protected WatchOption getWatchOption() {
        return WatchOption.newBuilder()
                .isPrefix(true)
                .withNoDelete(true)
                .withPrevKV(true)
                .build();
    }

    @Override
    protected void notifyKeyChanged(List<WatchEvent> events) {
        events.forEach(event -> {
            if (isNewKeyValue(event.getPrevKV())) {
                ExecutionUtils.execute(() -> {
                    String tenantId = TenantRegistryUtils.getTenantIdFromKeyValue(event.getKeyValue());
                    List<KeyValue> keyValues = TenantRegistryUtils.getMandatoryKeyValuesForTenantId(kvClient, cellId, tenantId);
                    // The check reads the tenant's whole current set, so a new key for an
                    // incomplete tenant fires nothing, while the key that completes the set fires
                    // the listeners.
                    if (TenantRegistryUtils.isTenantHaveAllMandatoryFields(cellId, tenantId, keyValues)) {
                        log.info("Tenant with id: {}, added to cell id: {}", tenantId, cellId);
                        tenantListeners.forEach(callback -> callback.accept(tenantId));
                    }
                });
            }
        });
    }
}
