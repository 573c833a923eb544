/*
 * Drives a whole capture under Robolectric. Each test opens a Host for a product and capture mode,
 * feeds it a painted frame, taps the shutter and submit buttons, and then checks three things:
 * what the shared IdentityCenter singleton holds, what landed in the object store, and which page
 * comes next. IdentityCenter is one instance shared by every test, so setUp clears the stored
 * sides and both width limits before each test. tearDown stops whichever host the test opened. The
 * shown and text helpers come from ScanScreenTest through static imports.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static example.ScanScreenTest.shown;
import static example.ScanScreenTest.text;

import android.app.Activity;
import android.graphics.Bitmap;

import com.aliyun.identity.ocr.IdentityScanView;
import com.aliyun.identity.ocr.R;
import com.aliyun.identity.ocr.ui.IDCardResultProActivity;
import com.aliyun.identity.platform.IdentityCenter;
import com.aliyun.identity.platform.IdentityConst;
import com.aliyun.identity.platform.IdentityInnerParams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/** Capturing and submitting sides through the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class CaptureFlowTest {
    /**
     * Gives each test a fresh directory for the album pictures that AlbumTest.jpeg writes; the
     * rule removes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The singleton is read and written directly, so a value set in one test survives into the
     * next unless setUp resets it.
     */
    private final IdentityCenter center = IdentityCenter.getInstance();
    /**
     * Assigned only by open. tearDown calls stop on it unconditionally, so every test must call
     * open first or tearDown throws a NullPointerException.
     */
    private Host host;

    /** A light card held in front of a dark background, as the screen shows it. */
    static BufferedImage card() {
        // A 480x640 portrait frame. A dark fill covers all of it, then a light rectangle from
        // (40,200) to (440,450) gives a 400x250 card, a height-to-width ratio of 0.625.
        BufferedImage picture = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(30, 30, 40));
        g.fillRect(0, 0, 480, 640);
        g.setColor(new Color(230, 230, 220));
        g.fillRect(40, 200, 400, 250);
        g.dispose();
        return picture;
    }

    /**
     * Order matters. The frame has to be fed before the shutter tap so the photo has content, and
     * the submit button only appears once a photo is taken, as the first test checks.
     */
    static void capture(Host host) {
        host.feed(card());
        host.tap("identity_ocr_btn_take_photo");
        host.tap("identity_ocr_btn_submit_photo");
    }

    @Before
    public void setUp() {
        // Resets every side and both width limits so results left by an earlier test cannot
        // satisfy this test's assertions.
        center.setOcrCardProInfo(null);
        center.setOcrIdCardFront(null);
        center.setOcrIdCardBack(null);
        center.setOcrIdCardOriginOss(null, true);
        center.setPictureMaxWidth(0);
        center.setOriPicMaxWidth(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Host open(String product, String mode) throws Exception {
        // Every test asks for the front side and then the back side with the album entry on; only
        // the product and the mode vary.
        host = new Host(product, IdentityConst.CardType.CT_CHINESE_MAINLAND_CARD, mode, Arrays.asList("OCR_ID_FACE", "OCR_ID_BACK"), true);
        host.start();
        return host;
    }

    @Test
    public void aManualShotIsShownCroppedToTheHoleAndScaledToTheConfiguredWidths() throws Exception {
        open(IdentityConst.ProductType.PT_EKYC_PRO, "shoot");
        // Set after open but before the shot, so both widths apply to this capture.
        center.setPictureMaxWidth(300);
        center.setOriPicMaxWidth(400);
        host.feed(card());
        host.tap("identity_ocr_btn_take_photo");

        assertTrue(shown(host, R.id.identity_ocr_photo_taken_background));
        assertTrue(shown(host, R.id.identity_ocr_btn_submit_photo));
        assertFalse(shown(host, R.id.identity_ocr_btn_take_photo));
        assertEquals("Check that the front is sharp and complete, then submit", text(host, R.id.identity_ocr_photo_taken_tips));
        // Private activity fields are read by reflection, so these names must match the activity's
        // field names exactly.
        Bitmap photo = ReflectionHelpers.getField(host.activity, "ocrPhotoTakenPicture");
        Bitmap crop = ReflectionHelpers.getField(host.activity, "ocrCropBitmap");
        Bitmap origin = ReflectionHelpers.getField(host.activity, "ocrOriginBitmap");
        // The photo shown on screen keeps the full 480x640 frame; only the crop and the origin are
        // scaled.
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        assertEquals(300, crop.getWidth());
        IdentityScanView mask = host.activity.findViewById(R.id.identity_ocr_identity_scan_view);
        // Converts the hole from view pixels to photo pixels using the view-to-photo ratio on each
        // axis. The crop keeps the hole's shape, so its height must be 300 times hole height over
        // hole width, within 2 pixels for rounding.
        double holeInPhotoWidth = mask.getHoleWidth() / mask.getWidth() * 480;
        double holeInPhotoHeight = mask.getHoleHeight() / mask.getHeight() * 640;
        assertEquals(300 * holeInPhotoHeight / holeInPhotoWidth, crop.getHeight(), 2);
        // The origin is scaled to 400 wide and keeps the frame's shape: 400*640/480 in integer
        // math is 533, checked within 1.
        assertEquals(400, origin.getWidth());
        assertEquals(400 * 640 / 480, origin.getHeight(), 1);
    }

    @Test
    public void aProFlowStoresBothSidesMergedAndOpensTheResultPage() throws Exception {
        Activity scanPage = open(IdentityConst.ProductType.PT_EKYC_PRO, "shoot").activity;
        capture(host);

        // The crop's object key comes from the center, inside the "identity-example" bucket.
        byte[] storedCrop = host.objectStore.get("identity-example", center.getOcrIdCardFrontOss());
        assertNotNull(storedCrop);
        // A JPEG starts with the bytes FF D8. Masking with 0xff compares the bytes as unsigned
        // values, and the stored crop must not start that way.
        assertFalse("the crop is stored encrypted", (storedCrop[0] & 0xff) == 0xff && (storedCrop[1] & 0xff) == 0xd8);
        assertNotNull(host.objectStore.get("identity-example", center.getOcrIdCardOriginOss()));
        Map<String, Object> front = center.getOcrCardProInfo();
        Bitmap crop = center.getOcrIdCardFrontRoiBitmap();
        assertEquals("OCR_ID_FACE", front.get("side"));
        assertEquals(crop.getWidth() + "x" + crop.getHeight(), front.get("pictureSize"));
        // After the front alone the issuer is still empty, which lets the merge check below show
        // the back filling it in.
        assertEquals("", front.get("issuer"));
        assertNotNull(center.getOcrIdCardFrontFullBitmap());

        // One second lets the page switch to the back side before the second capture.
        host.waitSeconds(1);
        assertEquals("Place the back of your ID card inside the frame", text(host, R.id.identity_ocr_front_card_tips_text_view));
        capture(host);
        Map<String, Object> merged = center.getOcrCardProInfo();
        // The merged map keeps every value the front had and takes from the back only the keys the
        // front left empty.
        assertEquals("the front's values win", "OCR_ID_FACE", merged.get("side"));
        assertTrue("the back fills what the front left empty", ((String) merged.get("issuer")).startsWith("ISSUER-"));
        assertNotNull(host.objectStore.get("identity-example", center.getOcrIdCardBackOss()));
        assertNotNull(center.getOcrIdCardBackRoiBitmap());

        host.waitSeconds(1);
        assertTrue(scanPage.isFinishing());
        assertTrue(host.activity instanceof IDCardResultProActivity);
        // The result page receives the time remaining in milliseconds. It must be positive and
        // below 120000, since part of the limit has already been spent.
        long timeLeft = host.activity.getIntent().getLongExtra("sdkMaxTimeout", -1);
        assertTrue(String.valueOf(timeLeft), timeLeft > 0 && timeLeft < 120000);
    }

    @Test
    public void otherProductsKeepEachSideAsItsOwnInfo() throws Exception {
        // Any product other than PT_EKYC_PRO keeps each side in its own object and never fills the
        // merged info.
        open("eKYC_STANDARD", "shoot");
        capture(host);

        assertEquals("OCR_ID_FACE", center.getOcrIdCardFront().ocrResult.ocrResult.get("side"));
        assertNull(center.getOcrCardProInfo());
        assertNotNull(center.getOcrIdCardFrontRoiBitmap());
        host.waitSeconds(1);
        assertEquals("Place the back of your ID card inside the frame", text(host, R.id.identity_ocr_front_card_tips_text_view));
        capture(host);
        host.waitSeconds(1);
        // For this product the scan page ends the flow with success after the back side, instead
        // of opening a result page.
        assertEquals("the last page ends the flow", IdentityConst.CodeConstants.CODE_SUCCESS, host.exitCode);
        assertTrue(host.activity.isFinishing());
        assertEquals("OCR_ID_BACK", center.getOcrIdCardBack().ocrResult.ocrResult.get("side"));
        assertNotNull(center.getOcrIdCardBackRoiBitmap());
    }

    /** A recognition service that fails every request with HTTP 500, as the stand-in cannot be brought to. */
    static HttpServer failingServer() throws Exception {
        // Port 0 lets the system pick a free port on loopback. The handler answers every path with
        // status 500 and a short JSON body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"errorCode\":\"SERVER_ERROR\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            // Closing the response body through try-with-resources completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Checks the dialog title and the activity's remaining retry count, confirms the dialog, and
     * expects the page back on the front side with the shutter shown and submit hidden.
     */
    private void retryRestoresTheSide(String dialogTitle, int retriesLeft) {
        assertEquals(dialogTitle, text(host, R.id.identity_alert_title));
        assertEquals(retriesLeft, (int) ReflectionHelpers.getField(host.activity, "ocrRetryCnt"));
        host.tap("identity_alert_confirm");
        assertTrue(shown(host, R.id.identity_ocr_btn_take_photo));
        assertFalse(shown(host, R.id.identity_ocr_btn_submit_photo));
        assertEquals("Place the front of your ID card inside the frame", text(host, R.id.identity_ocr_front_card_tips_text_view));
    }

    @Test
    public void failedRecognitionsUseUpRetriesUntilTheTimeoutBoxEndsTheFlow() throws Exception {
        open(IdentityConst.ProductType.PT_EKYC_PRO, "shoot");
        // Counts down alongside the activity. The pre-decrement in each check is the count
        // expected after a failure that uses a retry.
        int retries = IdentityInnerParams.MAX_ERROR_TIMES;

        // A 500x800 album picture is expected to be refused as the wrong document type, which uses
        // one retry.
        AlbumTest.pick(host, AlbumTest.jpeg(folder, 500, 800));
        retryRestoresTheSide("Wrong document type", --retries);

        // A 150 pixel width limit gets the submitted crop refused with the framing hint. The limit
        // goes back to 0 afterwards so later captures are not shrunk.
        center.setPictureMaxWidth(150);
        capture(host);
        retryRestoresTheSide("Place the document inside the frame, on a plain background, in good light.", --retries);
        center.setPictureMaxWidth(0);

        HttpServer failing = failingServer();
        // Points recognition at the failing server, so an HTTP 500 answer shows as an unreadable
        // document and uses a retry.
        center.setOcrServiceUrl("http://127.0.0.1:" + failing.getAddress().getPort() + "/ocr");
        capture(host);
        retryRestoresTheSide("The document could not be read", --retries);

        // With the server stopped the connection fails and a network error appears. Confirming
        // tries again without using a retry, and the error returns while the server stays down.
        failing.stop(0);
        AlbumTest.pick(host, AlbumTest.jpeg(folder, 600, 560));
        assertEquals("Network error", text(host, R.id.identity_alert_title));
        host.tap("identity_alert_confirm");
        assertEquals("a network retry uses no retry", retries, (int) ReflectionHelpers.getField(host.activity, "ocrRetryCnt"));
        assertEquals("Network error", text(host, R.id.identity_alert_title));

        // Once the URL points back at the host's recognition service, confirming sends the request
        // again; this answer is still unreadable and uses a retry.
        center.setOcrServiceUrl(host.recognition.getUrl());
        host.tap("identity_alert_confirm");
        retryRestoresTheSide("The document could not be read", --retries);

        // With the retries spent, the next capture shows the final dialog, and confirming it ends
        // the flow with CODE_OUT_TIME.
        capture(host);
        assertEquals("Too many attempts", text(host, R.id.identity_alert_title));
        host.tap("identity_alert_confirm");
        assertEquals(IdentityConst.CodeConstants.CODE_OUT_TIME, host.exitCode);
    }

    @Test
    public void aScannedCardSlidesInOverTheMaskAndAFrameWithoutOneChangesNothing() throws Exception {
        open(IdentityConst.ProductType.PT_EKYC_PRO, "scan");
        // A freshly made BufferedImage is all black and holds no card, so in scan mode it must
        // leave the screen unchanged.
        BufferedImage empty = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        host.feed(empty);
        assertFalse(shown(host, R.id.identity_ocr_auto_phone_bg));
        assertFalse(shown(host, R.id.identity_ocr_btn_submit_photo));

        // In scan mode a frame showing a card is taken without any shutter tap: the card appears
        // over the mask and submit is offered.
        host.feed(card());
        assertTrue(shown(host, R.id.identity_ocr_auto_phone_bg));
        assertTrue(shown(host, R.id.identity_ocr_btn_submit_photo));
        assertEquals("Check that the front is sharp and complete, then submit", text(host, R.id.identity_ocr_photo_taken_tips));

        host.tap("identity_ocr_btn_submit_photo");
        assertEquals("OCR_ID_FACE", center.getOcrCardProInfo().get("side"));
    }
}
