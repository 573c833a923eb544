/*
 * A TreeMap sorts the keys in natural string order and a LinkedHashMap keeps that order, so
 * "name", "address", "birth" come out as address, birth, name.
 */
package com.aliyun.identity.platform.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The answer for one side in the PRO product, whose fields are shown in one fixed order: by name.
 */
public class IDCardOcrProResult extends IDCardOcrResult {
    private transient Map<String, Object> sortedOcrResult;

    public void sortOcrResult() {
        // A snapshot: later changes to ocrResult show only after another call.
        sortedOcrResult = ocrResult == null ? null : new LinkedHashMap<>(new TreeMap<>(ocrResult));
    }

    /** The fields in the order sortOcrResult made; null before it ran. */
    public Map<String, Object> getSortedOcrResult() {
        return sortedOcrResult;
    }
}
