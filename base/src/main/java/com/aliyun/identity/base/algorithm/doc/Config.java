/*
 * Mutable holder; points stays null until the parsed array is assigned.
 */
package com.aliyun.identity.base.algorithm.doc;

/**
 * Detector configuration, parsed from {"points":[...]}: the mask's 8 corner values.
 */
public class Config {
    public float[] points;
}
