/*
 * Single-operation service that takes an NluRequest and reports its outcome through the given
 * INluExCallback.
 */
package com.telvetia.ds.nlu;

import com.telvetia.ai.voice.nlu.base.entity.request.NluRequest;

public interface INluExService {
    void getNluExImpl(NluRequest request, INluExCallback callback);
}
