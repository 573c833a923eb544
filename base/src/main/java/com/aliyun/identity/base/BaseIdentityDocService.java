/*
 * Abstract base that a scan module subclasses: it takes frames and lifecycle calls from its owner,
 * and as an IDocDelegate it also receives the detector's finish, update and event reports.
 */
package com.aliyun.identity.base;

import android.content.Context;

import com.aliyun.identity.base.algorithm.doc.Frame;
import com.aliyun.identity.base.algorithm.doc.IDocDelegate;

import java.util.Map;

/**
 * A document scan service, found by class name. It is the native detector's delegate.
 */
public abstract class BaseIdentityDocService implements IDocDelegate {

    public abstract boolean init(Context context, IDocCallback documentCallback, String algorithmConfig,
                                 String uploadConfig, Map<String, Object> extInfo);

    public abstract boolean processImage(Frame frame);

    public abstract void reset();

    public abstract void release();
}
