/*
 * Checks the scan page as its caller opens it: the tip text for each document, the album entry,
 * which controls each capture mode shows, the capture and overall timeouts, the exit confirmation,
 * the flashlight, and a device without a camera. The static helpers host, open, shown and text are
 * also used by CaptureFlowTest. Each test keeps its Host in a field so tearDown can stop it even
 * when an assertion fails partway through.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.identity.ocr.R;
import com.aliyun.identity.ocr.ui.CardScanProActivity;
import com.aliyun.identity.platform.IdentityConst;
import com.aliyun.identity.platform.IdentityInnerParams;
import com.aliyun.identity.platform.log.RecordService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The scan screen opened by its caller. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    /**
     * Stays null if building the host throws, which is why tearDown checks it.
     */
    private Host host;

    /**
     * Builds the host without starting it, so a test can change the environment first, as the
     * camera-less test does.
     */
    static Host host(String product, String doc, String mode, boolean album) throws Exception {
        return new Host(product, doc, mode, Arrays.asList("OCR_ID_FACE", "OCR_ID_BACK"), album);
    }

    /**
     * Opens the PT_EKYC_PRO product with a mainland ID card and the album on, already started.
     */
    static Host open(String mode) throws Exception {
        Host host = host(IdentityConst.ProductType.PT_EKYC_PRO, IdentityConst.CardType.CT_CHINESE_MAINLAND_CARD, mode, true);
        host.start();
        return host;
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    static boolean shown(Host host, int id) {
        // isShown is true only when the view and all its ancestors are visible and attached.
        return host.activity.findViewById(id).isShown();
    }

    static String text(Host host, int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheSidesTipAlbumEntryAndTheControlsOfItsMode() throws Exception {
        host = open("shoot");
        assertEquals("Place the front of your ID card inside the frame", text(host, R.id.identity_ocr_front_card_tips_text_view));
        assertTrue(shown(host, R.id.ll_select_photo));
        assertTrue(shown(host, R.id.identity_ocr_btn_take_photo));
        assertFalse(shown(host, R.id.ll_auto_scan_take));
        assertTrue(host.camera() != null && shadowOf(host.camera()).isPreviewing());
        // Each mode opens on a new host, so the previous one is stopped here; tearDown stops the
        // last.
        host.stop();

        host = open("scan");
        assertFalse(shown(host, R.id.identity_ocr_btn_take_photo));
        assertFalse(shown(host, R.id.ll_auto_scan_take));
        host.stop();

        host = open("auto");
        assertFalse(shown(host, R.id.identity_ocr_btn_take_photo));
        assertTrue(shown(host, R.id.ll_auto_scan_take));
        assertEquals("Take photo", text(host, R.id.identity_ocr_auto_take_tips));
    }

    @Test
    public void aPassportGetsItsOwnTipAndTheAlbumEntryFollowsTheSetting() throws Exception {
        host = host(IdentityConst.ProductType.PT_EKYC_PRO, IdentityConst.CardType.CT_PASSPORT, "shoot", false);
        host.start();
        assertEquals("Place the photo page of your passport inside the frame", text(host, R.id.identity_ocr_front_card_tips_text_view));
        assertFalse(shown(host, R.id.ll_select_photo));
    }

    @Test
    public void theModeSwitchTogglesBetweenScanAndManual() throws Exception {
        host = open("auto");
        host.tap("ll_auto_scan_take");
        assertTrue(shown(host, R.id.identity_ocr_btn_take_photo));
        assertEquals("Scan", text(host, R.id.identity_ocr_auto_take_tips));

        host.tap("ll_auto_scan_take");
        assertFalse(shown(host, R.id.identity_ocr_btn_take_photo));
        assertEquals("Take photo", text(host, R.id.identity_ocr_auto_take_tips));
    }

    @Test
    public void theCaptureTimeoutShowsItsDialogAndTheSdkLimitEndsTheFlow() throws Exception {
        host = open("shoot");
        // Waiting out the per-side capture timeout shows its dialog and uses one retry, but does
        // not end the flow.
        host.waitSeconds(IdentityInnerParams.CARD_OCR_TIME_OUT_PERIOD);
        assertTrue(shown(host, R.id.identity_alert_overlay));
        assertEquals("Time is up for this side", text(host, R.id.identity_alert_title));
        assertEquals(IdentityInnerParams.MAX_ERROR_TIMES - 1, (int) ReflectionHelpers.getField(host.activity, "ocrRetryCnt"));
        assertNull(host.exitCode);

        // Adds the rest of the 120 seconds from opening, and the overall limit ends the flow with
        // its own code even though the dialog is still up.
        host.waitSeconds(120 - IdentityInnerParams.CARD_OCR_TIME_OUT_PERIOD);
        assertEquals(IdentityConst.CodeConstants.CODE_OCR_SDK_MAX_TIME_OUT, host.exitCode);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void closeAndBackAskFirstThenEndTheFlowWithUserBack() throws Exception {
        host = open("shoot");
        host.tap("identity_ocr_img_comm_close");
        assertEquals("Exit the verification?", text(host, R.id.identity_alert_title));
        // After cancel the page goes back to capturing, so the side timeout still fires.
        host.tap("identity_alert_cancel");
        assertFalse(shown(host, R.id.identity_alert_overlay));
        host.waitSeconds(IdentityInnerParams.CARD_OCR_TIME_OUT_PERIOD);
        assertEquals("Time is up for this side", text(host, R.id.identity_alert_title));
        host.tap("identity_alert_confirm");
        host.back();
        host.tap("identity_alert_cancel");
        host.waitSeconds(IdentityInnerParams.CARD_OCR_TIME_OUT_PERIOD);
        // Only the two capture timeouts use retries, so opening the exit dialog with back and
        // cancelling it uses none.
        assertEquals("one capture timeout after back and cancel", IdentityInnerParams.MAX_ERROR_TIMES - 2, (int) ReflectionHelpers.getField(host.activity, "ocrRetryCnt"));
        host.tap("identity_alert_confirm");

        host.back();
        assertEquals("Exit the verification?", text(host, R.id.identity_alert_title));
        host.tap("identity_alert_confirm");
        assertEquals(IdentityConst.CodeConstants.CODE_USER_BACK, host.exitCode);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void theFloodlightTogglesTheFlashAndItsIcon() throws Exception {
        host = open("shoot");
        ImageView icon = host.activity.findViewById(R.id.identity_ocr_img_comm_light_real);
        host.tap("identity_ocr_img_comm_camera_floodlight");
        // FLASH_MODE_TORCH keeps the light on; the icon is checked by the resource id its drawable
        // was created from.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, host.camera().getParameters().getFlashMode());
        assertEquals(R.drawable.identity_ocr_img_comm_floodlight_open, shadowOf(icon.getDrawable()).getCreatedFromResId());

        host.tap("identity_ocr_img_comm_camera_floodlight");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, host.camera().getParameters().getFlashMode());
        assertEquals(R.drawable.identity_ocr_img_comm_floodlight_close, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutACameraThePageFinishesWithTheCode() throws Exception {
        host = host(IdentityConst.ProductType.PT_EKYC_PRO, IdentityConst.CardType.CT_CHINESE_MAINLAND_CARD, "shoot", true);
        // Removing all camera info makes opening the camera fail at start. The page then finishes
        // and records a cameraError entry containing 100.
        ShadowCamera.clearCameraInfo();
        host.start();
        assertTrue(host.activity.isFinishing());
        assertTrue(RecordService.getInstance().getRecords().stream().anyMatch(r -> r.contains("cameraError") && r.contains("100")));
        ((CardScanProActivity) host.activity).onDestroy(); // the system destroys the finished page
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertNull("the SDK limit ended with the page", host.exitCode);
    }

    @Test
    public void theFaceModuleIsNotThereSoStartingItIsRecordedAsAnError() throws Exception {
        host = open("shoot");
        ((com.aliyun.identity.ocr.ui.CardScanProActivity) host.activity).onClickStartFaceView();
        // The most recent record is the one written by onClickStartFaceView.
        String last = RecordService.getInstance().getRecords().get(RecordService.getInstance().getRecords().size() - 1);
        assertTrue(last, last.startsWith("LOG_ERROR onClickStartFaceView") && last.contains("error"));
    }
}
