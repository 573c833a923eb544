/*
 * Drives the album path of the scan screen through Host: tapping ll_select_photo, answering the
 * picker, then checking what IdentityCenter kept, what landed in the cache folders and what the
 * screen shows. Each test opens its own Host for a PRO flow with two ID sides and the album icon
 * on, and tearDown stops its servers.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static example.ScanScreenTest.shown;
import static example.ScanScreenTest.text;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;

import com.aliyun.identity.ocr.R;
import com.aliyun.identity.platform.IdentityCenter;
import com.aliyun.identity.platform.IdentityConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

/** A picture from the album. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final IdentityCenter center = IdentityCenter.getInstance();
    private Host host;

    @Before
    public void setUp() {
        // IdentityCenter is one shared instance, so these results are cleared first to keep an
        // earlier run from satisfying the assertions.
        center.setOcrCardProInfo(null);
        center.setOcrIdCardOriginOss(null, true);
        center.setAlbumPhotoSuccess(false);
    }

    @After
    public void tearDown() {
        // host stays null when the Host constructor threw, and then there are no servers to stop.
        if (host != null) {
            host.stop();
        }
    }

    private void open(String mode) throws Exception {
        host = new Host(IdentityConst.ProductType.PT_EKYC_PRO, IdentityConst.CardType.CT_CHINESE_MAINLAND_CARD, mode,
                Arrays.asList("OCR_ID_FACE", "OCR_ID_BACK"), true);
        host.start();
    }

    /** A JPEG of noise, which compresses badly. */
    static File jpeg(TemporaryFolder folder, int width, int height) throws Exception {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same noise, and so the same file size, on every run.
        Random random = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // TYPE_INT_RGB ignores the top byte of each random int.
                picture.setRGB(x, y, random.nextInt());
            }
        }
        // newFile creates an empty file with a unique name and no image extension; ImageIO writes
        // the JPEG into it.
        File file = folder.newFile();
        ImageIO.write(picture, "jpg", file);
        return file;
    }

    /** Chooses the picture from the album. */
    static void pick(Host host, File picture) {
        // When the tap opens no picker, Host.pick returns false and nothing is answered; this
        // helper ignores that result.
        host.tap("ll_select_photo");
        host.pick(Uri.fromFile(picture));
    }

    @Test
    public void aPickedPictureIsCompressedUnderTheLimitAndSubmittedAtOnceWithoutAnOrigin() throws Exception {
        open("shoot");
        File large = jpeg(folder, 1200, 750);
        // Checks the premise: the noise JPEG must start over the 512000-byte limit for the
        // compression check to mean anything.
        assertTrue(large.length() > 512000);
        host.tap("ll_select_photo");
        // peek leaves the request in place, so host.pick below can still answer it.
        Intent picker = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());

        host.pick(Uri.fromFile(large));
        // The compressed copy goes to the compress folder in the app's cache directory; exactly
        // one file there shows one compression result.
        File[] compressed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "compress").listFiles();
        assertEquals(1, compressed.length);
        assertTrue(compressed[0].length() <= 512000);
        // The first configured page, OCR_ID_FACE, is the side submitted, and the size recorded is
        // the picture's own 1200 by 750.
        assertEquals("OCR_ID_FACE", center.getOcrCardProInfo().get("side"));
        assertEquals("1200x750", center.getOcrCardProInfo().get("pictureSize"));
        assertTrue(center.isAlbumPhotoSuccess());
        // setUp set the origin to null, so null here shows that the album path stored none.
        assertNull(center.getOcrIdCardOriginOss());
    }

    @Test
    public void refusedPermissionShowsTheMessageBox() throws Exception {
        open("shoot");
        // Only the photo permission is denied; the camera permission Host granted stays, so only
        // the album request is affected.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        host.tap("ll_select_photo");
        String[] asked = shadowOf(host.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked[0]);

        // The test answers the request itself, with request code 3000 and a denial for the one
        // permission asked.
        host.activity.onRequestPermissionsResult(3000, asked, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertEquals("Allow access to your photos to choose a picture from the album.", text(host, R.id.identity_alert_title));
        // Whatever was started next for a result, it is not the ACTION_PICK picker.
        assertNotEquals(Intent.ACTION_PICK, shadowOf(host.activity).peekNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aContentPictureIsCopiedToTheCacheFirst() throws Exception {
        open("shoot");
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the 800x500 JPEG for that content URI, the kind of URI a
        // media picker returns.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(jpeg(folder, 800, 500)));
        host.tap("ll_select_photo");
        host.pick(uri);

        // One file in takephoto_cache shows the content was copied locally, and the recorded size
        // matches the JPEG.
        String[] copies = new File(RuntimeEnvironment.getApplication().getCacheDir(), "takephoto_cache").list();
        assertEquals(1, copies.length);
        assertEquals("800x500", center.getOcrCardProInfo().get("pictureSize"));
    }

    @Test
    public void exifRotationTurnsALandscapePictureUpright() throws Exception {
        open("shoot");
        File picture = jpeg(folder, 800, 500);
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        // The pixels stay 800x500; only the EXIF tag says to turn them by 90 degrees.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        host.tap("ll_select_photo");
        host.pick(Uri.fromFile(picture));

        Bitmap shown = ((BitmapDrawable) ((ImageView) host.activity.findViewById(R.id.identity_ocr_photo_taken_background)).getDrawable()).getBitmap();
        // Width and height are swapped to 500 by 800, so the tag was applied before display.
        assertEquals(500, shown.getWidth());
        assertEquals(800, shown.getHeight());
        // The turned, now portrait picture is then rejected as the wrong document type.
        assertEquals("a portrait picture is the wrong type", "Wrong document type", text(host, R.id.identity_alert_title));
        host.tap("identity_alert_cancel");
        // Cancelling the alert ends the flow, and the flow callback set in Host records the
        // type-error code.
        assertEquals(IdentityConst.CodeConstants.CODE_OCR_ID_TYPE_ERROR, host.exitCode);
    }

    @Test
    public void cancellingThePickerResumesScanning() throws Exception {
        // Scan mode, so the screen keeps reading preview frames.
        open("scan");
        host.tap("ll_select_photo");
        assertNotNull(shadowOf(host.activity).peekNextStartedActivityForResult());
        // A null picture answers the picker with RESULT_CANCELED and no data.
        host.pick(null);

        // The screen reacts to a frame fed after the cancel, which shows scanning was not left
        // paused.
        host.feed(CaptureFlowTest.card());
        assertTrue(shown(host, R.id.identity_ocr_auto_phone_bg));
    }
}
