/*
 * Runs TenantRegistryService against one etcd started once for the whole class. startEtcd seeds a
 * fixed cell c1 read by the lookup tests; each watch test uses a fresh cell, w1 to w3, with its
 * own service, so its events reach no other test. Listener callbacks land in blocking queues, and
 * each expected event is awaited for up to 10 seconds.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TenantRegistryServiceTest {
    private static EtcdServer etcd;
    private static TenantRegistryService service;

    @BeforeAll
    static void startEtcd() throws Exception {
        etcd = new EtcdServer("http");
        etcd.putTenant("c1", "t1", 5);
        etcd.putTenant("c1", "t2", 5);
        // The cell id c10 begins with the text c1; getAllTenantIdsReadsOnlyTheConfiguredCell
        // expects t9 to stay out, so the cell must be matched up to its dot.
        etcd.putTenant("c10", "t9", 5);
        etcd.put("cells.c1.tenants.t1.access.keys.k1", "cert1");
        etcd.put("cells.c1.tenants.t1.access.keys.k2", "cert2");
        etcd.put("cells.c1.tenants.t1.features.audit", "on");
        // featuresX begins with the text features; the prefix test expects only features.audit, so
        // the prefix must end at a dot.
        etcd.put("cells.c1.tenants.t1.featuresX.audit", "off");
        service = new TenantRegistryService(etcd.configuration("c1"));
    }

    @AfterAll
    static void stopEtcd() throws Exception {
        etcd.close();
    }

    @Test
    void getAllTenantIdsReadsOnlyTheConfiguredCell() throws Exception {
        assertEquals(Set.of("t1", "t2"), service.getAllTenantIds());
    }

    @Test
    void getTenantContextReadsTheMandatoryKeys() throws Exception {
        TenantContext context = service.getTenantContext("t1");
        assertEquals("t1", context.getTenantId());
        assertEquals("t1-security.masterKey", context.getTenantMasterKey());
        assertEquals("t1-security.joinKey", context.getTenantJoinKey());
        assertEquals("t1-jfrogUrl", context.getTenantJpdUrl());
        assertEquals("t1-database.username", context.getTenantUsername());
        assertEquals("t1-database.schema", context.getTenantSchema());
    }

    @Test
    void getTenantContextFailsForUnknownOrIncompleteTenant() throws Exception {
        TenantRegistryException unknown = assertThrows(TenantRegistryException.class,
                () -> service.getTenantContext("nobody"));
        assertTrue(unknown.getMessage().contains("doesn't exist"));

        // Four keys leave out database.schema; the separate cell c3 keeps c1's tenant set
        // unchanged for the other tests.
        etcd.putTenant("c3", "t4", 4);
        TenantRegistryService incompleteCell = new TenantRegistryService(etcd.configuration("c3"));
        TenantRegistryException incomplete = assertThrows(TenantRegistryException.class,
                () -> incompleteCell.getTenantContext("t4"));
        assertEquals("Missing mandatory keys", incomplete.getMessage());
    }

    @Test
    void getAllTenantContextsBuildsEveryTenantOfTheCell() throws Exception {
        Map<String, TenantContext> contexts = service.getAllTenantContexts();
        assertEquals(Set.of("t1", "t2"), contexts.keySet());
        assertEquals("t2-jfrogUrl", contexts.get("t2").getTenantJpdUrl());
    }

    @Test
    void getTenantValueByKeyReadsOneKey() {
        // Arguments are key, cell and tenant; the key is relative to cells.c1.tenants.t1.
        assertEquals(Optional.of("on"), service.getTenantValueByKey("features.audit", "c1", "t1"));
        assertEquals(Optional.empty(), service.getTenantValueByKey("features.none", "c1", "t1"));
    }

    @Test
    void getTenantKeyValueByPrefixKeysRelativeToTheTenant() {
        // The map's keys come back without the cells.c1.tenants.t1. prefix.
        assertEquals(Map.of("features.audit", "on"), service.getTenantKeyValueByPrefix("features", "c1", "t1"));
    }

    @Test
    void getTenantCertificatesReadsAccessKeys() {
        assertEquals(Map.of("access.keys.k1", "cert1", "access.keys.k2", "cert2"),
                service.getTenantCertificates("c1", "t1"));
    }

    @Test
    void disabledServiceHasNoClient() throws Exception {
        // No connection settings are given; the test expects the first call to fail with
        // IllegalArgumentException.
        TenantRegistryService disabled = new TenantRegistryService(
                MultiTenantConfiguration.builder().enabled(false).cellId("c1").build());
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, disabled::getAllTenantIds);
        assertEquals("Multi tenant must be enabled in order to init client.", error.getMessage());
    }

    /**
     * A service on its own cell, once its watch is in place: a read proves the connection, and the
     * watch, sent first, is created by then or a moment later.
     */
    private static TenantRegistryService watchedService(String cellId) throws Exception {
        TenantRegistryService watched = new TenantRegistryService(etcd.configuration(cellId));
        watched.getAllTenantIds();
        Thread.sleep(500);
        return watched;
    }

    private static String next(BlockingQueue<String> queue) throws InterruptedException {
        // poll returns null after 10 seconds, so a missing event fails the assertEquals instead of
        // hanging the test.
        return queue.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void addedListenerAnnouncesOnlyCompleteTenants() throws Exception {
        TenantRegistryService watched = watchedService("w1");
        BlockingQueue<String> added = new LinkedBlockingQueue<>();
        watched.registerListener(ListenerType.TENANT_ADDED, (Consumer<String>) added::add);
        // The partial tenant gets four of five mandatory keys, so it must never be announced;
        // complete is announced only once all five exist.
        etcd.putTenant("w1", "partial", 4);
        etcd.putTenant("w1", "complete", 5);
        assertEquals("complete", next(added));
        // The pause lets late or repeated events arrive; the queue then holds everything after the
        // first, and all of it must be complete.
        Thread.sleep(500);
        assertTrue(added.stream().allMatch("complete"::equals), added::toString);
    }

    @Test
    void deletedListenerAnnouncesTenantThatLosesAMandatoryKey() throws Exception {
        // The tenant is complete before the service starts, so its deletion, not its addition, is
        // the event under test.
        etcd.putTenant("w2", "leaving", 5);
        TenantRegistryService watched = watchedService("w2");
        BlockingQueue<String> deleted = new LinkedBlockingQueue<>();
        watched.registerListener(ListenerType.TENANT_DELETED, (Consumer<String>) deleted::add);
        // Removing a single mandatory key is expected to count as removing the tenant.
        etcd.seedClient.getKVClient().delete(EtcdServer.bytes("cells.w2.tenants.leaving.system.shared.jfrogUrl")).get();
        assertEquals("leaving", next(deleted));
    }

    @Test
    void tenantListenerIgnoresOtherTenants() throws Exception {
        TenantRegistryService watched = watchedService("w3");
        BlockingQueue<String> mine = new LinkedBlockingQueue<>();
        BlockingQueue<String> all = new LinkedBlockingQueue<>();
        watched.registerListener(ListenerType.TENANT_ADDED, (Consumer<String>) mine::add, "mine");
        watched.registerListener(ListenerType.TENANT_ADDED, (Consumer<String>) all::add);
        etcd.putTenant("w3", "other", 5);
        // Waiting for other on the unfiltered queue shows its event has been delivered before mine
        // is added, so a failed filter would leave other in the mine queue.
        assertEquals("other", next(all));
        etcd.putTenant("w3", "mine", 5);
        assertEquals("mine", next(mine));
        assertTrue(mine.stream().allMatch("mine"::equals), mine::toString);
    }
}
