/*
 * Robolectric tests of IdentityDocService that feed it synthetic NV21 frames and watch a listener
 * whose latches record each kind of callback. DebugToolDocService's static events list and gate
 * latch are shared across tests. setUp therefore clears them, and tearDown drops the gate and
 * releases the service. start() requires init to succeed with the listener and the algorithm
 * config under test.
 */
package com.aliyun.identity.service.ocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import com.aliyun.identity.base.IDocCallback;
import com.aliyun.identity.base.algorithm.doc.Attr;
import com.aliyun.identity.base.algorithm.doc.Frame;
import com.aliyun.identity.base.algorithm.doc.Info;
import com.aliyun.identity.base.algorithm.doc.State;
import com.aliyun.identity.tools.DebugToolDocService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IdentityDocServiceTest {
    /**
     * A config carrying a points key; the other tests pass "{}" or null to leave that key out.
     */
    private static final String POINTS = "{\"points\":[0.1,0.2,0.9,0.2,0.9,0.6,0.1,0.6]}";

    private final IdentityDocService service = new IdentityDocService();
    private final Listener listener = new Listener();

    /**
     * Each latch starts at 1, so await returns after the first callback of its kind, and a count
     * still at 1 proves none came. The volatile fields make values written on the callback thread
     * visible to the test thread.
     */
    static class Listener implements IDocCallback {
        final CountDownLatch completed = new CountDownLatch(1);
        final CountDownLatch updated = new CountDownLatch(1);
        final CountDownLatch event = new CountDownLatch(1);
        volatile Bitmap bitmap;
        volatile Attr attr;
        volatile String thread;
        volatile int eventCode;

        public void preProcess() {
        }

        public boolean processImage(Frame frame) {
            return false;
        }

        public boolean onComplete(Bitmap content, Attr attr) {
            this.bitmap = content;
            this.attr = attr;
            this.thread = Thread.currentThread().getName();
            completed.countDown();
            return false;
        }

        public boolean onStateUpdated(State state, Attr attr, Map<String, Object> extraInfo) {
            updated.countDown();
            return false;
        }

        public boolean onEvent(int eventCode, String message) {
            this.eventCode = eventCode;
            event.countDown();
            return false;
        }
    }

    /** An NV21 frame, dark, with a bright box from (left, top) to (right, bottom) when right > left. */
    static Frame frame(int width, int height, int left, int top, int right, int bottom) {
        // NV21 takes width*height*3/2 bytes: 320 by 240 gives 76800 luma bytes and 38400 chroma
        // bytes.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The bounds are inclusive, so 80..239 spans 160 pixels. With right below left, as
                // in (0, 0, -1, -1), no pixel matches and the frame stays all dark.
                boolean card = x >= left && x <= right && y >= top && y <= bottom;
                data[y * width + x] = (byte) (card ? 230 : 20);
            }
        }
        return new Frame(data, width, height, 90, 0, 0);
    }

    @Before
    public void setUp() {
        DebugToolDocService.events.clear();
        DebugToolDocService.gate = null;
    }

    @After
    public void tearDown() {
        DebugToolDocService.gate = null;
        service.release();
    }

    private void start(String algorithmConfig) {
        assertTrue(service.init(RuntimeEnvironment.getApplication(), listener, algorithmConfig, null, null));
    }

    @Test
    public void aFoundCardCompletesOnTheCallbackThreadWithTheFrameAndCorners() throws Exception {
        start(POINTS);
        assertTrue(service.processImage(frame(320, 240, 80, 60, 239, 179)));

        assertTrue(listener.completed.await(5, TimeUnit.SECONDS));
        // The completion arrives on the service's "DocCallbackQueue" thread, not on the test
        // thread.
        assertEquals("DocCallbackQueue", listener.thread);
        assertEquals(320, listener.bitmap.getWidth());
        assertEquals(240, listener.bitmap.getHeight());
        // The corners are the box's inclusive edges in top-left, top-right, bottom-right,
        // bottom-left order, matched exactly.
        assertArrayEquals(new float[]{80, 60, 239, 60, 239, 179, 80, 179}, listener.attr.points, 0f);
    }

    @Test
    public void aFrameWithoutACardOnlyUpdatesTheState() throws Exception {
        start(POINTS);
        assertTrue(service.processImage(frame(320, 240, 0, 0, -1, -1)));

        assertTrue(listener.updated.await(5, TimeUnit.SECONDS));
        // The state update came, and no completion had arrived by then.
        assertEquals(1, listener.completed.getCount());
    }

    @Test
    public void configWithoutPointsIsEventMinusFourToEveryListener() throws Exception {
        start("{}");

        assertTrue(listener.event.await(5, TimeUnit.SECONDS));
        // Without a points key, init still succeeds and event -4 follows with no frame sent.
        assertEquals(-4, listener.eventCode);
        service.release(); // waits for the processing thread, which tells the debug tool last
        // Exactly one event, -4, reached the debug tool.
        assertEquals(Arrays.asList(-4), DebugToolDocService.events);
    }

    @Test
    public void noAlgorithmConfigIsEventMinusFourToo() throws Exception {
        start(null);

        assertTrue(listener.event.await(5, TimeUnit.SECONDS));
        assertEquals(-4, listener.eventCode);
    }

    @Test
    public void aSecondFrameWhileOneIsInFlightIsRefused() throws Exception {
        start(POINTS);
        // The gate is opened only after both calls; the second frame is refused, and the first
        // still completes once the gate opens.
        DebugToolDocService.gate = new CountDownLatch(1);
        Frame card = frame(320, 240, 80, 60, 239, 179);

        assertTrue(service.processImage(card));
        assertFalse(service.processImage(card));
        DebugToolDocService.gate.countDown();
        assertTrue(listener.completed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void afterReleaseResultsReachNobody() throws Exception {
        start(POINTS);
        service.release();
        service.release(); // a second release returns at once

        Frame card = frame(320, 240, 80, 60, 239, 179);
        service.processImage(card);
        // handleFinish and handleEvent are called directly, showing that results delivered after
        // release reach no listener either.
        service.handleFinish(0, new Info(card, new Attr()));
        service.handleEvent(-1, "after release");

        // Half a second passes without a completion, the bitmap stays null and the event latch is
        // untouched, so the listener got nothing.
        assertFalse(listener.completed.await(500, TimeUnit.MILLISECONDS));
        assertNull(listener.bitmap);
        assertEquals("release forgets the listeners", 1, listener.event.getCount());
    }
}
