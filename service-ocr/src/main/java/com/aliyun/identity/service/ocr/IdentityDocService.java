/*
 * Runs document detection through the native IdentityDoc library on one borrowed process thread
 * and hands results to registered callbacks on a separate callback thread. The public init sets up
 * both threads, loads the libraries and posts native init, then posts config parsed from the
 * algorithmConfig JSON; because both go to the same looper, config runs after native init.
 * processImage admits one frame at a time through an atomic flag, copies it and posts a reused
 * runnable. The native side reports back through the delegate methods handleUpdate, handleFinish
 * and handleEvent, since this object is passed to it as the delegate. release blocks until the
 * native release has run, then returns both threads to the pool and clears the callbacks.
 */
package com.aliyun.identity.service.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.aliyun.identity.base.BaseIdentityDocService;
import com.aliyun.identity.base.IDocCallback;
import com.aliyun.identity.base.algorithm.doc.Attr;
import com.aliyun.identity.base.algorithm.doc.Config;
import com.aliyun.identity.base.algorithm.doc.Frame;
import com.aliyun.identity.base.algorithm.doc.IDocDelegate;
import com.aliyun.identity.base.algorithm.doc.Info;
import com.aliyun.identity.base.algorithm.doc.State;
import com.aliyun.identity.base.api.IdentityServiceManager;
import com.aliyun.identity.base.log.xLogger;
import com.aliyun.identity.base.thread.HandlerThreadPool;
import com.aliyun.identity.base.utils.BitmapUtil;
import com.aliyun.identity.base.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class IdentityDocService extends BaseIdentityDocService {
    protected static final String TAG = "IdentityDocService";
    /**
     * Asset name of the model file; it is copied out of the app's assets to a local file whose
     * path is given to native init.
     */
    public static final String ASSET_CARD_DETECTION_MNN = "CardDetection.mnn";
    private HandlerThread processThread = null;
    private Handler processThreadHandler = null;
    private HandlerThread callbackThread = null;
    private Handler callbackThreadHandler = null;
    /**
     * Set from the moment a frame is admitted until its runnable finishes on the process thread;
     * frames that arrive meanwhile are dropped and processImage returns false.
     */
    private AtomicBoolean isProcessingImage = new AtomicBoolean(false);
    /**
     * Copy-on-write list, so callback loops on other threads can iterate while init adds or
     * release clears without a ConcurrentModificationException.
     */
    CopyOnWriteArrayList<IDocCallback> iDocCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Optional debug tool looked up by class name; when present it gets every callback and each
     * processed frame copy.
     */
    IDocCallback identityDebugToolService;
    private final List<String> models = new ArrayList<>();


    /* init
     * @param context : context
     * @param document_callback : callback
     * @param algorithmConfig : algorithm config
     * @param uploadConfig : upload config
     * @param extInfo : extra info, may be null
     * return ： true-success / false-failure
     * */

    public boolean init(final Context context,
                        final IDocCallback document_callback,
                        final String algorithmConfig,
                        final String uploadConfig,
                        Map<String, Object> extInfo) {
        // Only when thread setup succeeds are the config strings merged and posted; a null extInfo
        // is replaced by a new map so the strings can be stored.
        boolean result = init(context, document_callback);
        if (result) {
            if (extInfo == null) {
                extInfo = new HashMap<>();
            }
            // Null or empty strings are not stored, so config then reads null for algorithmConfig.
            if (!TextUtils.isEmpty(algorithmConfig)) {
                extInfo.put("algorithmConfig", algorithmConfig);
            }
            if (!TextUtils.isEmpty(uploadConfig)) {
                extInfo.put("uploadConfig", uploadConfig);
            }
            // True once the config task is posted; a native config failure is reported later as
            // onEvent(-4).
            result = config(extInfo);
        }
        return result;
    }

    private boolean init(Context context, IDocCallback document_callback) {
        // Any non-zero code from -1 to -3 means a thread or handler could not be set up, and init
        // fails before anything is registered.
        final int setupWorkingThreadResult = setupWorkingThread();
        if (setupWorkingThreadResult != 0) {
            return false;
        }

        // The caller's callback is added before the debug tool, so it is notified first in each
        // loop.
        iDocCallbacks.add(document_callback);
        identityDebugToolService =
                IdentityServiceManager.getIdentityService("com.aliyun.identity.tools.DebugToolDocService", IDocCallback.class);
        if (identityDebugToolService != null) {
            iDocCallbacks.add(identityDebugToolService);
        }


        if (null == processThread) {
            processThread = new HandlerThread("DocProcessQueue");
            processThread.start();
        }
        if (null == processThreadHandler) {
            processThreadHandler = new Handler(processThread.getLooper());
        }

        // Passed as the native initInfo and left empty.
        Map info = new HashMap(4);
        // Loaded on the calling thread before posting, so the native methods are bound by the time
        // the posted init runs.
        IdentityDoc.loadLibrary(context);
        // The native init result is only logged; this method returns true as soon as the task is
        // posted.
        processThreadHandler.post(new Runnable() {
            public void run() {
                // The model is copied to local storage so native init can open it by file path.
                String filePath = FileUtil.copyAssetToLocalFile(context, ASSET_CARD_DETECTION_MNN);
                String path = context.getFilesDir() + File.separator;
                Log.e(TAG, "Doc.init filePath:" + filePath+ "  path:" + path);

                boolean initResult = IdentityDoc.init(context, filePath, info);
                Log.e(TAG, "Doc.init() return : initResult=" + initResult);
            }
        });
        return true;
    }

    private boolean config(Map<String, Object> extInfo){

        final String algorithmConfig = (String) extInfo.get("algorithmConfig");
        final IDocDelegate delegate = this;
        processThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final Config docAlgoConfig = JSON.parseObject(algorithmConfig, Config.class);
                Log.e(TAG, "Doc.config() docAlgoConfig : " + docAlgoConfig);
                // Passing this as the delegate routes native results into the handle methods
                // below; on failure each callback gets onEvent(-4) on the process thread, not the
                // callback thread.
                if (!IdentityDoc.config(delegate, docAlgoConfig)) {
                    for (IDocCallback iDocCallback : iDocCallbacks) {
                        iDocCallback.onEvent(-4, "Configuration failure");
                    }
                }
            }
        });

        return true;
    }

    /**
     * Returns 0 on success, -1 if no process thread could be borrowed, -2 for a null process
     * handler, -3 if no callback thread could be borrowed; it fills only null fields, so a second
     * call after success changes nothing.
     */
    private int setupWorkingThread() {
        if (null == processThread) {
            HandlerThreadPool.setKeepAliveTime(3000);
            processThread =
                    HandlerThreadPool.borrowHandlerThread("DocProcessQueue");
            if (null == processThread) {
                return -1;
            }
        }
        if (null == processThreadHandler) {
            processThreadHandler = new Handler(processThread.getLooper());
            if (null == processThreadHandler) {
                return -2;
            }
        }
        if (null == callbackThread) {
            callbackThread =
                    HandlerThreadPool.borrowHandlerThread("DocCallbackQueue");
            if (null == callbackThread) {
                return -3;
            }
        }
        if (null == callbackThreadHandler) {
            callbackThreadHandler = new Handler(callbackThread.getLooper());
        }
        return 0;
    }

    /**
     * Hook run on the process thread before each native processImage; it does nothing here.
     */
    public void preProcess() {

    }

    public boolean processImage(Frame frame) {
        // compareAndSet lets a single caller through until the runnable clears the flag; e.g. if
        // three frames arrive while one is being processed, all three return false and are
        // dropped.
        if (isProcessingImage.compareAndSet(false, true)) {
            // Deep copy, because the runnable reads the frame later on another thread, after the
            // caller may have reused its buffer.
            frame = frame.deepCopy();
            // A single runnable is created once and reused; the flag keeps at most one post
            // pending, so replacing its frame never overlaps a running pass.
            if (cacheRunnable == null) {
                cacheRunnable = new IDOCRunnable(frame) {
                    @Override
                    public void run() {
                        // Order: hook, native processing, then the debug tool gets the same copy,
                        // and only then is the flag cleared to admit the next frame.
                        preProcess();
                        super.run();
                        if (null != identityDebugToolService) {
                            identityDebugToolService.processImage(this.frame);
                        }
                        isProcessingImage.set(false);
                    }
                };
            }
            cacheRunnable.frame = frame;

            if (processThreadHandler != null) {
                processThreadHandler.post(cacheRunnable);
                return true;
            }
            // Released or never set up: nothing will run the frame, so the next one is admitted.
            isProcessingImage.set(false);
            return false;
        } else {
            return false;
        }
    }

    private IDOCRunnable cacheRunnable;

    /**
     * Called by the native side; the work is posted to the callback thread, and if the service is
     * released the result is dropped.
     */
    public void handleFinish(int state, final Info info) {
        if (callbackThreadHandler != null) {
            callbackThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Frame frame = info.frame;

                    // Without a frame, callbacks get a null bitmap together with the attributes.
                    if (frame == null) {
                        for (IDocCallback iDocCallback : iDocCallbacks) {
                            iDocCallback.onComplete(null,  info.attr);
                        }
                        return;
                    }
                    xLogger.d("IdentityDocService handleFinish >>>> : handleFinish" + "frame.width:" + frame.width + " , frame.height:" + frame.height);
                    // Raw frame bytes become a bitmap using the mode code from getFrameMode.
                    Bitmap bmp = BitmapUtil.bytes2Bitmap(frame.data, frame.width, frame.height, getFrameMode(frame));
                    for (IDocCallback iDocCallback : iDocCallbacks) {
                        iDocCallback.onComplete(bmp, info.attr);
                    }
                }
            });
        }
    }

    public void handleUpdate(final State state, final Attr attr) {
        if (callbackThreadHandler != null) {
            callbackThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (IDocCallback iDocCallback : iDocCallbacks) {
                        xLogger.d("IdentityDocService handleUpdate >>>> : handleUpdate" + "state:" + state + " , attr:" + attr.points);
                        iDocCallback.onStateUpdated(state, attr, null);
                    }
                }
            });
        }
    }

    /**
     * Unlike update and finish, events are delivered on the calling thread itself, not on the
     * callback thread.
     */
    public void handleEvent(int state, String msg) {
        if (iDocCallbacks != null) {
            for (IDocCallback iDocCallback : iDocCallbacks) {
                iDocCallback.onEvent(state, msg);
            }
        }
    }

    /**
     * Queued behind any pending work on the process thread; does nothing once released.
     */
    public void reset() {
        if (processThreadHandler != null)
            processThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    IdentityDoc.reset();
                    Log.d(TAG, "IdentityDoc service reset");
                }
            });
    }

    public void release() {
        // The caller takes the only permit at once, so the later acquire blocks until the posted
        // task returns it after the native release; earlier posted frames run first because the
        // looper runs tasks in order.
        final Semaphore sema = new Semaphore(1);
        try {
            sema.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }

        if (processThreadHandler != null) {
            processThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "before releasing Doc");
                    IdentityDoc.release();
                    sema.release();
                    Log.i(TAG, "Doc is released");
                }
            });
        } else {
            // Already released, or never set up: no native release runs to return the permit.
            sema.release();
        }

        try {
            // After the wait, threads go back to the pool, pending messages are dropped and fields
            // are nulled, so later processImage, reset and handle calls do nothing and a new init
            // borrows fresh threads.
            sema.acquireUninterruptibly();

            if (processThread != null) {
                HandlerThreadPool.returnHandlerThread(processThread);
                processThread = null;
            }
            if (processThreadHandler != null) {
                processThreadHandler.removeCallbacksAndMessages(null);
                processThreadHandler = null;
            }
            if (callbackThread != null) {
                HandlerThreadPool.returnHandlerThread(callbackThread);
                callbackThread = null;
            }
            if (callbackThreadHandler != null) {
                callbackThreadHandler.removeCallbacksAndMessages(null);
                callbackThreadHandler = null;
            }
            if (iDocCallbacks != null) {
                // Callbacks must be registered again by a later init.
                iDocCallbacks.clear();
            }
        } catch (Throwable t) {
            Log.e(TAG, t.toString());
        }
    }

    /**
     * Maps frame.frameMode to the mode code BitmapUtil expects: 0 to 3 pass through, 4 and 6 both
     * give 4, 5 gives 6, anything else gives -1; e.g. frameMode 5 returns 6.
     */
    private int getFrameMode(Frame frame) {
        switch (frame.frameMode) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
            case 6:
                return 4;
            case 5:
                return 6;
            default:
                return -1;
        }
    }
}
