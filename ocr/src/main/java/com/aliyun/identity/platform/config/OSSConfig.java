/*
 * Plain public fields with no checks or defaults; every value stays null until a caller assigns
 * it.
 */
package com.aliyun.identity.platform.config;

/**
 * Where and as whom the captured pictures are uploaded.
 */
public class OSSConfig {
    public String OssEndPoint;
    public String AccessKeyId;
    public String AccessKeySecret;
    public String SecurityToken;
    public String BucketName;
    public String FileNamePrefix;
}
