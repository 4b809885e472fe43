package com.jalrenor.commons.multitenantinfra.configuration;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Connection settings of the etcd client. Durations are whole seconds; username, password and the
 * three certificate paths are optional.
 */
@Getter
@Builder
public final class TenantRegistryClientConfiguration {

    private final List<String> endpoints;

    private final String namespace;

    private final String username;

    private final String password;

    private final Boolean waitForReady;

    private final Long retryMaxDuration;

    private final Long connectionTimeout;

    private final Long keepaliveTime;

    private final Long keepaliveTimeout;

    private final Boolean requireSslContext;

    private final String caCert;

    private final String clientCert;

    private final String clientKey;

}
