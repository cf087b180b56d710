/*
 * Holds one device's dialog state: its id, the last wakeup location and a map from scenario id to
 * DialogContext. putScenario writes the current location into each context as it is stored.
 * setLocation resets every stored context to that new location, so stored scenarios follow the
 * latest wakeup.
 */
package com.telvetia.ds.dialog.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceContext {

    private String deviceId;
    private String location;  //last wakeup location

    private Map<String, DialogContext> scenarios;

    /**
     * Leaves deviceId and location null; only the map is created.
     */
    public DeviceContext() {
        this.scenarios = new HashMap<>();
    }

    public DeviceContext(String deviceId) {
        this.deviceId = deviceId;
        this.location = "loc_unknown";

        this.scenarios = new HashMap<>();
    }

    public void copyFrom(DeviceContext context) {
        this.deviceId = context.deviceId;
        this.location = context.location;

        // Clearing first means scenarios missing from the source do not survive; the DialogContext
        // objects themselves are shared with the source, not copied.
        this.scenarios.clear();
        if (context.scenarios != null) {
            this.scenarios.putAll(context.scenarios);
        }
    }

    public void setLocation(String location) {
        this.location = location;
        for (Map.Entry<String, DialogContext> entry : scenarios.entrySet()) {
            // 按新的唤醒位置重置每个场景
            entry.getValue().resetWithLocation(location);
        }
    }

    /**
     * Mutates the given context, which must be non-null, before storing it; an existing entry with
     * the same id is replaced.
     */
    public void putScenario(String id, DialogContext context) {
        context.put(ExtraParamKey.AWAKEN_LOCATION, location);
        scenarios.put(id, context);
    }

    public DialogContext getScenario(String id) {
        return scenarios.get(id);
    }

    public void removeScenario(String id) {
        scenarios.remove(id);
    }

    /**
     * Returns a new list, so callers can change it without touching the map.
     */
    public List<String> getScenarioIds() {
        List<String> result = new ArrayList<>();
        result.addAll(scenarios.keySet());
        return result;
    }
}
