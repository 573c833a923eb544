package com.aliyun.identity.base.algorithm.doc;

import java.util.Arrays;

/**
 * Detector configuration, parsed from {"points":[...]}: the mask's 8 corner values.
 */
public class Config {
    public float[] points;

    @Override
    public String toString() {
        return "Config{points=" + Arrays.toString(points) + "}";
    }
}
