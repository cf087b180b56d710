/*
 * Builds TLS SSLContext objects for reaching the DS service from key and trust material held in
 * files, in PEM bytes or in a BKS key store. The getKeyManagerFactory and getTrustManagerFactory
 * overloads build the factories, and the getSslContext variants combine them. The URI-based entry
 * points pick pre or prd material from SslResources by looking for each environment's host name in
 * the URI text. A null return means no context was chosen or built.
 */
package com.telvetia.ds.sdk.engine.ssl;

import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.PemUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslUtils {
    private static final Logger logger = LoggerFactory.getLogger(SslUtils.class);

    private SslUtils() {
    }

    /**
     * create KeyManagerFactory from a PKCS12 key store file
     *
     * @param keyStorePath keyStorePath
     * @param password     password
     * @return KeyManagerFactory
     * @throws Exception createKeyManagerFactory error
     */
    public static KeyManagerFactory getKeyManagerFactory(String keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");

        //Import .cert and private.pem（.p12）
        keyStore.load(Files.newInputStream(Paths.get(keyStorePath)), password.toCharArray());

        // For authentication keys
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password.toCharArray());
        return kmf;
    }

    /**
     * create KeyManagerFactory through client private key and client cert
     *
     * @param clientKey client private key bytes
     * @param clientCrt client cert bytes
     * @param password  private pwd
     * @return KeyManagerFactory, or null on error
     */
    public static KeyManagerFactory getKeyManagerFactory(byte[] clientKey, byte[] clientCrt, String password) {
        // Stores the parsed certificate both as a trusted entry and as the one-element chain of
        // the private-key entry, in an in-memory store of the platform default type. The key is
        // protected by password, which the key manager then uses to unlock it.
        try {
            // 创建一个空的 KeyStore
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(null, null);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream certInputStream = new ByteArrayInputStream(clientCrt);
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(certInputStream);
            IoUtil.close(certInputStream);

            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setCertificateEntry("certificate", certificate);
            InputStream privateKeyInputStream = new ByteArrayInputStream(clientKey);
            PrivateKey pri = PemUtil.readPemPrivateKey(privateKeyInputStream);
            ks.setKeyEntry("private-key", pri, password.toCharArray(), new Certificate[]{certificate});
            IoUtil.close(privateKeyInputStream);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
            kmf.init(ks, password.toCharArray());
            return kmf;
        } catch (Exception e) {
            // Any parse or init failure is logged, and the method returns null instead of
            // throwing.
            logger.error("getKeyManagerFactory error", e);
            return null;
        }
    }

    /**
     * Loads a JKS trust store from the path and builds trust managers of the default algorithm.
     * Failures propagate to the caller.
     */
    public static TrustManagerFactory getTrustManagerFactory(String trustStorePath, String password) throws Exception {
        //加载授权证书
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(Files.newInputStream(Paths.get(trustStorePath)), password.toCharArray());

        //授权证书管理器
        TrustManagerFactory kmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        kmf.init(ks);
        return kmf;
    }

    /**
     * get TrustManagerFactory by root cert
     *
     * @param rootCrt root cert
     * @return TrustManagerFactory, or null if rootCrt is null
     * @throws Exception createTrustManagerFactory error
     */
    public static TrustManagerFactory getTrustManagerFactory(byte[] rootCrt) throws Exception {
        // A null root certificate yields null, which getSslContext turns into the platform's
        // default trust managers.
        if (rootCrt == null) {
            return null;
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream is = new ByteArrayInputStream(rootCrt);

        // generateCertificate reads a single certificate, so only the first one in rootCrt becomes
        // the sole trust anchor.
        X509Certificate ca = (X509Certificate) cf.generateCertificate(is);

        // 创建一个空的 KeyStore
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca-certificate", ca);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keyStore);
        return tmf;
    }

    /**
     * The PKCS12 key store and the JKS trust store must share the one password.
     */
    public static SSLContext getSslContextByFile(String keyStorePath, String trustStorePath, String password) throws Exception {
        // 设置 SSL/TLS 配置
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(
                getKeyManagerFactory(keyStorePath, password).getKeyManagers(),
                getTrustManagerFactory(trustStorePath, password).getTrustManagers(),
                new SecureRandom());
        return sslContext;
    }

    public static SSLContext getSslContext(byte[] clientKey, byte[] clientCrt, byte[] rootCrt, String password) throws Exception {
        // 设置 SSL/TLS 配置
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Trust managers are built first so the branch can choose them. Passing null trust
        // managers to init makes JSSE use its default trust store. Key managers are built from
        // clientKey and clientCrt in both branches.
        TrustManagerFactory trustManagerFactory = getTrustManagerFactory(rootCrt);
        if (trustManagerFactory == null) {
            sslContext.init(
                    getKeyManagerFactory(clientKey, clientCrt, password).getKeyManagers(),
                    null,
                    new SecureRandom());
        } else {
            sslContext.init(
                    getKeyManagerFactory(clientKey, clientCrt, password).getKeyManagers(),
                    trustManagerFactory.getTrustManagers(),
                    new SecureRandom());
        }
        return sslContext;
    }

    /**
     * Password for the BKS store and its private-key entry, shared by BksConverter when writing
     * and getSslContext(byte[]) when reading. Changing it requires regenerating the bks resources.
     */
    public static String PS = "123456";

    /**
     * Only wss and https URIs get a context. The host test is a substring match on the whole URI
     * text, and the pre test runs first. The server certificate serves as both the client
     * certificate and the only trust anchor. Unmatched secure URIs are logged and return null, and
     * build errors are thrown.
     */
    public static SSLContext getJavaSslContext(URI uri) throws Exception {
        if ("wss".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            String uriString = uri.toString();
            if (uriString.contains("ai-ds-pre.example")) {
                return getSslContext(SslResources.preServerKey(), SslResources.preServerCrt(), SslResources.preServerCrt(), "123456");
            }
            if (uriString.contains("ai-ds-prd.example")) {
                return getSslContext(SslResources.prdServerKey(), SslResources.prdServerCrt(), SslResources.prdServerCrt(), "123456");
            }
            logger.info("uri:{} not support", uriString);
        }
        return null;
    }

    /**
     * Same routing as getJavaSslContext but backed by the prebuilt BKS resources. It returns null
     * instead of throwing, and it also logs plain ws or http URIs as unsupported.
     */
    public static SSLContext getSslContext(URI uri) {
        String uriString = uri.toString();
        if ("wss".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            if (uriString.contains("ai-ds-pre.example")) {
                return getSslContext(SslResources.preBksBytes());
            }
            if (uriString.contains("ai-ds-prd.example")) {
                return getSslContext(SslResources.prdBksBytes());
            }
        }
        logger.info("uri:{} not support", uriString);
        return null;
    }

    public static SSLContext getSslContext(byte[] bksBytes) {
        try {
            // The provider must be registered before getInstance looks it up by the name BC.
            // Adding it again on later calls leaves the provider list unchanged.
            Security.addProvider(new BouncyCastleProvider());
            char[] keystorePassword = PS.toCharArray();
            char[] privateKeyPass = PS.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("BKS", "BC");
            ByteArrayInputStream bksInputStream = new ByteArrayInputStream(bksBytes);
            keyStore.load(bksInputStream, keystorePassword);
            bksInputStream.close();
            // Must match the alias BksConverter.writeBksFile writes.
            String alias = "private-key";
            if (!keyStore.containsAlias(alias)) {
                throw new IllegalArgumentException("Alias not found in KeyStore: " + alias);
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, privateKeyPass);
            // The same store feeds both key and trust managers, so the client identity store also
            // decides which servers are trusted.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            // Every failure, including a missing alias or a wrong password, is swallowed without
            // logging.
            return null;
        }
    }
}
