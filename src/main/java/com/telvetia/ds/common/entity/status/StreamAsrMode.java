/*
 * Int phases of streaming ASR: -1 for off, then 0 start, 1 in progress and 2 end.
 */
package com.telvetia.ds.common.entity.status;

import com.telvetia.ds.common.entity.IConstant;

public class StreamAsrMode implements IConstant {
    public static final int STREAM_ASR_NOT = -1; //不启动流式asr
    public static final int STREAM_ASR_START = 0; //启动流式asr
    public static final int STREAM_ASR_IN = 1; //进行中
    public static final int STREAM_ASR_END = 2; //结束流式asr
}
