/*
 * Runs a FlowChain's process() on the shared ThreadPools executor and returns its ContextStore
 * through a Future. It also carries the submitting thread's reqId log key over to the worker
 * thread.
 */
package com.telvetia.ds.dialog.stage;

import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.tool.ThreadPools;
import com.telvetia.ds.dialog.agent.FlowChain;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.MDC;

public class AsyncContextTask implements Callable<ContextStore> {

    private final ThreadPools executor = ThreadPools.getInstance();
    private final FlowChain dialog;
    private final String reqId;

    public AsyncContextTask(FlowChain dialog) {
        this.dialog = dialog;
        // Read on the calling thread, because MDC values are held per thread and the worker thread
        // starts without them.
        this.reqId = MDC.get("reqId");
    }

    public Future<ContextStore> submit() {
        return this.executor.submit(this);
    }

    public ContextStore runTask() throws Exception {
        try {
            MDC.put("reqId", reqId);
            return dialog.process();
        } finally {
            // Removed in finally, so a pooled thread never carries this request's id into the next
            // task it runs.
            MDC.remove("reqId");
        }
    }

    @Override
    public ContextStore call() throws Exception {
        return runTask();
    }
}
