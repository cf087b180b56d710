/*
 * Supplies the handshake headers for the DS server connection; authHeaders returns a new, empty,
 * mutable map on each call.
 */
package com.telvetia.ds.common.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * 连接 DS 服务端时握手携带的鉴权头
 */
public class DsAuthUtil {

    /**
     * 当前服务端不要求鉴权，没有鉴权头
     */
    public static Map<String, String> authHeaders() {
        return new HashMap<>();
    }
}
