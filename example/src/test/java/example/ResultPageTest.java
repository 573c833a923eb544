/*
 * Opens the result page directly, with an Intent that carries the time left. setUp first places
 * two fields and both side pictures into the IdentityCenter singleton and registers a flow
 * callback that records the exit code. The tests check the rows built from those fields, that
 * confirming writes edited values back into the center, and that back and the time limit each end
 * the flow with their own code.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.aliyun.identity.ocr.R;
import com.aliyun.identity.ocr.ui.IDCardResultProActivity;
import com.aliyun.identity.platform.IdentityCenter;
import com.aliyun.identity.platform.IdentityConst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** The result page as the PRO flow opens it. */
@RunWith(RobolectricTestRunner.class)
public class ResultPageTest {
    private final IdentityCenter center = IdentityCenter.getInstance();
    /**
     * Stays null until the flow callback fires; each test reads it to learn how the page ended.
     */
    private String exitCode;

    @Before
    public void setUp() {
        // A LinkedHashMap keeps insertion order, so the rows come out name then number, as the row
        // assertions expect.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("name", "ALICE");
        fields.put("number", "12345");
        center.setOcrCardProInfo(fields);
        // Blank 420x265 pictures for both sides, so both card images are shown;
        // aFrontAloneIsShownAlone clears the back one.
        center.setOcrIdCardFrontRoiBitmap(Bitmap.createBitmap(420, 265, Bitmap.Config.ARGB_8888));
        center.setOcrIdCardBackRoiBitmap(Bitmap.createBitmap(420, 265, Bitmap.Config.ARGB_8888));
        center.setFlowCallback(code -> exitCode = code);
    }

    private IDCardResultProActivity open(long timeLeft) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IDCardResultProActivity.class);
        intent.putExtra("sdkMaxTimeout", timeLeft);
        // setup() takes the activity through create, start, resume and visible, so the list has
        // laid out and bound its rows before any test reads them.
        return Robolectric.buildActivity(IDCardResultProActivity.class, intent).setup().get();
    }

    private static String text(RecyclerView list, int row, int id) {
        // Reads a row by child position, which matches the field index only while every row is
        // laid out on screen.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCardsAndFieldsAndConfirmKeepsTheEdits() {
        IDCardResultProActivity page = open(60000);
        assertTrue(page.findViewById(R.id.iv_front_card).isShown());
        assertTrue(page.findViewById(R.id.iv_back_card).isShown());
        RecyclerView list = page.findViewById(R.id.identity_ocr_result_list);
        assertEquals(2, list.getChildCount());
        assertEquals("name", text(list, 0, R.id.identity_ocr_title_view));
        assertEquals("ALICE", text(list, 0, R.id.identity_ocr_result_page_id_value));
        assertEquals("number", text(list, 1, R.id.identity_ocr_title_view));

        ((TextView) list.getChildAt(0).findViewById(R.id.identity_ocr_result_page_id_value)).setText("ALICE B");
        // Confirm reads the values from the row views, so an edit made straight on the TextView
        // ends up in the center's map.
        page.findViewById(R.id.identity_ocr_result_confirm).performClick();
        assertEquals(IdentityConst.CodeConstants.CODE_SUCCESS, exitCode);
        assertEquals("ALICE B", center.getOcrCardProInfo().get("name"));
        assertEquals("12345", center.getOcrCardProInfo().get("number"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aFrontAloneIsShownAlone() {
        center.setOcrIdCardBackRoiBitmap(null);
        IDCardResultProActivity page = open(60000);
        assertTrue(page.findViewById(R.id.iv_front_card).isShown());
        assertFalse(page.findViewById(R.id.iv_back_card).isShown());
    }

    @Test
    public void anEditWhileTheListWaitsForItsLayoutKeepsThePageWorking() {
        IDCardResultProActivity page = open(60000);
        RecyclerView list = page.findViewById(R.id.identity_ocr_result_list);
        // notifyDataSetChanged marks the list as needing a fresh layout while the old child views
        // still exist; an edit and confirm in that state must still end with success.
        list.getAdapter().notifyDataSetChanged();
        ((TextView) list.getChildAt(0).findViewById(R.id.identity_ocr_result_page_id_value)).setText("ALICE B");

        page.findViewById(R.id.identity_ocr_result_confirm).performClick();
        assertEquals(IdentityConst.CodeConstants.CODE_SUCCESS, exitCode);
    }

    @Test
    public void backEndsTheFlowWithUserBack() {
        IDCardResultProActivity page = open(60000);
        page.onBackPressed();
        assertEquals(IdentityConst.CodeConstants.CODE_USER_BACK, exitCode);
        assertTrue(page.isFinishing());
    }

    @Test
    public void theSdkTimeLeftEndsTheFlow() {
        IDCardResultProActivity page = open(30000);
        // Idling 29 of the 30 seconds brings no code; 2 more seconds pass the 30 second mark and
        // the timeout code arrives.
        ShadowLooper.idleMainLooper(29, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(null, exitCode);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(IdentityConst.CodeConstants.CODE_OCR_SDK_MAX_TIME_OUT, exitCode);
        assertTrue(page.isFinishing());
    }
}
