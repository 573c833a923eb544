/*
 * Keeps both references as given, without copying, so later changes to the frame or the attr show
 * through.
 */
package com.aliyun.identity.base.algorithm.doc;

/**
 * A detection result: the frame it was found in and the card's corners.
 */
public class Info {
    public Frame frame;
    public Attr attr;

    public Info(Frame frame, Attr attr) {
        this.frame = frame;
        this.attr = attr;
    }
}
