/*
 * Robolectric tests for the QR scanner opened from the app's drawer. openScanner sets the camera
 * permission, opens the scanner and calls surfaceCreated itself, since the fake surface holder
 * never creates a surface. camera then reads the opened Camera out of the first surface callback
 * by reflection. showCode draws a QR code into one NV21 frame and feeds it to that camera's
 * preview callback, and nextStarted polls for the activity the decoded text leads to. The tests
 * cover a promotion link, a web address followed by unknown text, a denied permission and a device
 * with no camera.
 */
package ch.sbb.mobile.promocodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;

/** The drawer's QR reader: camera frames (Robolectric's camera shadow) holding QR codes made here. */
@RunWith(AppTestRunner.class)
public class SbbCaptureFragmentTest {

    /** A device without a back-facing camera: Camera.open() gives null there. */
    @Implements(Camera.class)
    public static class ShadowNoBackCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    /** Opens the QR reader from the drawer and lets its preview surface appear. */
    private static Activity openScanner(boolean grantCamera) throws Exception {
        if (grantCamera) {
            // The permission is set before the app starts, so the scanner's check already sees the
            // grant or denial when it opens.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
        // The drawer item must start the scanner activity itself; the class check below fails fast
        // if it starts anything else.
        Activity scanner = AppRunner.openDrawerItem(AppRunner.start(), R.id.nav_qrreader);
        assertEquals(SbbCaptureFragmentActivity.class, scanner.getClass());
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.capturePreview);
        SurfaceHolder holder = preview.getHolder();
        // With a denied permission this list is empty, so no surfaceCreated runs and no camera can
        // be opened.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs the work that surfaceCreated posted, such as opening the camera and starting the
        // preview, before the tests inspect it.
        AppRunner.idle();
        return scanner;
    }

    private static String status(Activity scanner) {
        return ((TextView) scanner.findViewById(R.id.captureStatus)).getText().toString();
    }

    /** The camera the scanner opened (null if none). */
    private static Camera camera(Activity scanner) throws Exception {
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.capturePreview);
        // The first registered surface callback is taken to be the scanner fragment, and its
        // camera is read through the fields mCameraManager and mCamera. Renaming either field
        // makes read throw NoSuchFieldException.
        Object fragment = shadowOf(preview).getFakeSurfaceHolder().getCallbacks().iterator().next();
        Object manager = read(fragment, "mCameraManager");
        return (Camera) read(manager, "mCamera");
    }

    private static Object read(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared by the object's own class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Shows the text as a QR code to the camera: one NV21 preview frame of the camera's preview size. */
    private static void showCode(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // For a 640x480 preview: side = 480 * 3 / 4 = 360, so the code is asked for at 360x360 and
        // centred at left = (640 - 360) / 2 = 140 and top = (480 - 360) / 2 = 60.
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame is a full-size Y plane followed by a half-size interleaved VU plane. For
        // 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 leaves the chroma plane neutral, so the frame is grey-scale; the loop below writes
        // only the Y plane.
        Arrays.fill(frame, (byte) 128);
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int cx = x - left;
                int cy = y - top;
                // Pixels outside the code's matrix count as light, which gives the code a light
                // margin for the decoder to find it by.
                boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                // 16 and 235 are the black and white ends of video-range luma.
                frame[y * size.width + x] = (byte) (dark ? 16 : 235);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Lets the decode thread and the main looper settle until an activity is started (or ~5 s pass). */
    private static Intent nextStarted() throws InterruptedException {
        // 250 rounds of 20 ms give about 5 s. Each round first runs the main looper, so a result
        // the decode thread posted can start its activity before the check.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // seen only once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void promoCodeFromAQrCodeOpensTicketing() throws Exception {
        Activity scanner = openScanner(true);
        Camera camera = camera(scanner);
        assertNotNull(camera);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(scanner.getString(R.string.scanner_hint), status(scanner));

        showCode(camera, "sbbmobile://promotion?code=SOMMER24&traveldate=2026-08-15");
        Intent ticketing = nextStarted();
        assertNotNull(ticketing);
        assertEquals(TicketingFragmentActivity.class.getName(), ticketing.getComponent().getClassName());
        // The code query parameter becomes the promocode extra and the link's host "promotion"
        // becomes the link extra; the travel date is not checked.
        assertEquals("SOMMER24", ticketing.getStringExtra("promocode"));
        assertEquals("PROMOCODESCREEN", ticketing.getStringExtra("SCREEN_TYPE"));
        assertEquals("promotion", ticketing.getStringExtra("link"));
    }

    @Test
    public void webAddressOpensTheBrowserAndOtherTextIsShownAsUnsupported() throws Exception {
        Activity scanner = openScanner(true);
        Camera camera = camera(scanner);
        showCode(camera, "https://example.org/timetable");
        Intent browser = nextStarted();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/timetable", browser.getDataString());
        // A null component means an implicit ACTION_VIEW intent, left to the system to resolve.
        assertNull(browser.getComponent());

        // after the pause the scanner reads on
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        // Advancing the main looper 2100 ms ends the pause after a result, which restores the hint
        // text.
        assertEquals(scanner.getString(R.string.scanner_hint), status(scanner));
        showCode(camera, "HELLO 42");
        String unsupported = scanner.getString(R.string.scanner_unknown_code, "HELLO 42");
        // The status for unknown text arrives without any activity start, so the text itself is
        // polled for up to about 5 s.
        for (int i = 0; i < 250 && !unsupported.equals(status(scanner)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(unsupported, status(scanner));
        // Unknown text must start nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionShowsAMessageAndOpensNoCamera() throws Exception {
        Activity scanner = openScanner(false);
        assertEquals(scanner.getString(R.string.scanner_permission_denied), status(scanner));
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.capturePreview);
        assertTrue(shadowOf(preview).getFakeSurfaceHolder().getCallbacks().isEmpty());
        // The scanner must have asked for the camera permission as the first entry of its last
        // request.
        String[] asked = shadowOf(scanner).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
    }

    @Test
    @Config(shadows = ShadowNoBackCamera.class)
    public void noCameraShowsAMessage() throws Exception {
        // The permission is granted, but the shadow's open() gives no camera, so the status must
        // explain that and the hint must appear nowhere on screen.
        Activity scanner = openScanner(true);
        assertEquals(scanner.getString(R.string.scanner_no_camera), status(scanner));
        assertFalse(AppRunner.texts(scanner).contains(scanner.getString(R.string.scanner_hint)));
    }
}
