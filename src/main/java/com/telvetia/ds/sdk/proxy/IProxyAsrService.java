package com.telvetia.ds.sdk.proxy;

import com.telvetia.ds.common.entity.asr.AsrEngineType;
import com.telvetia.ds.sdk.proxy.impl.AudioInputStream;

import java.util.Map;

/**
 * One ASR engine behind the proxy. stopRecognize needs the same key that startRecognize was given.
 * startRecognize takes the concrete AudioInputStream, so audio reaches it only through that
 * stream's queue.
 */
public interface IProxyAsrService {

    /**
     * 上传一些Asr识别过程中需要使用的数据
     *
     * @param dataName  数据名称
     * @param extraInfo ASR识别过程中的扩展内容，可查看ProxyAsrExtraInfoKey常量文件设置具体值
     */
    void uploadData(String dataName, Object extraInfo);

    /**
     * 开始ASR识别
     *
     * @param key          请求ID
     * @param inputStream  音频流输入
     * @param extraInfo    扩展信息，可看ProxyAsrExtraInfoKey常量设置
     * @param asrRecognizeCallback 识别结果回调
     */
    void startRecognize(String key, AudioInputStream inputStream, Map<String, Object> extraInfo, IAsrRecognizeCallback asrRecognizeCallback);


    /**
     * 停止ASR识别
     *
     * @param key 请求ID
     */
    void stopRecognize(String key);


    /**
     * 获取本次实例的ASR类型
     *
     * @return ASR类型
     */
    AsrEngineType getAsrType();
}
