/*
 * Int phases for streaming: -1 for off, then 0 start, 1 in progress and 2 end, plus 3 for
 * heartbeat and a separate code 4.
 */
package com.telvetia.ds.common.entity.status;

import com.telvetia.ds.common.entity.IConstant;

public class StreamMode implements IConstant {
    public static final int NOT_STREAM_MODE = -1; //不启动流式
    public static final int STREAM_MODE_START = 0; //启动流式
    public static final int STREAM_MODE_IN = 1; //进行中
    public static final int STREAM_MODE_END = 2; //结束流式
    public static final int HEART = 3; //心跳
    public static final int STREAM_MODE_OR_NOT_INTERRUPT = 4;
}
