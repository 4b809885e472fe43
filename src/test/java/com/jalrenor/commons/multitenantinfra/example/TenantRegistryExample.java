/*
 * Builds a multi-tenant configuration from three command-line arguments, opens a
 * TenantRegistryService on it, prints the cell's tenant ids and every tenant context, then
 * registers one printing listener for additions and one for removals and parks the main thread so
 * those listeners keep printing. Fewer than three arguments fails at once with
 * ArrayIndexOutOfBoundsException.
 */
package com.jalrenor.commons.multitenantinfra.example;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.TenantRegistryClientConfiguration;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;

import java.util.List;
import java.util.function.Consumer;

/**
 * A caller of the library: prints the tenants of a cell with their contexts, then each tenant that
 * is added to or removed from it, until stopped. Arguments: etcd endpoint, cell id, namespace.
 */
public class TenantRegistryExample {

    public static void main(String[] args) throws Exception {
        // Durations are whole seconds: retry up to 10, connect within 5, keepalive every 30 with a
        // 10 second timeout; SSL is off, so the endpoint must be plain.
        MultiTenantConfiguration configuration = MultiTenantConfiguration.builder()
                .enabled(true)
                .cellId(args[1])
                .tenantRegistryClientConfiguration(TenantRegistryClientConfiguration.builder()
                        .endpoints(List.of(args[0]))
                        .namespace(args[2])
                        .waitForReady(true)
                        .retryMaxDuration(10L)
                        .connectionTimeout(5L)
                        .keepaliveTime(30L)
                        .keepaliveTimeout(10L)
                        .requireSslContext(false)
                        .build())
                .build();
        TenantRegistryService service = new TenantRegistryService(configuration);

        System.out.println("Tenants of cell " + args[1] + ": " + service.getAllTenantIds());
        service.getAllTenantContexts().values().forEach(System.out::println);

        // The cast gives the lambda the Consumer<String> type, so it is called with a tenant id.
        service.registerListener(ListenerType.TENANT_ADDED,
                (Consumer<String>) tenantId -> System.out.println("Tenant added: " + tenantId));
        service.registerListener(ListenerType.TENANT_DELETED,
                (Consumer<String>) tenantId -> System.out.println("Tenant removed: " + tenantId));
        System.out.println("Watching for tenants added and removed; Ctrl+C stops.");
        // A thread joining itself waits for its own end, which never comes, so main blocks until
        // the process is killed.
        Thread.currentThread().join();
    }
}
