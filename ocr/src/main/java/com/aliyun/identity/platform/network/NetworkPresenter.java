/*
 * Builds the request body on the caller's thread, then starts a new thread named
 * "NetworkPresenter" that posts it and reports through the callback. Every callback therefore runs
 * off the caller's thread. The service address is read from IdentityCenter on that thread, at send
 * time. OssClientHelper reuses the same timeout.
 */
package com.aliyun.identity.platform.network;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.identity.platform.IdentityCenter;
import com.aliyun.identity.platform.IdentityConst;
import com.aliyun.identity.platform.utils.MiscUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls the recognition service at the address set in IdentityCenter.
 */
public class NetworkPresenter {
    /**
     * Applied separately to connecting and to reading, so one request may last past 15 seconds
     * overall.
     */
    static final int TIMEOUT_MS = 15000;

    /**
     * Sends one side for recognition, in the background: a JSON POST with the certify id, the
     * uploaded file's name, the side, the image (Base64; encrypted when encryptKey is given) and
     * the two flags. A 2xx answer goes to onSuccess, any other to onServerError, and a request that
     * does not get through to onError.
     */
    public static void ocrSmartDevice(String certifyId, String ossFileName, String sideType, byte[] imageContent,
                                      String encryptKey, boolean needPictureCheck, boolean retry,
                                      final IdentityOcrCallback callback) {
        JSONObject request = new JSONObject();
        request.put("certifyId", certifyId);
        request.put("ossFileName", ossFileName);
        request.put("sideType", sideType);
        request.put("imageContent", MiscUtil.base64Encode(imageContent));
        request.put("encryptKey", encryptKey);
        request.put("needPictureCheck", needPictureCheck);
        request.put("retry", retry);
        // Serialized here, so the thread sends a fixed string and never touches the caller's
        // arrays.
        final String body = request.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(IdentityCenter.getInstance().getOcrServiceUrl(), body, callback);
            }
        }, "NetworkPresenter").start();
    }

    private static void post(String serviceUrl, String body, IdentityOcrCallback callback) {
        int status;
        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            status = connection.getResponseCode();
            // Answers of 400 and up carry their body on the error stream, which can be null;
            // readStream turns null into "".
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            answer = MiscUtil.readStream(in);
            connection.disconnect();
        } catch (Exception e) {
            // Any failure, such as a malformed URL, a timeout or a refused connection, ends here
            // with the exception's text; the return keeps a second callback from firing.
            callback.onError(IdentityConst.CodeConstants.CODE_NETWORK_ERROR, String.valueOf(e));
            return;
        }
        // Only 2xx counts as success; any other status, 3xx included, goes to onServerError with
        // the status as its code.
        if (status >= 200 && status < 300) {
            callback.onSuccess(answer);
        } else {
            callback.onServerError(String.valueOf(status), answer);
        }
    }
}
