/*
 * Shared protocol constants: the version number, and the directory and file name of a protocol
 * manifest.
 */
package com.telvetia.ds.protocol;

public class ProtocolConstants {
    /**
     * protocol version
     */
    public static final int PROTOCOL_VERSION = 2;

    /**
     * file protocol manifest.
     */
    public static final String META_INF_DIR = "META-INF";
    public static final String MANIFEST_NAME = "protocol.manifest";
}
