/*
 * An environment data operation whose dMap starts empty, so entries can be added without a null
 * check.
 */
package com.telvetia.ds.protocol.impl.request.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VcarData extends OpEnvData {

    public Map<String, String> dMap;

    public String op;

    public Long tp;

    public List<String> dmIds;

    public boolean cache;

    public VcarData() {
        this.dMap = new HashMap<>();
    }
}
