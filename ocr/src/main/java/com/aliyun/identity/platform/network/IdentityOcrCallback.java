/*
 * NetworkPresenter calls exactly one of these per request, on its own background thread rather
 * than the caller's.
 */
package com.aliyun.identity.platform.network;

public interface IdentityOcrCallback {
    /** The service's answer body. */
    void onSuccess(String content);

    /** The request did not get through. */
    void onError(String code, String message);

    /** The service answered with an error. */
    void onServerError(String code, String message);
}
