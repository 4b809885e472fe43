package com.jalrenor.commons.multitenantinfra.registry.watch;

/**
 * The event a listener is called for: a tenant added to the cell, or a tenant removed from it.
 */
public enum ListenerType {
    TENANT_ADDED,
    TENANT_DELETED
}
