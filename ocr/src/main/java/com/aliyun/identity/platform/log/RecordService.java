/*
 * A process-wide singleton that formats each event as its level, its name and its parameters,
 * keeps the line in memory and prints it to logcat at once. The helpers only build parameter
 * arrays and all end in recordEvent. That method, getRecords and flush all hold the instance lock,
 * so lines from different threads are stored in the order they arrive. getRecords hands out
 * copies, while flush empties the store.
 */
package com.aliyun.identity.platform.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the flow's events in order and writes them to the log.
 */
public class RecordService {
    private static final String TAG = "RecordService";
    private static final RecordService INSTANCE = new RecordService();
    private final List<String> records = new ArrayList<>();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    public synchronized void recordEvent(RecordLevel level, String event, String[] params) {
        // Arrays.toString gives a line such as "LOG_INFO alertAppear [code, 7]"; a null params
        // array prints as "null".
        String record = level + " " + event + " " + Arrays.toString(params);
        records.add(record);
        Log.println(level == RecordLevel.LOG_ERROR ? Log.ERROR : Log.INFO, TAG, record);
    }

    public void recordEventPage(RecordLevel level, String event, String page, String... params) {
        // The page pair always comes first: recordEventPage(LOG_INFO, "enter", "ocr", "side",
        // "front") keeps "LOG_INFO enter [page, ocr, side, front]".
        recordEvent(level, event, concat(new String[]{"page", page}, params));
    }

    public void recordEventBehavior(RecordLevel level, String behavior, String action, String page) {
        recordEvent(level, behavior, new String[]{"action", action, "page", page});
    }

    public void recordException(Throwable throwable) {
        recordEvent(RecordLevel.LOG_ERROR, "exception", new String[]{"msg", Log.getStackTraceString(throwable)});
    }

    public static void recordOcrAlertAppear(String code) {
        INSTANCE.recordEvent(RecordLevel.LOG_INFO, "alertAppear", new String[]{"code", code});
    }

    public static void recordOcrAlertCancel(String code) {
        INSTANCE.recordEvent(RecordLevel.LOG_INFO, "alertCancel", new String[]{"code", code});
    }

    public static void recordOcrAlertConfirm(String code) {
        INSTANCE.recordEvent(RecordLevel.LOG_INFO, "alertConfirm", new String[]{"code", code});
    }

    public static void recordOcrAlertClose(String code) {
        INSTANCE.recordEvent(RecordLevel.LOG_INFO, "alertClose", new String[]{"code", code});
    }

    /** The events kept since the last flush. */
    public synchronized List<String> getRecords() {
        // A copy, so callers can iterate over it while other threads keep recording.
        return new ArrayList<>(records);
    }

    /** Logs how many events were kept so far, and forgets them. */
    public synchronized void flush() {
        Log.i(TAG, "flush " + records.size() + " events");
        records.clear();
    }

    private static String[] concat(String[] first, String[] second) {
        // copyOf pads the tail with nulls, which arraycopy then overwrites with the second array.
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
