/*
 * Immutable value holding one tenant's registry metadata; Lombok generates its getters, equality,
 * toString, all-args constructor and builder, and rejects a null for any field at construction.
 */
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;
import lombok.ToString;

/**
 * A TenantContext holds the relevant metadata values belonging to a tenant.
 */
@ToString
@EqualsAndHashCode
@Builder
@AllArgsConstructor
public final class TenantContext {

    @Getter
    @NonNull
    private final String tenantId;

    @Getter
    @NonNull
    private final String tenantSchema;

    @Getter
    @NonNull
    private final String tenantUsername;

    @Getter
    @NonNull
    private final String tenantJpdUrl;

    @Getter
    @NonNull
    private final String tenantMasterKey;

    @Getter
    @NonNull
    private final String tenantJoinKey;

    @Getter
    @NonNull
    @Singular("tenantAdditionalProperty")
    private final Map<String, String> tenantAdditionalProperties;

}
