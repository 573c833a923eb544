/*
 * Robolectric tests that attach the fragments to a FragmentActivity's content view and drive them
 * through clicks and direct calls. The callback appends a fixed string for the few calls the tests
 * watch. Each assertion on calls therefore checks which of those calls happened, in what order,
 * and that no other watched call did.
 */
package com.aliyun.identity.ocr.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.aliyun.identity.ocr.R;
import com.aliyun.identity.ocr.ui.IOcrFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** ManualTakeFragment, and OCRResultFragment, hosted the way their caller hosts them. */
@RunWith(RobolectricTestRunner.class)
public class ManualTakeFragmentTest {
    private final List<String> calls = new ArrayList<>();
    private ManualTakeFragment fragment;

    /**
     * Methods that record nothing answer false or null.
     */
    private final IOcrFragment.IDTCallBack callBack = new IOcrFragment.IDTCallBack() {
        public boolean onDocContentGet(IOcrFragment.OcrInputContent ocrInputContent) {
            return false;
        }

        public boolean onRequestCountOverLimit() {
            return false;
        }

        public void sendResponse(String response) {
            calls.add("sendResponse " + response);
        }

        public List<byte[]> getFeedBackImage() {
            return null;
        }

        public void onReTakeClick() {
            calls.add("onReTakeClick");
        }

        public void onDocConfirm() {
            calls.add("onDocConfirm");
        }

        public void onClose() {
        }

        public void onCountDownClear() {
        }

        public void onCountDownPause() {
            calls.add("onCountDownPause");
        }

        public void onCountDownResume() {
        }
    };

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new ManualTakeFragment();
        // Set before the transaction, so the callback is already in place when the fragment builds
        // its view.
        fragment.setIDTCallBack(callBack);
        // commitNow attaches synchronously, so getView already returns the inflated layout in each
        // test.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @Test
    public void showsItsLayoutAndTheLoadingViewWhileVerifying() {
        View root = fragment.getView();
        View loading = root.findViewById(R.id.process_loading_view);

        fragment.onVerifyBegin();
        assertEquals(View.VISIBLE, loading.getVisibility());
        fragment.onVerifyEnd();
        // GONE rather than INVISIBLE, so the hidden loading view takes no space.
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void closeAsksToPauseTheCountdownAndTheFlashControlToggles() {
        fragment.getView().findViewById(R.id.fl_close).performClick();
        // A list holding exactly one entry shows the close click made no other recorded call, such
        // as a retake or confirm.
        assertEquals(List.of("onCountDownPause"), calls);

        fragment.getView().findViewById(R.id.fl_flash).performClick();
        // Each click flips the public isFlashEnabled field, which starts from false.
        assertEquals(true, fragment.isFlashEnabled);
        fragment.getView().findViewById(R.id.fl_flash).performClick();
        assertEquals(false, fragment.isFlashEnabled);
    }

    @Test
    public void theResultScreensAnswerMeansRetakeWhenCancelledAndConfirmOtherwise() {
        // Only REQUEST_GET_RESULT is answered: CANCELED maps to onReTakeClick and OK to
        // onDocConfirm, while the other request code below adds nothing.
        fragment.onActivityResult(OcrBaseFragment.REQUEST_GET_RESULT, Activity.RESULT_CANCELED, null);
        fragment.onActivityResult(OcrBaseFragment.REQUEST_GET_RESULT, Activity.RESULT_OK, null);
        fragment.onActivityResult(OcrBaseFragment.REQUEST_GET_RESULT + 1, Activity.RESULT_OK, null);
        assertEquals(List.of("onReTakeClick", "onDocConfirm"), calls);
    }

    @Test
    public void withoutACallbackOrALayoutTheFragmentsStillOpen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ManualTakeFragment alone = new ManualTakeFragment();
        OCRResultFragment result = new OCRResultFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, alone).add(android.R.id.content, result).commitNow();

        // Succeeds with no callback set, since any exception would fail the test.
        alone.getView().findViewById(R.id.fl_close).performClick(); // the exit box, before any callback
        assertTrue(result.isAdded());
        // Added yet without a view: OCRResultFragment creates no view of its own.
        assertNull(result.getView());
    }
}
