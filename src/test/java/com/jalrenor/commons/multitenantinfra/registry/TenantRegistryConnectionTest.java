/*
 * Checks that TenantRegistryService connects through the two optional parts of the connection
 * settings: mutual TLS with certificates made by the openssl command, and username and password
 * with etcd authentication turned on. Each test starts its own EtcdServer, seeds one complete
 * tenant, and expects to read its id and one context value back.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import static com.jalrenor.commons.multitenantinfra.registry.EtcdServer.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.etcd.jetcd.Auth;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TenantRegistryConnectionTest {

    @TempDir
    Path certs;

    /**
     * Each call makes an EC P-256 key and certificate in the temp dir, self-signed or, given -CA,
     * signed by the CA; a nonzero openssl exit fails the test, and its output goes to openssl.log.
     */
    private void openssl(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("openssl", "req", "-x509", "-noenc",
                "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1"));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).directory(certs.toFile()).redirectErrorStream(true)
                .redirectOutput(certs.resolve("openssl.log").toFile()).start().waitFor());
    }

    private String cert(String name) {
        return certs.resolve(name).toString();
    }

    @Test
    void readsOverMutualTls() throws Exception {
        openssl("-subj", "/CN=ca", "-keyout", "ca.key", "-out", "ca.crt");
        for (String name : List.of("server", "client")) {
            // The IP subjectAltName lets a TLS peer verify the certificate for 127.0.0.1.
            openssl("-CA", "ca.crt", "-CAkey", "ca.key", "-subj", "/CN=" + name,
                    "-addext", "subjectAltName=IP:127.0.0.1", "-keyout", name + ".key", "-out", name + ".crt");
        }
        // With --client-cert-auth etcd refuses clients without a certificate signed by the trusted
        // CA, so the reads pass only if the service presents client.crt.
        try (EtcdServer etcd = new EtcdServer("https", "--client-cert-auth", "--trusted-ca-file", cert("ca.crt"),
                "--cert-file", cert("server.crt"), "--key-file", cert("server.key"))) {
            etcd.putTenant("c1", "t1", 5);
            TenantRegistryService service = new TenantRegistryService(etcd.configuration("c1", etcd.connection()
                    .requireSslContext(true).caCert(cert("ca.crt"))
                    .clientCert(cert("client.crt")).clientKey(cert("client.key"))));
            assertEquals(Set.of("t1"), service.getAllTenantIds());
            assertEquals("t1-jfrogUrl", service.getTenantContext("t1").getTenantJpdUrl());
        }
    }

    @Test
    void readsWithUserAndPassword() throws Exception {
        try (EtcdServer etcd = new EtcdServer("http")) {
            etcd.putTenant("c1", "t1", 5);
            // User, role and grant must exist before authEnable, and the tenant is seeded first,
            // because afterwards the seed client, having no credentials, is refused.
            Auth auth = etcd.seedClient.getAuthClient();
            auth.userAdd(bytes("root"), bytes("secret")).get();
            auth.roleAdd(bytes("root")).get();
            auth.userGrantRole(bytes("root"), bytes("root")).get();
            auth.authEnable().get();
            TenantRegistryService service = new TenantRegistryService(etcd.configuration("c1", etcd.connection()
                    .username("root").password("secret")));
            assertEquals(Set.of("t1"), service.getAllTenantIds());
            assertEquals("t1-jfrogUrl", service.getTenantContext("t1").getTenantJpdUrl());
        }
    }
}
