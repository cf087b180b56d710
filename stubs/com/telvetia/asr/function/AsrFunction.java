/*
 * Stand-in for the Telvetia ASR function library, which no registry serves.
 */
package com.telvetia.asr.function;

public class AsrFunction {
    public AsrFunction(int mode) {
    }

    public static void initAsrFunction() {
    }
}
