package com.telvetia.ds.sdk.proxy;

import com.telvetia.ds.protocol.entity.AsrRequestHead;
import com.telvetia.ds.protocol.entity.TextRequest;
import com.telvetia.ds.protocol.impl.request.entity.UnloadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.UploadEnvData;
import com.telvetia.ds.protocol.impl.request.entity.VcarData;

import java.util.List;

/**
 * Front end for text NLU, audio requests, input-method ASR, environment data and vehicle-control
 * snapshots. init and destroy bracket the proxy's lifetime. Input-method audio runs as three
 * calls: startAsrInputMethodAudioRequest, then sendAsrInputMethodAudioRequest, then
 * stopAsrInputMethodAudioRequest, each with the same AsrRequestHead.
 */
public interface IDsProxy {

    /**
     * 初始化DS代理
     */
    void init();


    /**
     * 销毁DS代理
     */
    void destroy();

    /**
     * 发送NLU请求
     *
     * @return 是否成功
     */
    public boolean sendNluRequest(TextRequest textRequest);

    /**
     * 开始ASR音频输入流
     *
     * @param asrRequestHead 音频多轮请求的输入参数
     */
    boolean startAudioRequest(AsrRequestHead asrRequestHead);

    /**
     * 开始语音输入法的ASR音频输入流
     *
     * @param asrRequestHead 音频多轮请求的输入参数
     */
    boolean startAsrInputMethodAudioRequest(AsrRequestHead asrRequestHead, IAsrRequestOpCallback iAsrRequestOpCallback);

    /**
     * 喂入音频数据
     *
     * @param asrRequestHead 音频多轮请求的输入参数
     * @param audioDataList  音频数据
     */
    boolean sendAsrInputMethodAudioRequest(AsrRequestHead asrRequestHead, List<byte[]> audioDataList);

    /**
     * 停止语音输入
     *
     * @param asrRequestHead 音频多轮请求的输入参数
     */
    void stopAsrInputMethodAudioRequest(AsrRequestHead asrRequestHead);

    /**
     * 停止音频流请求，注意不是停止ASR识别
     *
     * @param reqId 音频多轮请求的输入参数
     */
    void stopAudioRequest(String reqId);

    /**
     * 停止DS代理
     */
    void stopDsProxy();

    /**
     * 更新环境数据
     *
     * @param uploadEnvData   环境数据
     * @param envDataCallback 上传环境数据回调
     */
    void uploadEnvData(UploadEnvData uploadEnvData, IEnvDataOpCallback envDataCallback);

    /**
     * 卸载环境数据
     *
     * @param request         请求参数
     * @param envDataCallback 卸载环境数据回调
     */
    void unloadEnvData(UnloadEnvData request, IEnvDataOpCallback envDataCallback);

    /**
     * 请求车控数据快照
     *
     * @param request           请求参数
     * @param vcarDataCallback  请求车控数据快照回调
     */
    void vcarDataRequest(VcarData request, IVcarDataCallback vcarDataCallback);

    /**
     * 本地缓存车控信息
     *
     * @param vcarData 车控数据快照
     */
    void vcarDataLocalCache(VcarData vcarData);

    /**
     * Registers the source the proxy pulls the latest snapshot from. vcarDataLocalCache instead
     * stores a snapshot the caller pushes.
     */
    void setVcarDataRequestCallback(IVcarDataRequestCallback iVcarDataRequestCallback);

}
