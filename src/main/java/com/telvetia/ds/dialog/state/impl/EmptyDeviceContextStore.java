/*
 * No-op IDeviceContextStore. Fetching always returns null, so DefaultDialogContextManager relies
 * only on its in-memory cache, and storing discards the state.
 */
package com.telvetia.ds.dialog.state.impl;

import com.telvetia.ds.dialog.entity.DeviceContext;
import com.telvetia.ds.dialog.state.IDeviceContextStore;

public class EmptyDeviceContextStore implements IDeviceContextStore {

    @Override
    public DeviceContext fetchSessionContextFromStore(String deviceId) {
        return null;
    }

    @Override
    public void storeSessionContextDeviceState(String deviceId, String soundLocation,
                                        DeviceContext deviceContext) {

    }
}
