/*
 * Only SEARCHING is defined, so a State value is SEARCHING or null.
 */
package com.aliyun.identity.base.algorithm.doc;

/**
 * Detector state reported with an update.
 */
public enum State {
    SEARCHING
}
