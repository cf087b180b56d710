/*
 * Converts a PEM private key and an X.509 certificate, both loaded from the classpath through
 * SslResources, into a password-protected BKS key store file for each of the pre and prd
 * environments. main runs both conversions. Each file holds one private-key entry protected by the
 * PS password, which is what SslUtils.getSslContext(byte[]) later expects when it reads the bks
 * resources.
 */
package com.telvetia.ds.sdk.engine.ssl;

import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.PemUtil;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BksConverter {
    private static final Logger log = LoggerFactory.getLogger(BksConverter.class);

    private BksConverter() {
    }

    /**
     * The output path is relative to the working directory, so the converter must be started from
     * the directory that contains the ai-ds-sdk module.
     */
    public static void convertPreToBks() {
        writeBksFile(SslResources.preServerKey(), SslResources.preServerCrt(), "./ai-ds-sdk/src/main/resources/ssl/pre/pre.bks");
    }

    public static void convertPrdToBks() {
        writeBksFile(SslResources.prdServerKey(), SslResources.prdServerCrt(), "./ai-ds-sdk/src/main/resources/ssl/prd/prd.bks");
    }

    /**
     * Failures in any step are logged, not thrown, so the caller cannot tell from the return
     * whether the file was written.
     */
    public static void writeBksFile(byte[] clientKey, byte[] clientCrt, String bksPath) {
        try {
            // 读取证书
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream certInputStream = new ByteArrayInputStream(clientCrt);
            X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(certInputStream);
            IoUtil.close(certInputStream);

            // 读取私钥
            InputStream privateKeyInputStream = new ByteArrayInputStream(clientKey);
            PrivateKey pri = PemUtil.readPemPrivateKey(privateKeyInputStream);
            IoUtil.close(privateKeyInputStream);

            // 创建 KeyStore 并添加私钥和证书
            KeyStore keyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
            // Loading with a null stream initializes an empty store. The BouncyCastle provider is
            // passed as an instance, so it does not need to be registered globally here.
            keyStore.load(null, SslUtils.PS.toCharArray());
            keyStore.setKeyEntry("private-key", pri, SslUtils.PS.toCharArray(), new X509Certificate[]{certificate});
            // 将 KeyStore 导出为 .bks 文件
            FileOutputStream bksFileOutStream = new FileOutputStream(bksPath);
            keyStore.store(bksFileOutStream, SslUtils.PS.toCharArray());
            bksFileOutStream.close();
            log.info("CRT and KEY files have been successfully converted to BKS file.");
        } catch (Exception e) {
            log.error("bks err:", e);
        }
    }

    public static void main(String[] args) {
        BksConverter.convertPreToBks();
        BksConverter.convertPrdToBks();
    }
}
