package com.jalrenor.commons.multitenantinfra.exception;

/**
 * A tenant registry read that failed, or a tenant that is missing or incomplete.
 */
public class TenantRegistryException extends Exception {

    public TenantRegistryException(String message) {
        super(message);
    }

    public TenantRegistryException(Throwable cause) {
        super(cause);
    }
}
