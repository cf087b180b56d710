/*
 * An environment data operation that carries a keyed map of data values to upload.
 */
package com.telvetia.ds.protocol.impl.request.entity;

import java.util.Map;

public class UploadEnvData extends OpEnvData {
    public Map<String, Object> envDatas;
}
