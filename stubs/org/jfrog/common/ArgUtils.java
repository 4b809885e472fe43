/*
 * Stand-in for the maker's org.jfrog.common library, which is not taken from a registry: only the
 * member that this project calls.
 */
package org.jfrog.common;

public final class ArgUtils {

    private ArgUtils() {
    }

    public static void requireNonNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
