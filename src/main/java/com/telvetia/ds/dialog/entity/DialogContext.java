/*
 * Keeps a dialog's state as a string-keyed map of untyped values, read back through a typed get
 * that converts with CollectionUtils. Constructors seed the map from device data, from another
 * context or from a ContextStore, and toContext writes the entries back to a new store. The reset
 * methods all capture a few values, clear the map, then re-seed it with those values plus the INIT
 * domain and scenario-state markers. DeviceContext calls resetWithLocation when the wakeup
 * location changes. toJson and fromJson round-trip the whole map through TypedGson.
 */
package com.telvetia.ds.dialog.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.context.TypedGson;
import com.telvetia.ds.common.entity.status.DelayListeningStatus;
import com.telvetia.ds.common.tool.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 对话级上下文，以键值对保存
 */
public class DialogContext {
    private final Map<String, Object> values = new HashMap<>();

    public DialogContext() {
    }

    /**
     * Here the location is stored under soundLocation and no deviceType entry is made.
     */
    public DialogContext(String deviceId, String location) {
        values.put("deviceId", deviceId);
        values.put("soundLocation", location);
        values.put("deviceDomain", "Domain.INIT");
        values.put("deviceScenarioState", "State.INIT");
        values.put("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_UNKNOWN);
    }

    /**
     * Here the location is stored under awakenLocation and no soundLocation entry is made.
     */
    public DialogContext(String deviceId, String deviceType, String location) {
        values.put("deviceId", deviceId);
        values.put("deviceType", deviceType);
        values.put("deviceDomain", "Domain.INIT");
        values.put("deviceScenarioState", "State.INIT");
        values.put("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_UNKNOWN);
        values.put("awakenLocation", location);
    }

    /**
     * Copies the entries, but the values themselves are shared with the source context.
     */
    public DialogContext(DialogContext context) {
        this.values.putAll(context.values);
    }

    public DialogContext(ContextStore store) {
        store.refreshContextKeys();

        for (String key : store.getContextKeys()) {
            Object value = store.get(key);
            // Each value is read with the stored key first; replace then removes every "ctx-" in
            // the key, e.g. "ctx-deviceId" becomes "deviceId".
            key = key.replace("ctx-", "");
            values.put(key, value);
        }
    }

    public ContextStore toContext() {
        ContextStore store = new ContextStore();

        for (Map.Entry<String, Object> entry : values.entrySet()) {
            store.putContext(entry.getKey(), entry.getValue());
        }
        return store;
    }

    /**
     * replaceWith drops keys the other context lacks; mergeFrom keeps them, and the other
     * context's values win on a clash.
     */
    public void replaceWith(DialogContext dialogContext) {
        values.clear();
        values.putAll(dialogContext.values);
    }

    public void mergeFrom(DialogContext dialogContext) {
        values.putAll(dialogContext.values);
    }

    /**
     * The kept values must be read before clear, which would discard them.
     */
    public void resetWithLocation(String location) {
        String deviceId = get("deviceId", String.class);
        String deviceType = get("deviceType", String.class);
        String prevReqId = get("prevReqId", String.class);
        ArrayList contextSubTtsList = get("contextSubTtsList", ArrayList.class);

        // Everything not re-put below is lost, e.g. soundLocation and dialogFullDuplex; a kept key
        // that was absent comes back as an explicit entry holding whatever get returned.
        values.clear();
        values.put("deviceId", deviceId);
        values.put("deviceType", deviceType);
        values.put("deviceDomain", "Domain.INIT");
        values.put("deviceScenarioState", "State.INIT");
        values.put("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_UNKNOWN);

        values.put("awakenLocation", location);
        values.put("prevReqId", prevReqId);
        values.put("contextSubTtsList", contextSubTtsList);
        // The interaction count restarts at 0 on each new wakeup location.
        values.put("multiInteractionCount", 0);
    }

    /**
     * Same as resetWithLocation except that awakenLocation and multiInteractionCount are not
     * restored.
     */
    public void resetKeepingPrev() {
        String deviceId = this.get("deviceId", String.class);
        String deviceType = this.get("deviceType", String.class);
        String prevReqId = this.get("prevReqId", String.class);
        ArrayList contextSubTtsList = this.get("contextSubTtsList", ArrayList.class);

        values.clear();
        values.put("deviceId", deviceId);
        values.put("deviceType", deviceType);
        values.put("deviceDomain", "Domain.INIT");
        values.put("deviceScenarioState", "State.INIT");
        values.put("delayListeningStatus", DelayListeningStatus.DELAY_LISTENING_UNKNOWN);
        values.put("prevReqId", prevReqId);
        values.put("contextSubTtsList", contextSubTtsList);
    }

    public void updateFromWakeup() {
        String deviceId = this.get("deviceId", String.class);
        String deviceType = this.get("deviceType", String.class);
        String location = this.get("awakenLocation", String.class);
        String currentLocation = this.get("soundLocation", String.class);
        String prevLocation = this.get("prevSoundLocation", String.class);
        // Boolean.TRUE.equals treats a missing or null flag as false, and the false is then stored
        // explicitly.
        boolean isFullDuplex = Boolean.TRUE.equals(this.get("dialogFullDuplex", Boolean.class));

        values.clear();
        values.put("deviceId", deviceId);
        values.put("deviceType", deviceType);
        values.put("awakenLocation", location);
        values.put("soundLocation", currentLocation);
        values.put("prevSoundLocation", prevLocation);
        values.put("deviceDomain", "Domain.INIT");
        values.put("deviceScenarioState", "State.INIT");
        values.put("dialogFullDuplex", isFullDuplex);
        // A full-duplex dialog gets DELAY_LISTENING_NOT; every other dialog gets
        // DELAY_LISTENING_UNKNOWN.
        values.put("delayListeningStatus", (isFullDuplex ? DelayListeningStatus.DELAY_LISTENING_NOT : DelayListeningStatus.DELAY_LISTENING_UNKNOWN));
    }

    /**
     * Only checks deviceDomain: if it is present but deviceScenarioState is absent, the state
     * stays absent.
     */
    public void ensureInitDomain() {
        if (!values.containsKey("deviceDomain")) {
            values.put("deviceDomain", "Domain.INIT");
            values.put("deviceScenarioState", "State.INIT");
        }
    }

    public void keepIdentityOnly() {
        String deviceId = this.get("deviceId", String.class);
        String deviceType = this.get("deviceType", String.class);

        values.clear();
        values.put("deviceId", deviceId);
        values.put("deviceType", deviceType);
    }

    /**
     * put accepts any object, so the conversion in CollectionUtils.convert decides what a caller
     * gets for a mismatched type.
     */
    public <T> T get(String key, Class<T> clazz) {
        return CollectionUtils.convert(values.get(key), clazz);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public String toJson() {
        return TypedGson.toJson(values);
    }

    /**
     * A null or blank string leaves the map unchanged; any other input replaces the whole map.
     */
    public void fromJson(String json) {
        if (StringUtils.isBlank(json)) {
            return;
        }
        // Parsed into a raw HashMap, so the value types depend on what TypedGson produces.
        Map<String, Object> mapObject = TypedGson.fromJson(json, HashMap.class);
        values.clear();
        values.putAll(mapObject);
    }
}
