/*
 * Entry point that hands its arguments to ScanRun through a system property, runs ScanRun under
 * JUnit, prints any failure traces and exits 0 on success and 1 otherwise.
 */
package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the scan screen under Robolectric, with Host playing the caller and the device,
 * and carries out the steps given, printing what the screen shows after each.
 *
 * <pre>
 * ScanExample "[setting=value ...] [step ...]"
 *   settings: product=eKYC_PRO  doc=00000006 (00000001 passport)  mode=shoot|scan|auto
 *             pages=OCR_ID_FACE,OCR_ID_BACK  album=on|off
 *   steps:    feed:IMAGE  (the camera sees the image file)     tap:ID   (tap the view with that id name)
 *             back        (the back key)                       wait:S   (let S seconds pass)
 *             pick:IMAGE  (the album picker answers that file) pick:cancel
 * </pre>
 */
public class ScanExample {

    public static void main(String[] args) {
        // Arguments are joined with spaces, so several arguments and one quoted argument arrive
        // the same: doc=00000001 feed:a.png either way.
        System.setProperty("example.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(ScanRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
