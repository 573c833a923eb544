/*
 * A single-method interface, so a lambda or a method reference can implement it.
 */
package com.aliyun.identity.base;

import java.util.List;

/**
 * A module's router: names the model files the module needs.
 */
public interface BaseIdentityRouter {
    List<String> getModel();
}
