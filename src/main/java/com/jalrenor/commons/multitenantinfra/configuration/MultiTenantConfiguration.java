package com.jalrenor.commons.multitenantinfra.configuration;

import lombok.Builder;
import lombok.Getter;

/**
 * Whether multi-tenancy is on, the cell whose tenants are read, and how to reach the tenant registry.
 */
@Getter
@Builder
public final class MultiTenantConfiguration {

    private final Boolean enabled;

    private final String cellId;

    private final TenantRegistryClientConfiguration tenantRegistryClientConfiguration;

}
