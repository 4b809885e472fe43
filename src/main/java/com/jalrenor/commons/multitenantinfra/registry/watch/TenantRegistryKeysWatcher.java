package com.jalrenor.commons.multitenantinfra.registry.watch;

import io.etcd.jetcd.Client;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Holds one watcher of each ListenerType for a cell and adds listeners to them.
 */
public class TenantRegistryKeysWatcher {
    private final Map<ListenerType, WatcherBase> watchers = new EnumMap<>(ListenerType.class);

    public TenantRegistryKeysWatcher(String cellId, Client client) {
        watchers.put(ListenerType.TENANT_ADDED,
                new TenantAddedWatcher(cellId, client.getWatchClient(), client.getKVClient()));
        watchers.put(ListenerType.TENANT_DELETED,
                new TenantDeletedWatcher(cellId, client.getWatchClient(), client.getKVClient()));
    }

    /**
     * The callback is called with the tenant id, for every tenant when tenantId is null, otherwise
     * for that tenant alone.
     */
    @SuppressWarnings("unchecked")
    public void register(ListenerType type, Consumer<?> callback, String tenantId) {
        Consumer<String> tenantCallback = (Consumer<String>) callback;
        watchers.get(type).tenantListeners.add(tenantId == null ? tenantCallback : id -> {
            if (tenantId.equals(id)) {
                tenantCallback.accept(id);
            }
        });
    }
}
