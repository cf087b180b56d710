/*
 * A Netty Timer that counts time in ticks of its own daemon thread, so time spent paused does not
 * count toward any timeout. newTimeout turns a delay into a tick deadline and adds the timeout to
 * a shared list. On each tick that is not paused, the counter advances and every due, uncancelled
 * timeout runs on the ticker thread. cancel and stop remove timeouts from the same list.
 */
package com.telvetia.ds.common.tool;

import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 可暂停的定时器：按 tick 计时，暂停期间的 tick 不计入超时时间
 */
public class PausableTimer implements Timer {
    private static final Logger LOGGER = LoggerFactory.getLogger(PausableTimer.class);

    private final long tickNanos;
    private final ScheduledExecutorService ticker;
    private final CopyOnWriteArrayList<PausableTimeout> timeouts = new CopyOnWriteArrayList<>();
    private volatile boolean paused;
    private volatile long ticks;

    public PausableTimer(long tick, TimeUnit unit, int ticksPerWheel) {
        this.tickNanos = unit.toNanos(tick);
        this.ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "pausable-timer");
            thread.setDaemon(true);
            return thread;
        });
        // The first tick comes one period after construction, then one per period.
        this.ticker.scheduleAtFixedRate(this::tick, tickNanos, tickNanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public Timeout newTimeout(TimerTask task, long delay, TimeUnit unit) {
        // Rounds the delay up to whole ticks. With 100 ms ticks, 250 ms gives (250+99)/100 = 3
        // ticks. A delay of 0 gives 0 ticks, so it fires on the next tick.
        long delayTicks = (unit.toNanos(delay) + tickNanos - 1) / tickNanos;
        // The deadline is an absolute tick count. Since paused periods add no ticks, a pause
        // pushes every pending deadline back by its own length in wall time.
        PausableTimeout timeout = new PausableTimeout(task, ticks + delayTicks);
        timeouts.add(timeout);
        return timeout;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    @Override
    public Set<Timeout> stop() {
        // Stops further ticks; whatever is still in the list is returned as unexpired, and the
        // list is emptied.
        ticker.shutdownNow();
        Set<Timeout> unexpired = new HashSet<>(timeouts);
        timeouts.clear();
        return unexpired;
    }

    private void tick() {
        if (paused) {
            return;
        }
        ticks++;
        for (PausableTimeout timeout : timeouts) {
            // Iteration runs over a snapshot, so removing during the loop is allowed. remove
            // succeeds for only one caller, so a timeout that cancel or stop removed at the same
            // moment does not run here.
            if (timeout.deadline <= ticks && timeouts.remove(timeout) && !timeout.cancelled) {
                timeout.expired = true;
                // Catching here stops an exception from ending the fixed-rate schedule, which
                // would halt all later ticks.
                try {
                    timeout.task.run(timeout);
                } catch (Exception e) {
                    LOGGER.warn("timer task ex", e);
                }
            }
        }
    }

    private final class PausableTimeout implements Timeout {
        private final TimerTask task;
        private final long deadline;
        private volatile boolean cancelled;
        private volatile boolean expired;

        private PausableTimeout(TimerTask task, long deadline) {
            this.task = task;
            this.deadline = deadline;
        }

        @Override
        public Timer timer() {
            return PausableTimer.this;
        }

        @Override
        public TimerTask task() {
            return task;
        }

        @Override
        public boolean isExpired() {
            return expired;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean cancel() {
            // A timeout can be cancelled once and only before it fires. Removing it means tick no
            // longer sees it.
            if (expired || cancelled) {
                return false;
            }
            cancelled = true;
            timeouts.remove(this);
            return true;
        }
    }
}
