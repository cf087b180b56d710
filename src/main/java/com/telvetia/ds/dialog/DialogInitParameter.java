/*
 * Holds the flags and shared services that a dialog service is started with, as a plain mutable
 * holder built through setters. Each setter stores its argument as given, with no checks, so a
 * null is accepted and the matching getter later returns it unchanged. Fields that are never set
 * keep Java defaults: false for the booleans and null for the references. The fields are
 * protected, so subclasses can read and overwrite them without the accessors. It implements the
 * empty IDsInitParameter interface so it can be passed wherever that type is expected.
 */
package com.telvetia.ds.dialog;

import com.telvetia.ai.voice.platform.agent.api.IActionAgentSupplier;
import com.telvetia.ds.cache.DsBGRequestStore;
import com.telvetia.ds.cache.ExternalScenarioStore;
import com.telvetia.ds.cache.DsRequestStore;
import com.telvetia.ds.dialog.state.IDeviceContextStore;
import com.telvetia.ds.nlu.INluExService;

/**
 * 初始化参数
 */
public class DialogInitParameter implements IDsInitParameter {
    /**
     * 是否在线
     */
    protected boolean isOnline;

    /**
     * 环境信息
     */
    protected String env;

    /**
     * 车端设备状态存储
     */
    protected IDeviceContextStore deviceStateStore;


    /**
     * 车端ActionAgentSupplier
     */
    protected IActionAgentSupplier actionAgentSupplier;

    /**
     * 对话请求存储
     */
    protected DsRequestStore dsRequestStore;

    /**
     * 车端外部场景请求数据缓存
     */
    protected ExternalScenarioStore dsExternalScenarioStore;

    /**
     * Store for DsBGRequestStore requests; like the other stores, it stays null unless
     * setDsBGRequestStore is called.
     */
    protected DsBGRequestStore dsBGRequestStore;
    /**
     * 是否支持大模型
     */
    protected boolean supportLLM;

    /**
     * Returns false until setOnline(true) is called, since boolean fields start as false.
     */
    public boolean isOnline() {
        return isOnline;
    }

    /**
     * Named setOnline rather than setIsOnline so that, together with isOnline(), JavaBeans tooling
     * sees a boolean property called "online".
     */
    public void setOnline(boolean online) {
        isOnline = online;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public IDeviceContextStore getDeviceStateStore() {
        return deviceStateStore;
    }

    public void setDeviceStateStore(IDeviceContextStore deviceStateStore) {
        this.deviceStateStore = deviceStateStore;
    }

    /**
     * Returns the last value passed to setNluExService, or null if it was never set; the field is
     * declared below these accessors, which Java allows.
     */
    public INluExService getNluExService() {
        return nluExService;
    }

    public void setNluExService(INluExService nluExService) {
        this.nluExService = nluExService;
    }

    /**
     * NLU服务
     */
    protected INluExService nluExService;

    public IActionAgentSupplier getActionAgentSupplier() {
        return actionAgentSupplier;
    }

    public void setActionAgentSupplier(IActionAgentSupplier actionAgentSupplier) {
        this.actionAgentSupplier = actionAgentSupplier;
    }

    public DsRequestStore getDsRequestStore() {
        return dsRequestStore;
    }

    public void setDsRequestStore(DsRequestStore dsRequestStore) {
        this.dsRequestStore = dsRequestStore;
    }

    public ExternalScenarioStore getDsExternalScenarioStore() {
        return dsExternalScenarioStore;
    }

    public void setDsExternalScenarioStore(ExternalScenarioStore dsExternalScenarioStore) {
        this.dsExternalScenarioStore = dsExternalScenarioStore;
    }

    public DsBGRequestStore getDsBGRequestStore() {
        return dsBGRequestStore;
    }

    public void setDsBGRequestStore(DsBGRequestStore dsBGRequestStore) {
        this.dsBGRequestStore = dsBGRequestStore;
    }
}
