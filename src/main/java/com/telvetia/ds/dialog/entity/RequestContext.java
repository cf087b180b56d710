/*
 * Copies a ContextTextRequest's fields into a request context with its own extraInfo map, then
 * reads extras either converted to a type or raw.
 */
package com.telvetia.ds.dialog.entity;

import com.telvetia.ds.common.tool.CollectionUtils;
import com.telvetia.ds.protocol.impl.request.entity.ContextTextRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestContext {
    public String reqId;
    public String deviceId;
    public boolean isFullDuplex;
    public String query;
    public boolean isFromAsr;
    public boolean isPrivateMode;
    public String contextInfo;
    public Map<String, Object> extraInfo;
    public List<String> matchedViewCommandList;// 命中的视感指令列表

    public RequestContext(ContextTextRequest request) {
        this.reqId = request.reqId;
        this.deviceId = request.deviceId;
        this.isFullDuplex = request.isFullDuplex;
        this.query = request.query;
        this.isFromAsr = request.isFromAsr;
        this.isPrivateMode = request.isPrivateMode;
        this.contextInfo = request.contextInfo;

        // A new map is always created, so extraInfo is non-null after construction and later puts
        // do not touch the request's map; the values inside are still shared.
        this.extraInfo = new HashMap<>();
        if (request.extraInfo != null) {
            this.extraInfo.putAll(request.extraInfo);
        }

        // The list is the request's own list, not a copy.
        this.matchedViewCommandList = request.matchedViewCommandList;
    }

    public boolean hasExtra(String key) {
        // The empty-map check returns the same answer containsKey would; the null check matters
        // only if the public field is set to null later.
        if (extraInfo == null || extraInfo.size() == 0) {
            return false;
        }

        return extraInfo.containsKey(key);
    }

    public <T> T getExtra(String key, Class<T> clazz) {
        // An empty map returns null without calling CollectionUtils.convert; otherwise a missing
        // key passes null to convert.
        if (extraInfo == null || extraInfo.size() == 0) {
            return null;
        }

        return CollectionUtils.convert(extraInfo.get(key), clazz);
    }

    public Object getRawExtra(String key) {
        if (extraInfo == null || extraInfo.size() == 0) {
            return null;
        }

        return extraInfo.get(key);
    }
}
