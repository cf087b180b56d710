/*
 * String keys for the request extra-info map and the dialog context map. ExtraParams reads the
 * device type, location and wakeup keys through these constants, and DeviceContext.putScenario
 * uses AWAKEN_LOCATION. DialogContext writes several of the same keys, such as deviceType,
 * soundLocation and awakenLocation, as literal strings. Changing a value here would therefore not
 * change those literals. The key names are shared with clients and with stored contexts, so a
 * changed value stops matching data already sent or saved.
 */
package com.telvetia.ds.dialog.entity;

import com.telvetia.ds.common.entity.IConstant;

/**
 * Holds only static final String fields; code uses the values as map keys and never the field
 * names.
 */
public class ExtraParamKey implements IConstant {
    /**
     * 设备类型
     */
    public static final String DEVICE_TYPE = "deviceType";

    /**
     * 语音来源
     */
    public static final String SOUND_LOCATION = "soundLocation";

    /**
     * 用户唤醒
     */
    public static final String USER_AWKAKEN = "userAwaken";

    /**
     * 唤醒的位置
     */
    public static final String AWAKEN_LOCATION = "awakenLocation";

    /**
     * 唤醒的类型
     */
    public static final String AWKAKEN_TYPE = "awakenType";

    /**
     * 唤醒词
     */
    public static final String AWKAKEN_WORD = "awakenWord";

    /**
     * 唤醒词位置
     */
    public static final String AWKAKEN_WORD_POS = "awakenWordPos";

    /**
     * 退出对话
     */
    public static final String EXIT_DIALOG = "exitDialog";

    /**
     * 连续对话超时退出
     */
    public static final String CONTINUE_LISTEN_TIMEOUT_EXIT = "continueListenTimeoutExit";

    /**
     * 对话是否超时
     */
    public static final String DIALOG_TIMEOUT = "dialogTimeout";

    /**
     * 协议版本
     */
    public static final String PROTOCOL_VER = "protocolVer";

    /**
     * 直接走LLM
     */
    public static final String NEED_LLM_DIRECT = "needLLMDirect";

    /**
     * 外部状态KEY
     */
    public static final String EXTERNAL_STATE = "externalState";
    /**
     * 外部信号KEY
     */
    public static final String EXTERNAL_SIGNAL = "externalSignal";

    /**
     * 蓝牙状态
     */
    public static final String BLUETOOTH_STATE = "bluetoothState";

    /**
     * 附加NLU信息
     */
    public static final String EXTRA_NLU_INFO = "extraNluInfo";

    /**
     * 是否为非唤醒时间
     */
    public static final String IS_NO_WAKEUP_TIME = "isNoWakeupTime";

    /**
     * 退出对话的会话ID
     */
    public static final String EXIT_DIALOG_SESSION_ID = "exitDialogSessionId";

    /**
     * 客户端版本
     */
    public static final String CLIENT_VERSION = "clientVersion";

    /**
     * 当前GPS信息
     */
    public static final String EXTRA_CURRENT_GPS = "extraCurrentGps";

    /**
     * 视感指令信息
     */
    public static final String VIEW_COMMAND_INFO = "viewCommandInfo";

    public static final String EXTRA_PER_VIDEO = "perVideo";

    /**
     * 当前语音识别语种
     */
    public static final String EXTRA_SPEECH_RECOGNITION_LANGUAGE = "speechRecognitionLanguage";

    /**
     * 是否默认自然唤醒
     */
    public static final String EXTRA_IS_DEFAULT_NATURE_WAKEUP = "isDefaultNatureWakeup";

    /**
     * ASR阶段是否有合法自然唤醒唤醒词
     */
    public static final String EXTRA_VALID_NATURE_WAKEUP_IN_ASR_PHASE = "validNatureWakeupInAsrPhase";

    /**
     * 是否走流式ASR
     */
    public static final String EXTRA_USE_STREAM_ASR = "useStreamAsr";

    /**
     * 是否流式ASR结束
     */
    public static final String EXTRA_IS_STREAM_ASR_FINAL = "isStreamAsrFinal";

    /**
     * 当前流式ASR结果
     */
    public static final String EXTRA_CUR_STREAM_ASR_RESULTS = "curStreamAsrResults";

    /**
     * 全部流式ASR结果
     */
    public static final String EXTRA_ALL_STREAM_ASR_RESULTS = "allStreamAsrResults";

    /**
     * 流式ASR状态
     */
    public static final String EXTRA_STREAM_ASR_STATUS = "streamAsrStatus";
}
