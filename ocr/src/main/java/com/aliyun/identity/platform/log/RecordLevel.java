/*
 * Event severities; RecordService logs LOG_ERROR at error priority and LOG_INFO at info.
 */
package com.aliyun.identity.platform.log;

public enum RecordLevel {
    LOG_INFO, LOG_ERROR
}
