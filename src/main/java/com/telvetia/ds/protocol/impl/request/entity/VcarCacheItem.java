/*
 * An environment data record holding a data string, tp and an upload flag.
 */
package com.telvetia.ds.protocol.impl.request.entity;

public class VcarCacheItem extends OpEnvData {
    public String data;
    public Long tp;
    public boolean upload;
}
