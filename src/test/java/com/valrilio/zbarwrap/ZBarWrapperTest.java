/*
 * Runs ZBarWrapper under Robolectric against a shadowed Camera. Each test starts the scanner
 * inside a RelativeLayout, feeds it preview frames, clicks or focus callbacks through
 * ShadowCamera, and then checks two things: the events that the ZBarWrapperI callback recorded,
 * and whether the camera was released and the parent emptied. The anonymous wrapper subclass keeps
 * the camera that the wrapper opens, so tests can reach its shadow. Frames are drawn with AWT as
 * 640x480 grey bytes to match the size given to surfaceChanged.
 */
package com.valrilio.zbarwrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The Config annotation swaps in ShadowDisplaySurfaceView for every SurfaceView, including the one
 * inside CameraPreview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZBarWrapperTest.ShadowDisplaySurfaceView.class)
public class ZBarWrapperTest {
    /** The display's part: a holder that gives the preview a Surface, as a device's does. */
    @Implements(SurfaceView.class)
    public static class ShadowDisplaySurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadow, so repeated getHolder calls return the same object, while
         * getSurface builds a fresh Surface on each call.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        };

        /**
         * The Implementation annotation routes SurfaceView.getHolder to this method instead of the
         * shadow's default holder.
         */
        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * Holds callback calls in order, so tests can assert both which calls happened and how many,
     * as an exact list.
     */
    private final List<String> events = new ArrayList<>();
    private final ZBarWrapperI callback = new ZBarWrapperI() {
        public void barcodeRead(String sBarCode) {
            events.add("read:" + sBarCode);
        }

        public void barcodeCanceled() {
            events.add("canceled");
        }
    };
    private Activity activity;
    private RelativeLayout parent;
    private Camera camera;
    /**
     * The assignment passes the wrapper's own camera through unchanged; camera stays null until
     * the wrapper asks for one, which the refusal test relies on.
     */
    private final ZBarWrapper wrapper = new ZBarWrapper() {
        @Override
        public Camera getCameraInstance() {
            return camera = super.getCameraInstance();
        }
    };

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so views can be attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        // Reports a camera by default; the refusal test turns this off to reach the no-camera
        // path.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** Starts the scanner and lets the display create and size the preview's surface. */
    private void start(int codeFlags) throws Exception {
        // The flags choose the symbologies: the tests show 2 reads QR but ignores Code 39, and 1
        // reads Code 39.
        wrapper.startScanner(activity, parent, "#202020", "#FFFFFF", codeFlags, 1, 1, callback);
        // Fails with a ClassCastException if the preview is no longer the first child of the 9004
        // frame.
        CameraPreview preview = (CameraPreview) ((FrameLayout) parent.findViewById(9004)).getChildAt(0);
        // Robolectric does not fire surface callbacks itself, so they are called here; the 640x480
        // size matches the bytes built by frame().
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 640, 480);
    }

    /** A Y800 frame at the 640x480 preview size: the named code on white, or white alone. */
    private static byte[] frame(String code) throws Exception {
        // TYPE_BYTE_GRAY stores one byte per pixel, row by row, which is the Y800 layout: 640 *
        // 480 = 307200 bytes.
        BufferedImage grey = new BufferedImage(640, 480, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = grey.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 640, 480);
        if (code != null) {
            // The code image is read from the test resources and drawn at 200,150 on the white
            // field; a missing resource makes ImageIO.read throw.
            g.drawImage(ImageIO.read(ZBarWrapperTest.class.getResource("/codes/" + code)), 200, 150, null);
        }
        g.dispose();
        // Returns the raster's backing array itself rather than a copy.
        return ((DataBufferByte) grey.getRaster().getDataBuffer()).getData();
    }

    /**
     * Teardown means the camera is released and every view the scanner added is gone.
     */
    private void assertTornDown() {
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void startFillsTheParentWithTheScannerControls() throws Exception {
        // Judging by the other tests, 9002 is the cancel control and 9003 the flash control, both
        // inside bar 9001, while 9004 holds the preview.
        start(2);
        assertNotNull(parent.findViewById(9000));
        RelativeLayout bar = parent.findViewById(9001);
        assertNotNull(bar.findViewById(9002));
        assertNotNull(bar.findViewById(9003));
        FrameLayout frame = parent.findViewById(9004);
        assertTrue(frame.getChildAt(0) instanceof CameraPreview);
        assertTrue(shadowOf(camera).isPreviewing());
    }

    private void assertRefused(String message, Activity a, RelativeLayout p, ZBarWrapperI cb) {
        try {
            wrapper.startScanner(a, p, "#000000", "#FFFFFF", 2, 1, 1, cb);
            fail("started without: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void startRefusesMissingArgumentsAndADeviceWithoutCamera() {
        assertRefused("The activity parameter must not be null!", null, parent, callback);
        assertRefused("The RelativeLayout parent must not be null!", activity, null, callback);
        assertRefused("The ZBarWrapperI interface must not be null!", activity, parent, null);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertRefused("A suitable camera is not available on this device", activity, parent, callback);
        // A null camera shows each refusal happened before a camera was opened.
        assertNull(camera);
        assertEquals(0, parent.getChildCount());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        try {
            // A colour that does not parse fails only after the camera is opened, so the test
            // checks it is released and the views removed.
            wrapper.startScanner(activity, parent, "#202020", "white-ish", 2, 1, 1, callback);
            fail("started with a colour that does not parse");
        } catch (Exception e) {
            assertTornDown();
        }
    }

    @Test
    public void scanReadsOnlyTheEnabledCodesOnce() throws Exception {
        start(2);
        shadowOf(camera).invokePreviewCallback(frame("code39.png"));
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertTrue(events.isEmpty());
        assertFalse(shadowOf(camera).isReleased());
        // While scanning, the parent keeps the three views 9000, 9001 and 9004.
        assertEquals(3, parent.getChildCount());

        shadowOf(camera).invokePreviewCallback(frame("qr.png"));
        // The repeated QR frame arrives after teardown and must not add a second read.
        shadowOf(camera).invokePreviewCallback(frame("qr.png"));
        assertEquals(List.of("read:HELLO QR"), events);
        assertTornDown();

        events.clear();
        // The same wrapper starts again after a successful read, now with Code 39 enabled.
        start(1);
        shadowOf(camera).invokePreviewCallback(frame("code39.png"));
        assertEquals(List.of("read:ABC-123"), events);
    }

    @Test
    public void cancelReportsACancelAndTearsDown() throws Exception {
        start(2);
        parent.findViewById(9002).performClick();
        assertEquals(List.of("canceled"), events);
        assertTornDown();
    }

    @Test
    public void flashTogglesTheTorch() throws Exception {
        start(2);
        parent.findViewById(9003).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        parent.findViewById(9003).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void focusIsAskedOnTapAndAgainASecondAfterEachPassWhileUp() throws Exception {
        // Surface callbacks are skipped here; the focus request under test comes from tapping the
        // preview frame.
        wrapper.startScanner(activity, parent, "#202020", "#FFFFFF", 2, 1, 1, callback);
        ShadowCamera shadowCamera = shadowOf(camera);
        parent.findViewById(9004).performClick();
        assertTrue(shadowCamera.hasRequestedAutoFocus());

        // Invoking the callback clears the shadow's request flag, so the next assertion sees only
        // a new request made after one second on the main looper.
        shadowCamera.invokeAutoFocusCallback(true, camera);
        assertFalse(shadowCamera.hasRequestedAutoFocus());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowCamera.hasRequestedAutoFocus());

        shadowCamera.invokeAutoFocusCallback(true, camera);
        // Killed inside the one-second wait, the pending refocus must not reach the camera.
        wrapper.killScanner();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(shadowCamera.hasRequestedAutoFocus());
    }

    @Test
    public void killScannerTearsDownWithoutACallback() throws Exception {
        start(2);
        wrapper.killScanner();
        assertTornDown();
        assertTrue(events.isEmpty());
    }

    @Test
    public void previewUsesContinuousFocusWhereTheCameraListsIt() {
        Camera.AutoFocusCallback focusCb = (success, c) -> events.add("focused");
        String continuous = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        for (String mode : new String[] {Camera.Parameters.FOCUS_MODE_AUTO, continuous}) {
            Camera c = Camera.open();
            shadowOf(c.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, mode);
            // CameraPreview is built directly, without the scanner, to check only its focus
            // choice.
            CameraPreview preview = new CameraPreview(activity, c, null, focusCb);
            // == is a reference check; it works because mode holds the very constant object stored
            // in continuous.
            assertEquals(mode == continuous, continuous.equals(c.getParameters().getFocusMode()));
            preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 640, 480);
            // Either way, sizing the surface asks for focus; in continuous mode the request
            // carries no callback, so the shadow throws and focusCb never runs.
            assertTrue(shadowOf(c).hasRequestedAutoFocus());
            try {
                shadowOf(c).invokeAutoFocusCallback(true, c);
            } catch (IllegalStateException noCallback) {
                events.add("no callback");
            }
        }
        assertEquals(List.of("focused", "no callback"), events);
    }
}
