/*
 * loadLibrary throws UnsatisfiedLinkError when the MNN library cannot be loaded.
 */
package com.aliyun.identity.mnn;

/**
 * The MNN inference library the card detector runs on.
 */
public class IdentityMnn {

    public static void loadLibrary() {
        System.loadLibrary("MNN");
    }
}
