/*
 * Runs a whole pipeline and returns its resulting context.
 */
package com.telvetia.ds.dialog.agent;

import com.telvetia.ds.common.entity.context.ContextStore;

public interface Flow {

    ContextStore process() throws Exception ;
}
