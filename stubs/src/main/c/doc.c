/*
 * Stand-in for the native card detector "doc" behind com.aliyun.identity.service.ocr.IdentityDoc.
 * It runs no model. A card is the box around the pixels of the frame's luma plane that stand
 * clearly brighter than the frame's border; one that fills at least a quarter of the frame's width
 * and height, and half of its own box, is found. A found card goes to the delegate's
 * handleFinish(state, Info(frame, attr)) with its corners in frame pixels (top-left, top-right,
 * bottom-right, bottom-left as x,y pairs); any other frame goes to handleUpdate(state, attr).
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>

#define BRIGHTER 48

static jobject delegate;            /* global reference, set by config */
static jfloat maskPoints[8];        /* the configured mask corners */

#define PKG "com/aliyun/identity/base/algorithm/doc/"

JNIEXPORT jboolean JNICALL
Java_com_aliyun_identity_service_ocr_IdentityDoc_init(JNIEnv *env, jclass cls, jobject context,
                                                     jstring modelFilePath, jobject initInfo) {
    if (modelFilePath == NULL) {
        return JNI_FALSE;
    }
    const char *path = (*env)->GetStringUTFChars(env, modelFilePath, NULL);
    jboolean ok = access(path, R_OK) == 0 ? JNI_TRUE : JNI_FALSE;
    (*env)->ReleaseStringUTFChars(env, modelFilePath, path);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_aliyun_identity_service_ocr_IdentityDoc_config(JNIEnv *env, jclass cls, jobject newDelegate,
                                                       jobject config) {
    if (newDelegate == NULL || config == NULL) {
        return JNI_FALSE;
    }
    jfieldID pointsField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, config), "points", "[F");
    jfloatArray points = (jfloatArray) (*env)->GetObjectField(env, config, pointsField);
    if (points == NULL || (*env)->GetArrayLength(env, points) < 8) {
        return JNI_FALSE;
    }
    (*env)->GetFloatArrayRegion(env, points, 0, 8, maskPoints);
    if (delegate != NULL) {
        (*env)->DeleteGlobalRef(env, delegate);
    }
    delegate = (*env)->NewGlobalRef(env, newDelegate);
    return JNI_TRUE;
}

static jobject newAttr(JNIEnv *env, const jfloat *corners) {
    jclass attrClass = (*env)->FindClass(env, PKG "Attr");
    jobject attr = (*env)->NewObject(env, attrClass, (*env)->GetMethodID(env, attrClass, "<init>", "()V"));
    if (corners != NULL) {
        jfloatArray points = (*env)->NewFloatArray(env, 8);
        (*env)->SetFloatArrayRegion(env, points, 0, 8, corners);
        (*env)->SetObjectField(env, attr, (*env)->GetFieldID(env, attrClass, "points", "[F"), points);
    }
    return attr;
}

/* Finds the card's box in the luma plane; returns 1 and fills box (minX, minY, maxX, maxY) when found. */
static int findCard(const unsigned char *y, int width, int height, int box[4]) {
    long border = 0;
    for (int x = 0; x < width; x++) {
        border += y[x] + y[(height - 1) * width + x];
    }
    for (int row = 0; row < height; row++) {
        border += y[row * width] + y[row * width + width - 1];
    }
    int threshold = (int) (border / (2L * width + 2L * height)) + BRIGHTER;
    int minX = width, minY = height, maxX = -1, maxY = -1;
    long count = 0;
    for (int row = 0; row < height; row++) {
        for (int x = 0; x < width; x++) {
            if (y[row * width + x] > threshold) {
                count++;
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (row < minY) minY = row;
                if (row > maxY) maxY = row;
            }
        }
    }
    if (count == 0) {
        return 0;
    }
    int boxWidth = maxX - minX + 1, boxHeight = maxY - minY + 1;
    if (boxWidth * 4 < width || boxHeight * 4 < height || count * 2 < (long) boxWidth * boxHeight) {
        return 0;
    }
    box[0] = minX;
    box[1] = minY;
    box[2] = maxX;
    box[3] = maxY;
    return 1;
}

JNIEXPORT jboolean JNICALL
Java_com_aliyun_identity_service_ocr_IdentityDoc_processImage(JNIEnv *env, jclass cls, jobject frame) {
    if (delegate == NULL || frame == NULL) {
        return JNI_FALSE;
    }
    jclass frameClass = (*env)->GetObjectClass(env, frame);
    jbyteArray data = (jbyteArray) (*env)->GetObjectField(env, frame, (*env)->GetFieldID(env, frameClass, "data", "[B"));
    jint width = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, frameClass, "width", "I"));
    jint height = (*env)->GetIntField(env, frame, (*env)->GetFieldID(env, frameClass, "height", "I"));
    if (data == NULL || width < 2 || height < 2 || (*env)->GetArrayLength(env, data) < width * height) {
        return JNI_FALSE;
    }
    jbyte *pixels = (*env)->GetByteArrayElements(env, data, NULL);
    int box[4];
    int found = findCard((const unsigned char *) pixels, width, height, box);
    (*env)->ReleaseByteArrayElements(env, data, pixels, JNI_ABORT);

    jclass delegateClass = (*env)->GetObjectClass(env, delegate);
    if (found) {
        jfloat corners[8] = {box[0], box[1], box[2], box[1], box[2], box[3], box[0], box[3]};
        jobject attr = newAttr(env, corners);
        jclass infoClass = (*env)->FindClass(env, PKG "Info");
        jobject info = (*env)->NewObject(env, infoClass,
                (*env)->GetMethodID(env, infoClass, "<init>", "(L" PKG "Frame;L" PKG "Attr;)V"), frame, attr);
        (*env)->CallVoidMethod(env, delegate,
                (*env)->GetMethodID(env, delegateClass, "handleFinish", "(IL" PKG "Info;)V"), 0, info);
    } else {
        jclass stateClass = (*env)->FindClass(env, PKG "State");
        jobject state = (*env)->GetStaticObjectField(env, stateClass,
                (*env)->GetStaticFieldID(env, stateClass, "SEARCHING", "L" PKG "State;"));
        (*env)->CallVoidMethod(env, delegate,
                (*env)->GetMethodID(env, delegateClass, "handleUpdate", "(L" PKG "State;L" PKG "Attr;)V"),
                state, newAttr(env, maskPoints));
    }
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_aliyun_identity_service_ocr_IdentityDoc_reset(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL
Java_com_aliyun_identity_service_ocr_IdentityDoc_release(JNIEnv *env, jclass cls) {
    if (delegate != NULL) {
        (*env)->DeleteGlobalRef(env, delegate);
        delegate = NULL;
    }
    memset(maskPoints, 0, sizeof(maskPoints));
}
