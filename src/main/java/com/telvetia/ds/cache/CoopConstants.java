/*
 * Holds the shared COOP_PREFIX string constant, "coop-".
 */
package com.telvetia.ds.cache;

/**
 * feature : 协同所用的常量定义
 */
public class CoopConstants {

    public static final String COOP_PREFIX = "coop-";

}
