/*
 * Scans a QR code with the camera behind a full-screen preview. onCreate checks the camera
 * permission, builds the layout in code, limits the decoder to QR codes and waits for the camera
 * provider. A CameraReadyListener, run on the main thread, receives the provider. The finished
 * flag makes failure reporting happen at most once and keeps the scan-line animation from
 * restarting afterwards. toLuminanceBytes turns a frame's first plane into a packed array of width
 * × height bytes.
 */
package com.ralvilia.mobile;

import imaging.ImagePlane;

import tasks.DelayedTask;
import tasks.CameraReadyListener;

import camera.CameraPreviewView;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.lifecycle.ProcessCameraProvider;

import app.agent.ScannerClickListener;
import app.agent.ScanLineView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import capture.ImageFrame;
import capture.FrameAnalyzer;

public final class QrScannerActivity extends ComponentActivity {
  public boolean torchOn;
  /**
   * Single background thread, shut down with shutdownNow in onDestroy.
   */
  public final ExecutorService executor =
      Executors.newSingleThreadExecutor();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Set by the first call to reportFailure.
   */
  public final AtomicBoolean finished = new AtomicBoolean(false);
  public final MultiFormatReader qrReader = new MultiFormatReader();
  public FrameAnalyzer frameAnalyzer;

  public ScanLineView scanLine;
  public Button torchButton;

  @Override public final void onCreate(Bundle b) {
    super.onCreate(b);
    // Without camera permission, failure is reported and no views or camera setup follow.
    if (checkSelfPermission(android.Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
      reportFailure();
      return;
    }
    FrameLayout root = new FrameLayout(this);
    CameraPreviewView preview = new CameraPreviewView(this);
    root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    scanLine = new ScanLineView(this);
    root.addView(scanLine, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    TextView hint = new TextView(this);
    hint.setText("将相机对准电脑上的二维码");
    hint.setTextColor(0xFFFFFFFF); hint.setTextSize(18); hint.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    hintParams.setMargins(32, 32, 32, 96);
    root.addView(hint, hintParams);
    Button close = new Button(this);
    close.setText("关闭");
    close.setContentDescription("关闭扫码");
    FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
    closeParams.setMargins(16, 16, 16, 16);
    root.addView(close, closeParams);
    // All three buttons share one listener class; the second argument (0, 1, 2) tells them apart.
    close.setOnClickListener(new ScannerClickListener(this, 0));
    Button help = new Button(this);
    help.setText("帮助");
    FrameLayout.LayoutParams helpParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
    helpParams.setMargins(16, 16, 16, 16);
    root.addView(help, helpParams);
    help.setOnClickListener(new ScannerClickListener(this, 1));
    torchButton = new Button(this);
    torchButton.setText("打开补光");
    // Stays hidden when first laid out; this method never makes it visible.
    torchButton.setVisibility(View.GONE);
    FrameLayout.LayoutParams torchParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    torchParams.setMargins(16, 16, 16, 180);
    root.addView(torchButton, torchParams);
    torchButton.setOnClickListener(new ScannerClickListener(this, 2));
    setContentView(root);
    java.util.Map<DecodeHintType, Object> hints =
        new EnumMap<>(DecodeHintType.class);
    // Restricting formats to QR_CODE keeps the reader from trying other barcode types on each
    // frame.
    hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(
        BarcodeFormat.QR_CODE));
    qrReader.setHints(hints);
    try {
      ListenableFuture<ProcessCameraProvider> future =
          ProcessCameraProvider.getInstance(this);
      // mainHandler::post serves as the executor, so the listener runs on the main looper once the
      // provider future completes.
      future.addListener(new CameraReadyListener(this,
          future, preview, 5), mainHandler::post);
    } catch (RuntimeException | LinkageError e) {
      reportFailure();
    }
  }

  @Override public final void onPause() {
    // The animation runs only while the activity is in the foreground; onResume starts it again.
    if (scanLine != null) scanLine.animator.cancel();
    super.onPause();
  }

  @Override public final void onResume() {
    super.onResume();
    // Checking isStarted avoids restarting an animation that is already running.
    if (scanLine != null && !finished.get()
        && !scanLine.animator.isStarted()) scanLine.animator.start();
  }

  @Override public final void onDestroy() {
    if (scanLine != null) scanLine.animator.cancel();
    executor.shutdownNow();
    super.onDestroy();
  }

  public final void reportFailure() {
    // compareAndSet lets only the first caller through; later calls, from any thread, return at
    // once.
    if (!finished.compareAndSet(false, true)) return;
    runOnUiThread(new DelayedTask(8, this));
  }

  public static byte[] toLuminanceBytes(ImageFrame image) {
    ImagePlane plane = image.source.getPlanes()[0];
    // duplicate gives a view with its own position and limit. The reads below use absolute
    // indices, so they don't depend on position.
    ByteBuffer b = plane.getBuffer().duplicate();
    int rowStride = plane.getRowStride();
    int pixelStride = plane.getPixelStride();
    int w = image.width, h = image.height;
    byte[] out = new byte[w
        * h];
    // Copy the first plane into a tightly packed buffer, honouring row and pixel strides.
    for (int y = 0; y < h; y++) {
      int rowOffset = y * rowStride;
      for (int x = 0; x < w; x++) {
        // With w = 4, rowStride = 8 and pixelStride = 1, pixel (2, 1) is read at index 10 and
        // written at index 6, so row padding is skipped.
        out[y * w + x] = b.get(rowOffset + x * pixelStride);
      }
    }
    return out;
  }
}
