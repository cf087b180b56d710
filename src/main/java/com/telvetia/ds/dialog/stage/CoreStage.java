/*
 * Starts each request: it decides whether to run NLU extraction or go straight to dispatch, runs
 * the chosen flow chain asynchronously, and merges the result back into this context. While
 * deciding, it may mark the request as the device's current valid request in DialogRequestCache.
 * Stopped requests are skipped.
 */
package com.telvetia.ds.dialog.stage;

import com.telvetia.ds.cache.DialogRequestCache;
import com.telvetia.ds.cache.DsBGRequestManager;
import com.telvetia.ds.common.entity.context.ContextStore;
import com.telvetia.ds.common.entity.status.StreamAsrMode;
import com.telvetia.ds.common.tool.GsonUtils;
import com.telvetia.ds.dialog.agent.AbstractFlowHandler;
import com.telvetia.ds.dialog.agent.FlowChain;
import com.telvetia.ds.dialog.agent.FlowKind;
import com.telvetia.ds.dialog.agent.HandlerKind;
import com.telvetia.ds.dialog.entity.ReqMetaInfoRecord;
import com.telvetia.ds.dialog.entity.ReqRecord;

import java.util.concurrent.Future;

/**
 * 会话启动管理器节点，根据请求状态选择进入NLU_EX或DISPATCH流程。
 */
@HandlerKind(kind = FlowKind.CORE)
public class CoreStage extends AbstractFlowHandler {

    @Override
    public boolean shouldSkip(ContextStore contextStore) {
        if (isRequestStopped(contextStore)) {
            logger.info("skip by request-stopped");
            return true;
        }
        return false;
    }

    /**
     * The checks run in order and the first one that applies decides. A blank query skips NLU but
     * updates the valid request id only when isExitDialogSession is TRUE. A stream-ASR start
     * updates the id and still runs NLU.
     */
    private boolean shouldRunNlu(ContextStore contextStore) {
        if (isUsingViewCommandPath(contextStore)) {
            if (Boolean.TRUE.equals(contextStore.getAs("needDelayJudgeUseViewCommandPath", Boolean.class))) {
                logger.info("need delay judge UseViewCommandPath");
                return true;
            }
            updateValidReqId(contextStore);
            logger.info("skip NluEx by UseViewCommandPath");
            return false;
        }
        if (isValidNatureWakeup(contextStore)) {
            logger.info("skip NluEx by VALID_NATURE_WAKEUP");
            updateValidReqId(contextStore);
            return false;
        }
        if (isUserAwakenWithoutQuery(contextStore)) {
            logger.info("skip NluEx user awaken and query is empty");
            updateValidReqId(contextStore);
            return false;
        }
        if (isDialogTimeout(contextStore)) {
            logger.info("skip NluEx by dialogTimeout");
            updateValidReqId(contextStore);
            return false;
        }
        if (isQueryBlank(contextStore)) {
            logger.info("skip NluEx query is empty");
            if (Boolean.TRUE.equals(contextStore.getAs("isExitDialogSession", Boolean.class))) {
                logger.info("need to exit dialog session.");
                updateValidReqId(contextStore);
            }
            return false;
        }
        if(Boolean.TRUE.equals(contextStore.getAs("useStreamAsr",Boolean.class)) &&
           StreamAsrMode.STREAM_ASR_START == contextStore.getAs("streamAsrMode",Integer.class)){
            logger.info("USE_STREAM_ASR start. updateTrackDeviceValidReqId");
            updateValidReqId(contextStore);
        }
        return true;
    }
    
    //Flow对外暴露的执行接口
    @Override
    public void execute(ContextStore contextStore) throws Exception {
        FlowChain runFlowChain = null;
        //进入NLU_EX流程，或跳过NLU_EX直接进入DISPATCH流程
        if (shouldRunNlu(contextStore)) {
            logger.info("direct to NLU_EX");
            runFlowChain = FlowChain.create(contextStore, FlowKind.NLU_EX);
        } else {
            logger.info("skip NluEx, direct to DISPATCH");
            // This flag records that NLU was skipped for this turn.
            contextStore.put("useDirectToDispatch", true);
            runFlowChain = FlowChain.create(contextStore, FlowKind.DISPATCH);
        }
        //接着运行剩余节点，将Flow中的attributes 提取给 Node 通过上下文复制共享
        Future<ContextStore> future = new AsyncContextTask(runFlowChain).submit();
        contextStore.shareAttributes(future.get());
        contextStore.refreshContextKeys();
    }

    /**
     * Makes this request the current one for the device and sound location unless it is older than
     * the recorded request. Any previous, different request that is doing LLM drawing is moved to
     * DsBGRequestManager, and skipCrossDomainByLLMDrawing is set, which
     * CrossDomainStage.shouldSkip reads.
     */
    protected void updateValidReqId(ContextStore contextStore) {
        final String deviceId = contextStore.getContextAs("deviceId", String.class);
        final String soundLocation = contextStore.getContextAs("soundLocation", String.class);
        final String reqId = contextStore.getAs("reqId", String.class);
        ReqMetaInfoRecord curReqInfoRecord = DialogRequestCache.getInstance().getDeviceCurReqMetaInfo(deviceId, soundLocation);
        if (curReqInfoRecord != null && !reqId.equals(curReqInfoRecord.reqId)) {
            logger.info("curReqInfoRecord {}", GsonUtils.toJson(curReqInfoRecord));
            if (curReqInfoRecord.isLLMDrawing) { //当前查询为大模型画图
                logger.info("update reqId {} to background.", curReqInfoRecord.reqId);
                DsBGRequestManager.getInstance().storeRequest(deviceId, soundLocation, curReqInfoRecord);
                logger.info("cur reqId {} is LLM-drawing. need skip crossDomain when crossDomain occur !!!", curReqInfoRecord.reqId);
                contextStore.put("skipCrossDomainByLLMDrawing", true); //如果是大模型画图，将会跳过跨域。加上这个值.
            }
        }
        
        //如果当前可执行查询id, 与之前的可执行id不一致，需要进行id刷新。
        //判断当前查询为最新查询
        if (curReqInfoRecord != null) {
            ReqRecord validReqRecord = DialogRequestCache.getInstance().getReqRecord(deviceId, soundLocation, curReqInfoRecord.reqId);
            ReqRecord reqRecord = DialogRequestCache.getInstance().getReqRecord(deviceId, soundLocation, reqId);
            // A negative compareTo means this request orders before the valid one, so the record
            // stays unchanged.
            if (reqRecord.compareTo(validReqRecord) < 0) {
                logger.info("invalid reqId (too old). validReqId {}", validReqRecord.reqId);
                return;
            }
        }
        // This is also reached when no record exists yet, so the first request for a device and
        // location becomes current.
        DialogRequestCache.getInstance().putDeviceCurReqMetaInfo(deviceId, soundLocation, reqId);
        logger.info("has valid nlu result. change to validReqId {}", reqId);
    }
}
