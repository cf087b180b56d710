/*
 * Mirrors environment data from upload and unload requests into OfflineMapDb under two fixed keys,
 * microScene and contacts, and reads entries back by key. localSave writes and localDelete
 * removes. Both log the request as JSON first, then log and swallow any exception, so callers
 * never see a failure.
 */
package com.telvetia.ds.sdk.db;

import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.offline.OfflineMapDb;
import com.telvetia.ds.protocol.impl.request.entity.UnloadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.UploadEnvData;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvDataUtil {
    private static final Logger logger = LoggerFactory.getLogger(EnvDataUtil.class);

    public static void localSave(UploadEnvData uploadEnvData) {
        try {
            logger.info("uploadEnvData:{}", GsonUtils.toJson(uploadEnvData));
            // A null request or a null envDatas map is skipped silently, and keys other than
            // microScene and contacts are ignored.
            if (Objects.nonNull(uploadEnvData) && Objects.nonNull(uploadEnvData.envDatas)) {
                if (uploadEnvData.envDatas.get("microScene") != null) {
                    // microScene is stored as a JSON string, while contacts below is stored as the
                    // raw object, so readers using getLocalData must expect different types for
                    // the two keys.
                    OfflineMapDb.set("microScene", GsonUtils.toJson(uploadEnvData.envDatas.get("microScene")));
                }
                if (uploadEnvData.envDatas.get("contacts") != null) {
                    OfflineMapDb.set("contacts", uploadEnvData.envDatas.get("contacts"));
                }
            }
        } catch (Exception e) {
            logger.error("error:", e);
        }
    }

    public static void localDelete(UnloadEnvData unloadEnvData) {
        try {
            logger.info("unloadEnvData:{}", GsonUtils.toJson(unloadEnvData));
            if (Objects.nonNull(unloadEnvData) && Objects.nonNull(unloadEnvData.unloadKeys)) {
                if (unloadEnvData.unloadKeys.contains("microScene")) {
                    OfflineMapDb.remove("microScene");
                }
                if (unloadEnvData.unloadKeys.contains("contacts")) {
                    OfflineMapDb.remove("contacts");
                }
            }
        } catch (Exception e) {
            logger.error("error:", e);
        }
    }

    public static Object getLocalData(String dataKey) {
        return OfflineMapDb.get(dataKey);
    }
}
