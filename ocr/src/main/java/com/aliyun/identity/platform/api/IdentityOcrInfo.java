/*
 * Wraps one side's recognition result in a public, mutable field.
 */
package com.aliyun.identity.platform.api;

import com.aliyun.identity.platform.model.IDCardOcrResult;

/**
 * One recognised side, for products other than PRO.
 */
public class IdentityOcrInfo {
    public IDCardOcrResult ocrResult;
}
