/*
 * A process-wide singleton holding one batch. init empties it, addUploadFile queues files in call
 * order, and startUploadFiles uploads a snapshot of the queue one file at a time on a thread named
 * "OssClientHelper". Listener calls come on that thread, one per file in queue order, then
 * onFinish. Each file's outcome is independent, so one failure does not stop the rest.
 */
package com.aliyun.identity.platform.network;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads a batch of files to the object store: each file by an HTTP PUT of its bytes to
 * endpoint/bucket/name.
 */
public class OssClientHelper {
    private static final OssClientHelper INSTANCE = new OssClientHelper();
    private final List<UploadFile> files = new ArrayList<>();
    /**
     * Keyed by idx; adding a second file under the same idx queues both files but keeps only the
     * later name here.
     */
    private final Map<Integer, String> fileNames = new HashMap<>();

    public interface OssClientUploadListener {
        /**
         * The shown code ignores the booleans these return.
         */
        boolean onUploadSuccess(int idx, String bucketName, String fileName);

        boolean onUploadError(int idx, String bucketName, String fileName, String errMsg);

        /** After every file: how many were uploaded, and how many of them succeeded. */
        void onFinish(int uploadCnt, int successCnt);
    }

    private static class UploadFile {
        final int idx;
        final String bucketName;
        final String fileName;
        final byte[] content;

        /**
         * Keeps the caller's byte array itself, so changing that array before its upload changes
         * what is sent.
         */
        UploadFile(int idx, String bucketName, String fileName, byte[] content) {
            this.idx = idx;
            this.bucketName = bucketName;
            this.fileName = fileName;
            this.content = content;
        }
    }

    public static OssClientHelper getInstance() {
        return INSTANCE;
    }

    /** Starts a new batch. */
    public synchronized void init() {
        files.clear();
        fileNames.clear();
    }

    public synchronized void addUploadFile(int idx, String bucketName, String fileName, byte[] content) {
        files.add(new UploadFile(idx, bucketName, fileName, content));
        fileNames.put(idx, fileName);
    }

    /** The name of the file added under that index in this batch; null for none. */
    public synchronized String getUploadFileName(int idx) {
        return fileNames.get(idx);
    }

    /** Uploads the batch in the background, telling the listener of each file and then of the end. */
    public void startUploadFiles(Context context, final String endPoint, final String accessKeyId, String accessKeySecret,
                                 final String securityToken, final OssClientUploadListener listener) {
        final List<UploadFile> batch;
        synchronized (this) {
            // Copied under the lock, so init or addUploadFile calls made after this point do not
            // alter the batch being sent.
            batch = new ArrayList<>(files);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int successCnt = 0;
                for (UploadFile file : batch) {
                    try {
                        put(endPoint, accessKeyId, securityToken, file);
                        // Counted only when put returned, which needs a 2xx answer.
                        successCnt++;
                        listener.onUploadSuccess(file.idx, file.bucketName, file.fileName);
                    } catch (Exception e) {
                        listener.onUploadError(file.idx, file.bucketName, file.fileName, String.valueOf(e));
                    }
                }
                // Always called once, even for an empty batch, where it reports 0 and 0.
                listener.onFinish(batch.size(), successCnt);
            }
        }, "OssClientHelper").start();
    }

    private static void put(String endPoint, String accessKeyId, String securityToken, UploadFile file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endPoint + "/" + file.bucketName + "/" + file.fileName).openConnection();
        connection.setConnectTimeout(NetworkPresenter.TIMEOUT_MS);
        connection.setReadTimeout(NetworkPresenter.TIMEOUT_MS);
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("X-Access-Key-Id", accessKeyId);
        if (securityToken != null) {
            connection.setRequestProperty("X-Security-Token", securityToken);
        }
        OutputStream out = connection.getOutputStream();
        try {
            out.write(file.content);
        } finally {
            out.close();
        }
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status < 200 || status >= 300) {
            // A non-2xx answer becomes an exception, so the loop reports it through onUploadError
            // with this message.
            throw new IOException("upload answered " + status);
        }
    }
}
