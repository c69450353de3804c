/*
 * Covers pairing by QR code: startQrScanner makes MainActivity ask for the camera under request
 * code 5176 when needed, then start QrScannerActivity for result under 5177; the scanner decodes
 * frames fed through ProcessCameraProvider.deliverFrame, and the text returns to the page as an
 * AgentMobilePairScanned script. completePairing and rememberPairedComputer store the address
 * under server_url, and the last test shows which addresses they refuse.
 */
package com.ralvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.lifecycle.ProcessCameraProvider;

import capture.ImageFrame;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import imaging.ImagePlane;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /** A camera frame of the text as a QR code, its rows padded as a camera's are. */
    static ImageFrame qrFrame(String text) throws Exception {
        // Builds the frame from the matrix's own size, since QRCodeWriter returns a matrix larger
        // than 240 × 240 when the code needs more room.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        return frame(matrix.getWidth(), matrix.getHeight(), (x, y) -> matrix.get(x, y));
    }

    /**
     * Each row is 16 bytes longer than the image with zero padding, so the decoder must follow the
     * row stride: for width 200 a row is 216 bytes and pixel (x, y) sits at y × 216 + x, dark as 0
     * and light as 255.
     */
    static ImageFrame frame(int width, int height, java.util.function.BiPredicate<Integer, Integer> dark) {
        int rowStride = width + 16;
        byte[] pixels = new byte[rowStride * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) pixels[y * rowStride + x] = (byte) (dark.test(x, y) ? 0 : 255);
        }
        return new ImageFrame(new ImagePlane[]{new ImagePlane(ByteBuffer.wrap(pixels), rowStride, 1)}, width, height);
    }

    /** The scanner as started by MainActivity, with its camera ready. */
    static QrScannerActivity openScanner(MainActivity main) {
        // Builds the scanner from the intent MainActivity started under 5177, then idles once so
        // work posted during setup runs before any frame is delivered.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5177, started.requestCode);
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, started.intent).setup().get();
        Host.idle();
        return scanner;
    }

    @Test
    public void aScannedCodeReachesThePageAndPairingLoadsTheDevice() throws Exception {
        MainActivity main = Host.start(null);
        Host.load(main, "https://relay.example");
        Host.bridge(main).startQrScanner();
        assertEquals(5176, shadowOf(main).getLastRequestedPermission().requestCode);
        Host.grant(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(5176, new String[]{Manifest.permission.CAMERA}, new int[]{0});

        QrScannerActivity scanner = openScanner(main);
        // deliverFrame returning true and the scanner then finishing with RESULT_OK covers the
        // decode path; the result is replayed into MainActivity by hand.
        assertTrue(ProcessCameraProvider.deliverFrame(qrFrame(Host.DEVICE)));
        Host.await(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(main).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The expected script writes the address as a quoted string with each / escaped as \/.
        assertEquals(1, Host.scripts(main, "AgentMobilePairScanned(\"" + Host.DEVICE.replace("/", "\\/") + "\")").size());

        // The page confirms the pairing with the computer, then hands it back.
        Host.bridge(main).completePairing(Host.DEVICE);
        // completePairing loads the start page, saves the address and clears history, so Back
        // cannot return to the pairing page.
        assertEquals(Host.START_PAGE, shadowOf(main.webView).getLastLoadedUrl());
        assertEquals(Host.DEVICE, Host.prefs().getString("server_url", null));
        assertTrue(shadowOf(main.webView).wasClearHistoryCalled());
    }

    @Test
    public void aFrameWithoutACodeLeavesTheScannerOpen() throws Exception {
        // Granting before start means no permission prompt, so the next started activity is
        // already the scanner.
        Host.grant(Manifest.permission.CAMERA);
        MainActivity main = Host.start(null);
        Host.bridge(main).startQrScanner();
        QrScannerActivity scanner = openScanner(main);
        // (x / 20 + y / 20) % 2 paints 20-pixel squares in a checkerboard, for example (0, 0) dark
        // and (20, 0) light, which holds no code.
        ProcessCameraProvider.deliverFrame(frame(200, 200, (x, y) -> (x / 20 + y / 20) % 2 == 0));
        // Waiting on an empty task lets the frame's analysis finish; the scanner must then be
        // neither finishing nor marked finished.
        scanner.executor.submit(() -> { }).get();
        Host.idle();
        assertFalse(scanner.isFinishing());
        assertFalse(scanner.finished.get());
    }

    @Test
    public void theScannerButtonsSwitchTheTorchHelpAndClose() {
        Host.grant(Manifest.permission.CAMERA);
        MainActivity main = Host.start(null);
        Host.bridge(main).startQrScanner();
        QrScannerActivity scanner = openScanner(main);
        assertEquals(View.VISIBLE, scanner.torchButton.getVisibility());
        scanner.torchButton.performClick();
        assertTrue(scanner.frameAnalyzer.cameraControl().torchOn);
        assertEquals("关闭补光", scanner.torchButton.getText().toString());
        scanner.torchButton.performClick();
        assertFalse(scanner.frameAnalyzer.cameraControl().torchOn);

        FrameLayout root = (FrameLayout) scanner.torchButton.getParent();
        // Children are found by index, so the test depends on layout order: 4 opens help and 3
        // closes the scanner.
        root.getChildAt(4).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("找到电脑二维码", shadowOf(help).getTitle().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(scanner.isFinishing());
        root.getChildAt(3).performClick();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aScannerThatCannotStartReturnsFailure() {
        MainActivity main = Host.start(null);
        Host.grant(Manifest.permission.CAMERA);
        main.openQrScanner();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The camera is granted so openQrScanner starts the scanner, then denied before it is
        // built, so it cannot start and returns RESULT_CANCELED with agent_scanner_failure set.
        Host.deny(Manifest.permission.CAMERA);
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, started.intent).setup().get();
        Host.idle();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertTrue(result.getBooleanExtra("agent_scanner_failure", false));

        // Counting first makes the check below about this result alone, since earlier scripts may
        // carry the same text.
        int told = Host.scripts(main, "AgentMobileCameraState(\"not-requested\")").size();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, result);
        // Without the camera the page is told the permission state.
        assertEquals(told + 1, Host.scripts(main, "AgentMobileCameraState(\"not-requested\")").size());
    }

    @Test
    public void aDeniedCameraIsReportedToThePage() {
        MainActivity main = Host.start(null);
        Host.bridge(main).startQrScanner();
        main.onRequestPermissionsResult(5176, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) assertFalse(started.requestCode == 5177);
        assertEquals(1, Host.scripts(main, "AgentMobileCameraState(\"denied\")").size());
    }

    @Test
    public void anInvalidPairingIsRefused() {
        MainActivity main = Host.start(null);
        Host.bridge(main).completePairing("https://relay.example/d/not-a-device");
        // The relay-host address with the path not-a-device is refused with a toast and nothing is
        // stored.
        assertEquals("配对结果无效，请在电脑上生成新码后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(Host.prefs().contains("server_url"));
        // rememberPairedComputer answers false for an address on another host, and true, storing
        // it, for Host.DEVICE.
        assertFalse(Host.bridge(main).rememberPairedComputer("https://other.example/d/0123456789abcdef01234567"));
        assertTrue(Host.bridge(main).rememberPairedComputer(Host.DEVICE));
        assertEquals(Host.DEVICE, Host.prefs().getString("server_url", null));
    }
}
