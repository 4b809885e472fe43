/*
 * Starts etcd as a child process for the tests, waits until it answers, seeds keys through a
 * client on a second plain-http listener, and builds configurations that point the library at the
 * endpoint under test. The constructor either returns a server that has answered a read or closes
 * everything and throws. close stops the seed client, then the process, then deletes the data dir,
 * so one try-with-resources block owns one server.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.TenantRegistryClientConfiguration;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A real etcd for the tests, on free loopback ports with a throwaway data dir. It serves the scheme
 * under test on {@link #endpoint} and plain http on a second port, through which the tests put keys.
 */
final class EtcdServer implements AutoCloseable {
    /**
     * The seed client and connection() both use this namespace, so the keys the tests put are the
     * ones the service reads.
     */
    static final String NAMESPACE = "ns/";
    /**
     * Order matters: putTenant takes the first count entries, so a count of 4 leaves out
     * database.schema.
     */
    static final List<String> MANDATORY_KEYS = List.of(
            "security.masterKey", "security.joinKey", "jfrogUrl", "database.username", "database.schema");

    final String endpoint;
    final Client seedClient;
    private final Path dataDir;
    private final Process process;

    EtcdServer(String scheme, String... extraArgs) throws Exception {
        dataDir = Files.createTempDirectory("etcd");
        endpoint = scheme + "://127.0.0.1:" + freePort();
        // The seed listener is plain http even when endpoint is https with client certificates, so
        // seeding needs no certificate; it is also the only advertised URL.
        String seedEndpoint = "http://127.0.0.1:" + freePort();
        String peer = "http://127.0.0.1:" + freePort();
        List<String> command = new ArrayList<>(List.of("etcd", "--name", "test", "--data-dir", dataDir + "/data",
                "--listen-client-urls", endpoint + "," + seedEndpoint, "--advertise-client-urls", seedEndpoint,
                "--listen-peer-urls", peer, "--initial-advertise-peer-urls", peer, "--initial-cluster", "test=" + peer));
        command.addAll(List.of(extraArgs));
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dataDir.resolve("etcd.log").toFile()).start();
        seedClient = Client.builder().endpoints(seedEndpoint).namespace(bytes(NAMESPACE)).build();
        // Up to 21 attempts, each a 1 second get followed by a 500 ms pause, about 30 seconds in
        // all; the get succeeds whether or not the key "ready" exists, so it only proves etcd
        // answers.
        for (int attempt = 0; ; attempt++) {
            try {
                seedClient.getKVClient().get(bytes("ready")).get(1, TimeUnit.SECONDS);
                return;
            } catch (Exception e) {
                // A dead process ends the wait early; the log is read before close deletes the
                // data dir, and goes into the exception.
                if (attempt == 20 || !process.isAlive()) {
                    String log = Files.readString(dataDir.resolve("etcd.log"));
                    close();
                    throw new IllegalStateException("etcd did not start: " + log, e);
                }
                Thread.sleep(500);
            }
        }
    }

    static ByteSequence bytes(String text) {
        return ByteSequence.from(text, StandardCharsets.UTF_8);
    }

    void put(String key, String value) throws Exception {
        seedClient.getKVClient().put(bytes(key), bytes(value)).get(5, TimeUnit.SECONDS);
    }

    /**
     * Puts the first count mandatory system.shared keys of a tenant, each valued "<tenant>-<key>".
     */
    void putTenant(String cellId, String tenantId, int count) throws Exception {
        // Example: putTenant("c1", "t1", 2) puts
        // cells.c1.tenants.t1.system.shared.security.masterKey = "t1-security.masterKey" and the
        // joinKey likewise; a count above 5 throws IndexOutOfBoundsException.
        for (String key : MANDATORY_KEYS.subList(0, count)) {
            put("cells." + cellId + ".tenants." + tenantId + ".system.shared." + key, tenantId + "-" + key);
        }
    }

    /**
     * The connection settings a caller fills in for this etcd; a test adds what it needs.
     */
    TenantRegistryClientConfiguration.TenantRegistryClientConfigurationBuilder connection() {
        // Returns the builder rather than a built object so a test can add credentials or
        // certificate paths before configuration builds it.
        return TenantRegistryClientConfiguration.builder().endpoints(List.of(endpoint)).namespace(NAMESPACE)
                .waitForReady(true).retryMaxDuration(5L).connectionTimeout(5L)
                .keepaliveTime(30L).keepaliveTimeout(10L).requireSslContext(false);
    }

    MultiTenantConfiguration configuration(String cellId,
            TenantRegistryClientConfiguration.TenantRegistryClientConfigurationBuilder connection) {
        return MultiTenantConfiguration.builder().enabled(true).cellId(cellId)
                .tenantRegistryClientConfiguration(connection.build()).build();
    }

    MultiTenantConfiguration configuration(String cellId) {
        return configuration(cellId, connection());
    }

    private static int freePort() throws IOException {
        // Port 0 asks the OS for any free port, which is read back before the socket is closed.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() throws Exception {
        seedClient.close();
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
        try (Stream<Path> files = Files.walk(dataDir)) {
            // Reverse order visits each file before its directory, since a directory must be empty
            // to be deleted; File.delete reports failure by returning false, which is ignored.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
