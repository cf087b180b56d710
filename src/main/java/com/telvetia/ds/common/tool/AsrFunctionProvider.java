/*
 * Hands out AsrFunction objects from one shared provider, built when the class loads, whose
 * constructor runs the static initAsrFunction once.
 */
package com.telvetia.ds.common.tool;

import com.telvetia.asr.function.AsrFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsrFunctionProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsrFunctionProvider.class);
    private static final int DEFAULT_MODE = 2;
    private static final AsrFunctionProvider INSTANCE = new AsrFunctionProvider();

    private AsrFunctionProvider(){
        // A failure here is only logged, so getInstance still returns the provider and later
        // createAsrFunction calls still run.
        try {
            AsrFunction.initAsrFunction();
        } catch (Exception e) {
            LOGGER.error("initAsrFunction ex", e);
        }
    }

    public static AsrFunctionProvider getInstance(){
        return INSTANCE;
    }


    public AsrFunction createAsrFunction(){
        return new AsrFunction(DEFAULT_MODE);
    }
}
