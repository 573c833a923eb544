/*
 * Receives the still picture that takePhoto captured, as a bitmap.
 */
package com.aliyun.identity.platform.camera;

import android.graphics.Bitmap;

public interface ICameraTakePicture {
    void onTakenPicture(Bitmap bitmap);
}
