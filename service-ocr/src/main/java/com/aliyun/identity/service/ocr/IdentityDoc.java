/*
 * Static Java bindings for the native document library, with no Java-side state: loadLibrary must
 * run before any native method, after which init, config, processImage for each frame, reset and
 * release are called into the native side.
 */
package com.aliyun.identity.service.ocr;

import android.content.Context;

import com.aliyun.identity.base.algorithm.doc.Config;
import com.aliyun.identity.base.algorithm.doc.Frame;
import com.aliyun.identity.base.algorithm.doc.IDocDelegate;
import com.aliyun.identity.mnn.IdentityMnn;

import java.util.Map;

public class IdentityDoc {

    /**
     * Loads the C++ runtime, then the MNN engine, then the doc library, so each later library
     * finds the libraries it links against already loaded.
     */
    public static void loadLibrary(Context context) {
        System.loadLibrary("c++_shared");
        IdentityMnn.loadLibrary();
        System.loadLibrary("doc");
    }

    public native static boolean init(Context context, String modelFilePath, Map initInfo);

    public native static boolean config(IDocDelegate delegate, Config config);

    public native static boolean processImage(Frame frame);

    public native static void reset();

    public native static void release();

}
