/*
 * Netty Timer that adds calls to start, pause and reset ticking.
 */
package com.telvetia.ds.common.tool;

import io.netty.util.Timer;

public interface TickerTimer extends Timer {

    void startTicking();
    void pauseTicking();
    void resetTicking();
}
