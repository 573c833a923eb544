/*
 * Wraps one scan session for code running under Robolectric: the constructor fills the
 * IdentityCenter singleton and fakes a back camera and granted permissions, start builds the
 * screen, and feed, tap, back, waitSeconds and pick then act on it. Every action ends in settle,
 * which drains the main looper and, when the shown activity finishes after starting another,
 * builds that one, so activity always points at the current screen. describe reads the shown
 * screen back as text, and stop shuts both servers down.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.identity.ocr.R;
import com.aliyun.identity.ocr.ui.CardScanProActivity;
import com.aliyun.identity.platform.IdentityCenter;
import com.aliyun.identity.platform.IdentityInnerParams;
import com.aliyun.identity.platform.config.OSSConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.ObjectStoreServer;
import stubs.server.RecognitionServer;

/**
 * Plays the parts around the SDK's scan screen, under Robolectric as Android: the caller's (the
 * stand-in servers started, the settings put into IdentityCenter, the scan screen started by Intent)
 * and the device's (a back camera, the screen's surface and focus, touch, back key, the album
 * picker's answer, time passing).
 */
public class Host {
    /** The camera's preview frames are landscape; the camera is mounted turned by this much. */
    public static final int CAMERA_ORIENTATION = 90;

    public final ObjectStoreServer objectStore;
    public final RecognitionServer recognition;
    /** The code the flow ended with, as the caller heard it; null while it runs. */
    public volatile String exitCode;
    public Activity activity;

