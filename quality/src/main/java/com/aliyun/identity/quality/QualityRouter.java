/*
 * Declares the one model file this quality module needs, through the identity router interface.
 */
package com.aliyun.identity.quality;

import com.aliyun.identity.base.BaseIdentityRouter;

import java.util.Collections;
import java.util.List;

public class QualityRouter implements BaseIdentityRouter {

    public static final String MODEL_NAME = "squeezenet.mnn";

    @Override
    public List<String> getModel() {
        // Callers get an immutable one-element list, so they cannot add or remove models.
        return Collections.singletonList(MODEL_NAME);
    }
}
