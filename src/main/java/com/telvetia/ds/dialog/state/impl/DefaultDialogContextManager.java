/*
 * Keeps per-device dialog state in memory: one DeviceContext per device id, each holding a
 * DialogContext per sound location, backed by an IDeviceContextStore. Every public call starts
 * with getOrCreateDeviceContext, which reads the Guava cache and, when asked, passes stored device
 * state to copyFrom on the cached instance. The obtain, wakeup and cooperate methods find or
 * create the location's context, adjust it, run a ContextSyncHelper hook and return toContext().
 * saveLocationContext writes back to both cache and store.
 */
package com.telvetia.ds.dialog.state.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.dialog.entity.DeviceContext;
import com.telvetia.ds.dialog.entity.DialogContext;
import com.telvetia.ds.dialog.state.ContextSyncer;
import com.telvetia.ds.dialog.state.DialogContextManager;
import com.telvetia.ds.dialog.state.IDeviceContextStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDialogContextManager implements DialogContextManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Idle minutes before a device's cached context is evicted; reads and writes both restart the
     * count.
     */
    private static final long EXPIRE_MINUTES = 10;

    /**
     * Keyed by device id; the loader builds an empty DeviceContext for an unknown id, so a lookup
     * creates the entry instead of returning null.
     */
    protected LoadingCache<String, DeviceContext> deviceContextCache;
    protected IDeviceContextStore deviceContextStore;

    public DefaultDialogContextManager(IDeviceContextStore deviceContextStore) {
        this.deviceContextStore = deviceContextStore;
        this.deviceContextCache = CacheBuilder.newBuilder()
                .expireAfterAccess(EXPIRE_MINUTES, TimeUnit.MINUTES).build(
                        new CacheLoader<String, DeviceContext>() {
                            public DeviceContext loadDeviceContext(String key) throws Exception {
                                return new DeviceContext(key);
                            }

                            @Override
                            public DeviceContext load(String s) throws Exception {
                                return loadDeviceContext(s);
                            }
                        });
    }

    /**
     * Returns null instead of throwing when the cache lookup fails, for example when the loader
     * throws; the error is only logged.
     */
    private DeviceContext getDeviceSessionContext(String deviceId) {
        DeviceContext deviceContext = null;
        try {
            deviceContext = deviceContextCache.get(deviceId);
        } catch (Exception ex) {
            logger.error("getDeviceSessionContext ex", ex);
        }
        return deviceContext;
    }

    /**
     * The cached instance stays the same object: stored state is applied to it with copyFrom, and
     * a null from the store leaves memory as is.
     */
    private DeviceContext getOrCreateDeviceContext(String deviceId, boolean fetchFromStore) {
        DeviceContext deviceContext = getDeviceSessionContext(deviceId);
        if (deviceContext == null) {
            deviceContext = new DeviceContext(deviceId);
            // createDeviceContext
            deviceContextCache.put(deviceId, deviceContext);
        }

        if (fetchFromStore) {
            // 从存储中读取设备上下文并合并到内存
            DeviceContext deviceContextFromStore = deviceContextStore.fetchSessionContextFromStore(
                    deviceId);
            if (deviceContextFromStore != null) {
                deviceContext.copyFrom(deviceContextFromStore);
            }
        }
        return deviceContext;
    }

    @Override
    public ContextStore obtainLocationContext(String deviceId, String location, String soundLocation,
            String contextKeeping, boolean useKeeping) {
        // useKeeping decides whether stored device state is pulled in first; contextKeeping goes
        // only to the onLocationAwake hook, which ContextSyncHelper leaves empty.
        DeviceContext deviceContext = getOrCreateDeviceContext(deviceId, useKeeping);
        DialogContext dialogContext = deviceContext.getScenario(soundLocation);

        // First visit for this sound location: the context is created and registered so later
        // calls on the same device reuse it.
        if (dialogContext == null) {
            dialogContext = new DialogContext(deviceId, soundLocation);
            deviceContext.putScenario(soundLocation, dialogContext);
        }

        // 必须更新声源信息
        deviceContext.setLocation(location);
        ContextSyncer contextSyncHelper = ContextSyncHelper.getInstance();
        contextSyncHelper.onLocationAwake(dialogContext, contextKeeping);

        return dialogContext.toContext();
    }

    @Override
    public ContextStore onWakeupContext(String deviceId, String soundLocation, String contextKeeping) {

        DeviceContext deviceContext = getOrCreateDeviceContext(deviceId, true);
        DialogContext dialogContext = deviceContext.getScenario(soundLocation);

        if (dialogContext == null) {
            dialogContext = new DialogContext(deviceId, soundLocation);
            deviceContext.putScenario(soundLocation, dialogContext);
        }

        // The context is reset through resetKeepingPrev before the onLocationSleep hook runs;
        // ContextSyncHelper leaves that hook empty.
        dialogContext.resetKeepingPrev();

        ContextSyncer contextSyncHelper = ContextSyncHelper.getInstance();
        contextSyncHelper.onLocationSleep(dialogContext, contextKeeping);

        return dialogContext.toContext();
    }

    @Override
    public ContextStore onCooperateContext(String deviceId, String soundLocation,
            String contextKeeping) {
        DeviceContext deviceContext = getOrCreateDeviceContext(deviceId, true);
        DialogContext dialogContext = deviceContext.getScenario(soundLocation);

        if (dialogContext == null) {
            dialogContext = new DialogContext(deviceId, soundLocation);
            deviceContext.putScenario(soundLocation, dialogContext);
        }

        // With null or blank contextKeeping the sync step returns at once, so ensureInitDomain is
        // the only change made to the context.
        dialogContext.ensureInitDomain();
        ContextSyncer contextSyncHelper = ContextSyncHelper.getInstance();
        contextSyncHelper.syncLocationFromCooperate(dialogContext, contextKeeping);

        return dialogContext.toContext();
    }

    @Override
    public ContextStore mergeContext(String deviceId, String soundLocation,
            ContextStore redirectContext) {
        // Passing null makes onCooperateContext only prepare the location context. The redirect
        // attributes are then copied over it, replacing any same-named keys, and
        // refreshContextKeys runs on the merged result.
        ContextStore dialogContext = onCooperateContext(deviceId, soundLocation, null);
        dialogContext.getAttributes().putAll(redirectContext.getAttributes());
        dialogContext.refreshContextKeys();
        return dialogContext;
    }


    @Override
    public ContextStore createDialogContext(String contextKeeping) {
        // Standalone ContextStore that is tied to no device or cache entry; a null contextKeeping
        // is logged and the store is returned without loading anything.
        ContextStore dialogContext = new ContextStore();
        ContextSyncer contextSyncHelper = ContextSyncHelper.getInstance();
        contextSyncHelper.syncContextFromCooperate(dialogContext, contextKeeping);
        return dialogContext;
    }


    @Override
    public void saveLocationContext(String deviceId, String soundLocation,
            ContextStore dialogContext) {
        // The ContextStore is wrapped in a new DialogContext that replaces this location's entry;
        // the whole DeviceContext, not just this location, is then passed to the store.
        DialogContext context = new DialogContext(dialogContext);
        DeviceContext deviceContext = getOrCreateDeviceContext(deviceId, false);
        deviceContext.putScenario(soundLocation, context);
        this.deviceContextStore.storeSessionContextDeviceState(deviceId, soundLocation,
                deviceContext);
    }

    @Override
    public void clearLocation(String deviceId, String location) {
        // Removes the location from memory only; the backing store is not updated here.
        DeviceContext deviceContext = getOrCreateDeviceContext(deviceId, false);
        deviceContext.removeScenario(location);
    }

    @Override
    public boolean hasContext(String deviceId) {
        // Uses the cache map directly so the loader is not triggered; a device that was never
        // loaded or has been evicted reports false.
        return deviceContextCache.asMap().containsKey(deviceId);
    }

    /**
     * 唤醒其它声源上下文
     */
    @Override
    public void refreshOtherContexts(String deviceId, String location) {
        // Every location except the waking one gets resetWithLocation with the waking location
        // passed in.
        DeviceContext deviceContext = getOrCreateDeviceContext(deviceId, false);

        List<String> ids = deviceContext.getScenarioIds();
        List<String> refreshedLocations = new ArrayList<>();
        for (String otherLocation : ids) {
            if (otherLocation.equals(location)) {
                continue;
            }
            refreshedLocations.add(otherLocation);
            // 同步操作
            deviceContext.getScenario(otherLocation).resetWithLocation(location);
        }
        logger.info("refreshOtherContext locations {} whenNatureWakeup", refreshedLocations);
    }

    /**
     * 唤醒其它声源上下文
     */
    @Override
    public void markOtherContextsAwake(String deviceId, String location) {
        // Same walk as refreshOtherContexts, but each other location gets resetKeepingPrev
        // instead, and nothing is logged.
        DeviceContext deviceContext = getOrCreateDeviceContext(deviceId, false);
        List<String> ids = deviceContext.getScenarioIds();

        for (String otherLocation : ids) {
            if (otherLocation.equals(location)) {
                continue;
            }

            // 同步操作而已
            DialogContext dialogContext = deviceContext.getScenario(otherLocation);
            dialogContext.resetKeepingPrev();
        }
    }
}
