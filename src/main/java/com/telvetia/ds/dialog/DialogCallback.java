/*
 * Callback that receives a dialog response, then the cooperate flag and stream mode.
 */
package com.telvetia.ds.dialog;

import com.telvetia.ds.protocol.impl.response.entity.DsResponse;

public interface DialogCallback {

    void onResponse(DsResponse response, boolean isFromAsr);

    void onCooperateResult(boolean resultIsCooperate, int streamMode);
}
