/*
 * Loads certificate, private-key and BKS key store files for the pre and prd environments from the
 * classpath as byte arrays, for SslUtils and BksConverter.
 */
package com.telvetia.ds.sdk.engine.ssl;

import cn.hutool.core.io.IoUtil;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslResources {
    private static final Logger log = LoggerFactory.getLogger(SslResources.class);

    /**
     * Names are classpath paths without a leading slash, as ClassLoader lookup requires. The log
     * records whether the resource was found, and readBytes reads the whole stream and closes it.
     */
    public static byte[] loadResource(String name) {
        ClassLoader classLoader = SslResources.class.getClassLoader();
        InputStream is = classLoader.getResourceAsStream(name);
        log.info("load ssl {} file from {}", name, is == null?"false":"true");
        return IoUtil.readBytes(is, true);
    }

    public static byte[] preServerCrt() {
        return loadResource("ssl/pre/server.crt");
    }

    public static byte[] preServerKey() {
        return loadResource("ssl/pre/server.key");
    }

    public static byte[] prdServerCrt() {
        return loadResource("ssl/prd/server.crt");
    }

    public static byte[] prdServerKey() {
        return loadResource("ssl/prd/server.key");
    }

    public static byte[] prdBksBytes() {
        return loadResource("ssl/prd/prd.bks");
    }

    public static byte[] preBksBytes() {
        return loadResource("ssl/pre/pre.bks");
    }
}
