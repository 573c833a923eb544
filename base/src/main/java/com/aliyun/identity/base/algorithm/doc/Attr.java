/*
 * Mutable holder; points stays null until a producer assigns an array.
 */
package com.aliyun.identity.base.algorithm.doc;

/**
 * A found card: its 8 corner values, x,y pairs top-left, top-right, bottom-right, bottom-left.
 */
public class Attr {
    public float[] points;
}
