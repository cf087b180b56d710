/*
 * An environment data operation that lists the keys of data to unload.
 */
package com.telvetia.ds.protocol.impl.request.entity;

import java.util.List;

public class UnloadEnvData extends OpEnvData {
    public List<String> unloadKeys;
}
