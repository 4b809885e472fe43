package com.jalrenor.commons.multitenantinfra.registry.watch;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Watches the tenant keys of one cell from construction on, and hands each response's events to
 * the subclass, which calls tenantListeners with the id of the tenant concerned.
 */
public abstract class WatcherBase {
    private static final String TENANTS_PREFIX_FORMAT = "cells.{0}.tenants.";

    protected final String cellId;
    protected final KV kvClient;
    protected final List<Consumer<String>> tenantListeners = new CopyOnWriteArrayList<>();

    protected WatcherBase(String cellId, Watch watchClient, KV kvClient) {
        this.cellId = cellId;
        this.kvClient = kvClient;
        ByteSequence tenantsPrefix = ByteSequence.from(
                MessageFormat.format(TENANTS_PREFIX_FORMAT, cellId).getBytes(StandardCharsets.UTF_8));
        watchClient.watch(tenantsPrefix, getWatchOption(), response -> notifyKeyChanged(response.getEvents()));
    }

    /**
     * Without a previous key-value, jetcd hands an empty one, of version 0: the key was just created.
     */
    protected boolean isNewKeyValue(KeyValue prevKV) {
        return prevKV == null || prevKV.getVersion() == 0;
    }

    protected abstract WatchOption getWatchOption();

    protected abstract void notifyKeyChanged(List<WatchEvent> events);
}
