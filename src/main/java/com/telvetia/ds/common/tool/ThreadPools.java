/*
 * A process-wide ExecutorService that forwards execute and each lifecycle call to one cached
 * thread pool, which creates threads as tasks arrive and reuses idle ones. Because it extends
 * AbstractExecutorService, submit and invokeAll wrap tasks and then go through execute, so they
 * run on the same pool.
 */
package com.telvetia.ds.common.tool;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ThreadPools extends AbstractExecutorService {
    private static final ThreadPools INSTANCE = new ThreadPools();
    private final ExecutorService executor;

    public static ThreadPools getInstance(){
        return INSTANCE;
    }

    private ThreadPools(){
        executor = Executors.newCachedThreadPool();
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return executor.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executor.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
