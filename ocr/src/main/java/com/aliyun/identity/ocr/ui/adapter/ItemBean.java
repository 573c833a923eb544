/*
 * One result field; both members are public and mutable, and value holds the current text.
 */
package com.aliyun.identity.ocr.ui.adapter;

/**
 * One field of the result page: its name and its value as the user edits it.
 */
public class ItemBean {
    public String key;
    public String value;

    public ItemBean(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