    /** Settings as the caller gives them: product, doc, mode, pages, album. */
    public Host(String product, String docType, String mode, List<String> pages, boolean albumIcon) throws Exception {
        // The servers start first because their endpoint and URL go into the settings below.
        objectStore = new ObjectStoreServer().start();
        recognition = new RecognitionServer().start();
        // IdentityCenter is one shared instance, so these settings outlast this Host until the
        // next Host or test overwrites them.
        IdentityCenter center = IdentityCenter.getInstance();
        center.setProductCode(product);
        center.setDocType(docType);
        center.setOcrModels(mode);
        center.setDocPageConfigs(pages);
        // The page total follows the list, e.g. two pages for OCR_ID_FACE,OCR_ID_BACK.
        center.setDocPageTotalNum(pages.size());
        center.setCertifyId("example-certify-id");
        OSSConfig ossConfig = new OSSConfig();
        ossConfig.OssEndPoint = objectStore.getEndpoint();
        ossConfig.AccessKeyId = "example-key-id";
        ossConfig.AccessKeySecret = "example-key-secret";
        ossConfig.BucketName = "identity-example";
        ossConfig.FileNamePrefix = "example/";
        center.setOssConfig(ossConfig);
        center.setOcrServiceUrl(recognition.getUrl());
        center.setFlowCallback(code -> exitCode = code);
        // A static flag, so it holds for every later screen in this process.
        IdentityInnerParams.ENABLE_SHOW_ALBUM_ICON = albumIcon;

        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = CAMERA_ORIENTATION;
        // Camera id 0 is the only camera registered: a back camera whose orientation nv21 relies
        // on when it turns pictures.
        ShadowCamera.addCameraInfo(0, info);
        Application application = RuntimeEnvironment.getApplication();
        // Granting these up front lets the screen open without asking; AlbumTest denies the photo
        // permission again to reach the refusal path.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Starts the scan screen by Intent; the device shows it: its surface, then focus. */
    public Activity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardScanProActivity.class);
        // setup runs create, start, post-create, resume and visible, so the screen is laid out
        // before its surface is touched.
        activity = Robolectric.buildActivity(CardScanProActivity.class, intent).setup().get();
        SurfaceView surfaceView = activity.findViewById(R.id.identity_camera_surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        // The fake surface holder fires no callbacks by itself, so they are called here by hand;
        // the list is copied because a callback may add or remove callbacks while this loop runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, surfaceView.getWidth(), surfaceView.getHeight());
        }
        activity.onWindowFocusChanged(true);
        settle();
        return activity;
    }

    /** The camera the scan screen opened. */
    public Camera camera() {
        // Reads a private field named camera on the surface view by reflection, so renaming that
        // field breaks camera and feed.
        return ReflectionHelpers.getField(activity.findViewById(R.id.identity_camera_surface_view), "camera");
    }

    /** The camera sees the picture, as upright on the screen, filling its view; one preview frame. */
    public void feed(BufferedImage picture) {
        Camera camera = camera();
        // The frame is built at the preview size the screen set, so the buffer has the length that
        // size implies.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // invokePreviewCallback hands the bytes to the preview callback the screen registered on
        // the camera.
        shadowOf(camera).invokePreviewCallback(nv21(picture, size.width, size.height));
        settle();
    }

    /**
     * The NV21 frame of a landscape sensor turned by CAMERA_ORIENTATION: screen pixel (x, y) of the
     * upright picture, scaled to fill, is sensor pixel (y, height - 1 - x).
     */
    static byte[] nv21(BufferedImage picture, int width, int height) {
        int[] rgb = new int[width * height];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                // For a 640x480 preview and a 300x200 picture, sensor pixel (0, 0) samples picture
                // pixel (479*300/480, 0) = (299, 0), the picture's top-right corner.
                int x = (height - 1 - sy) * picture.getWidth() / height;
                int y = sx * picture.getHeight() / width;
                rgb[sy * width + sx] = picture.getRGB(x, y);
            }
        }
        // Y takes width*height bytes and chroma half as many again, e.g. 460800 bytes for 640x480.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < rgb.length; i++) {
            int r = (rgb[i] >> 16) & 0xff, g = (rgb[i] >> 8) & 0xff, b = rgb[i] & 0xff;
            // Integer RGB-to-YUV with weights scaled by 256, plus 128 to round, then shifted back
            // down and clamped into a byte.
            frame[i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            int sx = i % width, sy = i / width;
            // Chroma is sampled once per 2x2 block from its top-left pixel; each chroma row is
            // width bytes, one V,U pair per block.
            if (sx % 2 == 0 && sy % 2 == 0) {
                int uv = width * height + (sy / 2) * width + sx;
                // V goes first and U second, the NV21 order that BitmapUtil.bytes2Bitmap reads
                // back.
                frame[uv] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                frame[uv + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
        return frame;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** A tap on the view with that id name; a view that is not shown cannot be touched. */
    public void tap(String idName) {
        // An unknown id name gives 0 from getIdentifier; when that finds no view on the current
        // screen, this throws rather than silently doing nothing.
        View view = activity.findViewById(id(idName));
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        // isShown checks the view and all its ancestors, so a view inside a hidden container is
        // skipped with a note, not clicked.
        if (!view.isShown()) {
            System.out.println("(" + idName + " is not shown)");
            return;
        }
        view.performClick();
        settle();
    }

    public void back() {
        activity.onBackPressed();
        settle();
    }

    /** Lets time pass on the device's clock. */
    public void waitSeconds(double seconds) {
        // The clock moves in 100 ms steps, rounded up: 1.5 seconds runs 15 steps and 0.05 seconds
        // still runs one; the short real sleep lets background threads keep pace.
        for (long passed = 0; passed < seconds * 1000; passed += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep(5);
        }
        settle();
    }

    /** Answers the album picker with that picture, or cancels it for null; false when no picker is open. */
    public boolean pick(Uri picture) {
        // The request returned here is removed, so each picker can be answered once and a second
        // pick returns false.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        if (picker == null) {
            return false;
        }
        Intent answer = picture == null ? null : new Intent().setData(picture);
        // A cancel carries no data Intent, only RESULT_CANCELED.
        shadowOf(activity).receiveResult(picker.intent, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        settle();
        return true;
    }

    /**
     * Runs what is due now on the main thread while the SDK's background work (uploads,
     * recognition, the scan service) comes back, without moving the clock; then follows the flow
     * to a page it started when the shown one closed.
     */
    public void settle() {
        // Forty idle-and-sleep rounds give background threads about a second of real time to post
        // results, while the looper clock stays put.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(25);
        }
        // Only a finishing activity is replaced; if it started nothing it stays, and describe
        // marks it closed.
        if (activity.isFinishing()) {
            // getNextStartedActivity consumes that Intent, so the same next page is never built
            // twice.
            Intent next = shadowOf(activity).getNextStartedActivity();
            ComponentName component = next == null ? null : next.getComponent();
            if (component != null) {
                try {
                    Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
                    activity = Robolectric.buildActivity(cls, next).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // Settling the new page too follows a chain of pages that each close and start the
                // next.
                settle();
            }
        }
    }

    public int id(String idName) {
        // Ids are looked up in the SDK's resource package, not the host app's.
        return activity.getResources().getIdentifier(idName, "id", "com.aliyun.identity.ocr");
    }

    /** What the screen shows: the page, its texts, and its shown controls and pictures by id. */
    public String describe() {
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? ", closed" : "") + "]\n");
        List<String> texts = new ArrayList<>();
        List<String> controls = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts, controls);
        out.append("  texts: ").append(texts).append('\n');
        out.append("  shown: ").append(controls).append('\n');
        if (exitCode != null) {
            out.append("  flow ended: ").append(exitCode).append('\n');
        }
        return out.toString();
    }

    private void collect(View view, List<String> texts, List<String> controls) {
        // Skipping a non-visible view also skips its whole subtree, so only what is on screen is
        // listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels land among the texts too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Only app resource ids, whose top byte is 0x7f, count, so framework ids and generated ids
        // are left out; such a view is listed when it has a click listener or is an ImageView
        // showing a drawable.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f
                && (view.hasOnClickListeners() || (view instanceof ImageView && ((ImageView) view).getDrawable() != null))) {
            controls.add(activity.getResources().getResourceEntryName(view.getId()) + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, controls);
            }
        }
    }

    public void stop() {
        objectStore.stop();
        recognition.stop();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up can still see it.
            Thread.currentThread().interrupt();
        }
    }

    static List<String> pages(String list) {
        // Splits on commas without trimming and copies into an ArrayList so the list can change;
        // an empty string gives one empty page name.
        return new ArrayList<>(Arrays.asList(list.split(",")));
    }
}
