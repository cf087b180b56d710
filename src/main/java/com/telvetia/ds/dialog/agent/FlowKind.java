/*
 * Identifies flow stages; each constant carries an integer type, from -1 for UNKNOWN through 11.
 */
package com.telvetia.ds.dialog.agent;

public enum FlowKind {
    UNKNOWN(-1),
    PRE(0),
    CORE(1),
    OUTPUT(2),
    DOMAIN_MATCH(3),
    INTENT_MATCH(4),
    SCENARIO_MATCH(5),
    AGENT_DISPATCH(6),
    COOPERATE(7),
    DISPATCH(8),
    CROSS_DOMAIN(9),
    NLU_EX(10),
    IN_DOMAIN_CROSS(11);
    public int type;

    FlowKind(int type) {
        this.type = type;
    }
}
