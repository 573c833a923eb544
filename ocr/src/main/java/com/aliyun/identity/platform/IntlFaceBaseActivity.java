/*
 * Base of the SDK screens: CustomConfigUtil.init runs in onCreate, before a subclass that calls
 * super first sets its layout.
 */
package com.aliyun.identity.platform;

import android.app.Activity;
import android.os.Bundle;

import com.aliyun.identity.platform.utils.CustomConfigUtil;

/**
 * The SDK screens' base activity.
 */
public class IntlFaceBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomConfigUtil.init(this);
    }
}
