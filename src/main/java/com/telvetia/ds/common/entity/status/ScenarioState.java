/*
 * Classifies scenarioState strings against two fixed lists. A pipe-separated value counts as
 * enclose-type multi-turn only when every part is listed. Strong multi-turn needs the whole string
 * to match a list entry exactly.
 */
package com.telvetia.ds.common.entity.status;

import com.telvetia.ds.common.entity.IConstant;

import java.util.ArrayList;
import java.util.List;

public class ScenarioState implements IConstant {

    public static final String SCENARIO_STATE_INIT = "State.INIT";

    /**
     * 包裹型多轮交互的 scenarioState 值
     * 若 scenarioState 的多个值全都在该列表中，则命中了包裹型多轮交互
     */
    public static final List<String> ENCLOSE_MULI_INTERACION_STATE_LIST = new ArrayList<String>() {
        {
            add("State.DC_SCHEDULE_TIME_INQUIRY");
            add("State.DC_SCHEDULE_EVENT_INQUIRY");
        }
    };

    // 维护强制进入多轮交互的 scenarioState 值
    public static final List<String> STRONG_MULI_INTERACION_STATE_LIST = new ArrayList<String>() {
        {
            add("State.CALL_CONTACT_NUMBER_OPTIONS");
            add("State.CALL_CONTACT_NAME_OPTIONS");
            add("State.VIDEO_OPTIONS");
        }
    };

    public static boolean isEncloseMultiInteraction(String scenarioState) {
        // Example: "State.DC_SCHEDULE_TIME_INQUIRY|State.DC_SCHEDULE_EVENT_INQUIRY" returns true,
        // but adding "|State.INIT" returns false; a null argument throws NullPointerException.
        String[] states = scenarioState.split("\\|");
        for (String state : states) {
            if (!ENCLOSE_MULI_INTERACION_STATE_LIST.contains(state)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isStrongMultiInteraction(String scenarioState) {
        // No splitting happens here, so a pipe-joined value never matches.
        return STRONG_MULI_INTERACION_STATE_LIST.contains(scenarioState);
    }
}
