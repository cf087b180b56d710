/*
 * Converts a test PEM key and certificate into a BKS keystore file in a temporary directory, then
 * checks that SslUtils builds a non-null SSL context from that file's bytes.
 */
package com.telvetia.ds.sdk.engine.ssl;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BksConverterTest {

    @Test
    void aPemCertificateAndKeyBecomeABksKeystoreThatSslUtilsLoads(@TempDir Path dir) throws Exception {
        Path bks = dir.resolve("test.bks");
        // The key goes first, then the certificate, then the output path as a string.
        BksConverter.writeBksFile(SslResources.loadResource("ssl/test.key"), SslResources.loadResource("ssl/test.crt"),
                bks.toString());

        assertNotNull(SslUtils.getSslContext(Files.readAllBytes(bks)));
    }
}
