/*
 * Subclasses override both hooks. ExternalScenarioCache passes its combined key to each of them.
 */
package com.telvetia.ds.cache;

import com.telvetia.ds.dialog.entity.ExternalScenario;

/**
 * 外部场景数据的持久化扩展点, 默认实现不做任何存储.
 */
public class ExternalScenarioStore {


    public void saveScenario(String key, ExternalScenario scenario) {
    }

    public ExternalScenario loadScenario(String key) {
        return null;
    }
}
