/*
 * Stand-in for the Telvetia agent platform library, which no registry serves:
 * one change that function guidance makes to the NLU results.
 */
package com.telvetia.ai.voice.platform.agent.api.bean;

public class FunctionGuidanceNluBean {
    /** 1 remove oldNlu, 2 replace oldNlu by newNlu, 3 replace by position */
    private final int mode;
    private final String oldNlu;
    private final String newNlu;

    public FunctionGuidanceNluBean(int mode, String oldNlu, String newNlu) {
        this.mode = mode;
        this.oldNlu = oldNlu;
        this.newNlu = newNlu;
    }

    public int getMode() {
        return mode;
    }

    public String getOldNlu() {
        return oldNlu;
    }

    public String getNewNlu() {
        return newNlu;
    }
}
