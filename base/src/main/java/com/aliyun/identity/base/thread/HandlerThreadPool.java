/*
 * All state lives in two static maps guarded by the class lock: idle threads listed by name, and
 * each idle thread's pending quit task. returnHandlerThread parks a thread and posts its quit task
 * on that thread's own looper; borrowHandlerThread takes the most recently parked thread of that
 * name and cancels its task, or starts a new thread. With the default keep-alive of 0 the quit
 * runs as soon as the thread's looper reaches it.
 */
package com.aliyun.identity.base.thread;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lends started HandlerThreads by name. A returned thread waits idle for the keep-alive time, to be
 * lent again under its name, and then quits.
 */
public class HandlerThreadPool {
    private static long keepAliveTime = 0;
    private static final Map<String, List<HandlerThread>> idleThreads = new HashMap<>();
    private static final Map<HandlerThread, Runnable> quitTasks = new HashMap<>();

    public static synchronized void setKeepAliveTime(long millis) {
        keepAliveTime = millis;
    }

    public static synchronized HandlerThread borrowHandlerThread(String name) {
        List<HandlerThread> idle = idleThreads.get(name);
        // A dead thread popped here is dropped and the loop tries the next, so a stale entry is
        // never lent.
        while (idle != null && !idle.isEmpty()) {
            HandlerThread thread = idle.remove(idle.size() - 1);
            Runnable quitTask = quitTasks.remove(thread);
            if (thread.isAlive() && thread.getLooper() != null) {
                new Handler(thread.getLooper()).removeCallbacks(quitTask);
                return thread;
            }
        }
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread;
    }

    public static synchronized void returnHandlerThread(HandlerThread thread) {
        // getLooper gives null for a thread that is not alive, so such a thread is ignored rather
        // than parked.
        if (thread == null || thread.getLooper() == null) {
            return;
        }
        List<HandlerThread> idle = idleThreads.get(thread.getName());
        if (idle == null) {
            idle = new ArrayList<>();
            idleThreads.put(thread.getName(), idle);
        }
        idle.add(thread);
        Runnable quitTask = new Runnable() {
            @Override
            public void run() {
                synchronized (HandlerThreadPool.class) {
                    List<HandlerThread> idle = idleThreads.get(thread.getName());
                    // The remove fails when the thread was borrowed after this task was dequeued
                    // but before it took the lock, so a re-lent thread is never quit.
                    if (idle != null && idle.remove(thread)) {
                        quitTasks.remove(thread);
                        thread.quit();
                    }
                }
            }
        };
        quitTasks.put(thread, quitTask);
        new Handler(thread.getLooper()).postDelayed(quitTask, keepAliveTime);
    }
}
