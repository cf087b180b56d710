package com.telvetia.ds.sdk.proxy;

/**
 * Writer side of an audio stream. Write the finish marker after the last chunk.
 */
public interface IAudioInputStream {

    /**
     * 输入音频数据
     *
     * @param audioData 音频数据
     * @return 是否成功输入
     */
    public boolean writeAudioData(byte[] audioData);

    /**
     * 写入声音流结束的标识，让语音识别服务停止对这部分音频的识别.
     *
     * @return 是否成功写入
     */
    public boolean writeFinish();
}
