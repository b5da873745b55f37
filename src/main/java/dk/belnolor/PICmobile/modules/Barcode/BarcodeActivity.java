/*
 * Scans barcodes from the live camera preview and returns the first decoded text to the calling
 * activity. onCreate opens the camera into the static cam field, picks a focus mode and a preview
 * size, computes a centered scan rectangle in window pixels and starts the preview. Each preview
 * frame that arrives while no decode is running has that rectangle scaled into frame coordinates
 * and is handed to a BarcodeDecodeTask. The task raises and lowers the static isDecoding flag
 * around its work; on success it releases the camera and calls onResult, which finishes with the
 * text in the result intent. The camera, handler and autofocus loop are static, so releaseCamera
 * can be called from the task as well as from pause and back handling.
 */
package dk.belnolor.PICmobile.modules.Barcode;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.Result;

import camera.CameraPreview;
import camera.ViewfinderView;
import app.dal.ResultCallback;
import app.dal.AppUtils;
import app.dal.DrawerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity that opens a camera preview and tries to decode a barcode from the camera feed
 *
 */
@SuppressLint("NewApi")
public class BarcodeActivity extends DrawerActivity implements ResultCallback {

    /**
     * Set true by a decode task before it starts and false when it posts back; frames arriving
     * while it is true are skipped.
     */
    public static boolean isDecoding = false;
    FrameLayout container;
    boolean autoFocusSupported;
    private int scanWidth = 300;
    private int scanHeight = 100;
    /**
     * Scan area in window pixel coordinates, set in onCreate before the preview starts. The
     * preview callback copies it, so it must not be null when frames arrive.
     */
    private Rect scanRect = null;
    /**
     * windowSize is the visible window size in pixels, and previewSize is the chosen camera
     * preview size (x = width, y = height); both feed the crop scaling in the preview callback.
     */
    private Point windowSize = new Point();
    private Point previewSize = new Point();
    private static Camera cam;
    private static Handler handler;
    /**
     * Each finished focus pass schedules another one two seconds later. This forms a repeating
     * refocus loop that lasts until releaseCamera removes the pending runnable.
     */
    private static AutoFocusCallback autofocusCallback = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            handler.postDelayed(autofocusRunnable, 2000);
        }
    };
    private static Runnable autofocusRunnable = new Runnable() {
        @Override
        public void run() {
            // Exceptions are swallowed, so a refocus that fires after the camera is released does
            // nothing instead of crashing.
            try {
                cam.autoFocus(autofocusCallback);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Captured so the anonymous preview callback can pass the activity to the decode task as its
     * result callback.
     */
    private BarcodeActivity activity = this;
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (!isDecoding) {
                Rect rotatedCanvasRect = new Rect(scanRect);
                // Portrait frames are rotated before decoding, so window x maps onto the preview
                // height and window y onto the preview width. In landscape the axes map directly.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Multiplying before dividing keeps integer precision. Example in portrait
                    // with a 1080x1920 window, a 1280x720 preview and a scan rect of (108, 768,
                    // 972, 1152): left 108*720/1080 = 72, right 972*720/1080 = 648, top
                    // 768*1280/1920 = 512, bottom 1152*1280/1920 = 768. This lies inside the
                    // rotated 720x1280 frame.
                    rotatedCanvasRect.left = rotatedCanvasRect.left * previewSize.y / windowSize.x;
                    rotatedCanvasRect.right = rotatedCanvasRect.right * previewSize.y / windowSize.x;
                    rotatedCanvasRect.top = rotatedCanvasRect.top * previewSize.x / windowSize.y;
                    rotatedCanvasRect.bottom = rotatedCanvasRect.bottom * previewSize.x / windowSize.y;
                } else {
                    rotatedCanvasRect.left = rotatedCanvasRect.left * previewSize.x / windowSize.x;
                    rotatedCanvasRect.right = rotatedCanvasRect.right * previewSize.x / windowSize.x;
                    rotatedCanvasRect.top = rotatedCanvasRect.top * previewSize.y / windowSize.y;
                    rotatedCanvasRect.bottom = rotatedCanvasRect.bottom * previewSize.y / windowSize.y;
                }

                // A new task is created per frame because an AsyncTask can execute only once. The
                // orientation is passed so the task rotates the frame the same way the rectangle
                // was mapped.
                BarcodeDecodeTask barcodeWorker = new BarcodeDecodeTask();
                barcodeWorker.camera = camera;
                barcodeWorker.cropRect = rotatedCanvasRect;
                barcodeWorker.orientation = getResources().getConfiguration().orientation;
                barcodeWorker.callback = activity;
                barcodeWorker.execute(data);
            }
        }

    };

    // MASTER STATIC Camera release
    public static void releaseCamera() {
        // The null check makes repeated calls harmless, since pause, back press and a successful
        // decode can each call this.
        if (cam != null) {
            // The pending refocus is removed and the preview callback detached before release, so
            // no further frames or refocus calls are delivered.
            handler.removeCallbacks(autofocusRunnable);
            cam.setPreviewCallback(null);
            cam.release();
            // Clearing the field is what lets later calls skip the block.
            cam = null;
        }
    }

    static Camera openCamera() {
        // Returns null when opening throws, because the exception is swallowed. Camera.open itself
        // returns null on devices without a back-facing camera, and onCreate treats both cases the
        // same.
        Camera cam = null;
        try {
            cam = Camera.open();
        } catch (Exception e) {
        }

        return cam;
    }

    @Override
    protected boolean consumeBackPress() {
        // The camera is released before finishing so it is freed even before pause runs.
        releaseCamera();
        if (!isFinishing()) {
            finish();
        }

        // Always return true since we are going to exit
        return true;
    }

    @Override
    protected boolean onBottomMenuItem(MenuItem item) {
        // No menu items for this activity
        return false;
    }

    /**
     * Returns a supported preview size (x = width, y = height) whose pixel count lies between
     * 150400 and 921600 and whose orientation-independent aspect ratio is closest to the given
     * window. An exact dimension match wins at once. The camera's current preview size is the
     * fallback when the list is null or no size falls within the pixel range.
     */
    private Point chooseOptimalPreviewSize(final Camera.Parameters prms, Point size) {
        List<Camera.Size> previewSizes = prms.getSupportedPreviewSizes();

        if (previewSizes == null) {
            // Our best guess for the default for devices that don't return useful values.
            Log.w("PICmobile.barcode", "Device returned no supported preview sizes; using default");
            Camera.Size defaultSize = prms.getPreviewSize();
            return new Point(defaultSize.width, defaultSize.height);
        }

        // Sort by size, descending
        List<Camera.Size> supportedPreviewSizes = new ArrayList<Camera.Size>(previewSizes);
        // Sorted largest pixel count first. Because the comparison below uses strict less-than,
        // the largest of several sizes with equal aspect difference is kept.
        Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }
        });

        // Long side over short side, so portrait and landscape windows give the same ratio;
        // 1080x1920 gives 1.778.
        float screenAspectRatio = (float) Math.max(size.x, size.y) / (float) Math.min(size.x, size.y);

        // Find a suitable size, with max resolution
        int maxResolution = 921600;
        Point retval = null;
        float diff;
        int keptWidth = 0;
        int keptHeight = 0;
        float keptDiff = Float.POSITIVE_INFINITY;
        for (Camera.Size s : supportedPreviewSizes) {
            int realWidth = s.width;
            int realHeight = s.height;
            int resolution = realWidth * realHeight;
            if (resolution < 150400) {
                continue;
            }
            if (resolution > maxResolution) {
                continue;
            }

            // Candidates are normalised to long side by short side so they compare with the screen
            // however the camera reports them, while the returned Point keeps the original order.
            boolean isCandidatePortrait = realWidth < realHeight;
            int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
            int maybeFlippedHeight = isCandidatePortrait ? realWidth : realHeight;

            // Find a size that most matches screen
            if (maybeFlippedWidth == Math.max(size.x, size.y) && maybeFlippedHeight == Math.min(size.x, size.y)) {
                // A size whose normalised dimensions equal the window's exactly is returned
                // without checking the rest.
                return new Point(realWidth, realHeight);
            }

            // Example for a 1080x1920 window (ratio 1.778): 1280x720 gives 1.778, a difference of
            // about 0, while 640x480 gives 1.333, a difference of 0.444, so 1280x720 is kept.
            diff = Math.abs((maybeFlippedWidth / (float) maybeFlippedHeight) - screenAspectRatio);
            if (diff < keptDiff) {
                keptDiff = diff;
                keptWidth = realWidth;
                keptHeight = realHeight;
                retval = new Point(keptWidth, keptHeight);
            }
        }

        // Reached when every size fell outside the pixel range.
        if (retval == null) {
            Camera.Size defaultSize = prms.getPreviewSize();
            return new Point(defaultSize.width, defaultSize.height);
        }

        return retval;
    }

    @Override
    public void onResult(Object scanResultObject) {
        // The decode task passes its zxing Result here from onPostExecute.
        String res = ((Result) scanResultObject).getText();
        finishWithResult(res);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Fullscreen and keep-screen-on keep the viewfinder visible and the display awake while
        // the user aims.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTitle("PIC Barcode Scanner");

        container = new FrameLayout(this);
        setContentView(container);

        // Created on the main thread, so the refocus runnable runs there. It is static and
        // replaced on every onCreate.
        handler = new Handler();

        // Get camera open
        cam = openCamera();
        // Without a camera the activity closes immediately, setting no result.
        if (cam == null) {
            finish();
            return;
        }

        Camera.Parameters p = cam.getParameters();
        List<String> supportedFocusModes = p.getSupportedFocusModes();
        // Only the EDOF branch leaves this false. The final branch, with no known mode, still sets
        // it true, so autofocus is attempted and any failure is swallowed.
        autoFocusSupported = false;

        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            // Set the autofocus mode by default
            if (AppUtils.debugMode)
                Log.i("PICmobile.barcode", "Choosing Focusmode: " + Camera.Parameters.FOCUS_MODE_AUTO.toUpperCase());
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            autoFocusSupported = true;
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            // Otherwise try to set a reasonable alternative mode
            if (AppUtils.debugMode)
                Log.i("PICmobile.barcode", "Choosing Focusmode: " + Camera.Parameters.FOCUS_MODE_MACRO.toUpperCase());
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            autoFocusSupported = true;
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
            if (AppUtils.debugMode)
                Log.i("PICmobile.barcode", "Choosing Focusmode: " + Camera.Parameters.FOCUS_MODE_EDOF.toUpperCase());
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
        } else {
            // if neither focus mode is available, do nothing and settle on a fixed
            // focus mode, but still assume autofocus - just don't do anything.
            if (AppUtils.debugMode)
                Log.i("PICmobile.barcode", "Choosing Focusmode: " + "None".toUpperCase());
            autoFocusSupported = true;
        }

        CameraPreview preview = null;
        // Only in EDOF mode does the preview get no autofocus callback.
        if (!autoFocusSupported) {
            // Set the autofocus callback disabled
            preview = new CameraPreview(this, cam, previewCallback, null);
        } else {
            // Set the autofocus callback to default autofocus callback
            preview = new CameraPreview(this, cam, previewCallback, autofocusCallback);
        }
        ViewfinderView vfv = new ViewfinderView(this);

        // getWindowVisibleDisplayFrame overwrites this with the visible display area, and its size
        // becomes windowSize.
        Rect frame = new Rect(1, 1, 1, 1);
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        windowSize = new Point(frame.width(), frame.height());
        previewSize = chooseOptimalPreviewSize(p, windowSize);
        // The preview size must be set on the parameters before setParameters applies them.
        p.setPreviewSize(previewSize.x, previewSize.y);

        try {
            cam.setParameters(p);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setup screen rect for barcode crop
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The scan band is 4/5 of the display width and 1/5 of its height, e.g. 864x384 on a
        // 1080x1920 display. It is then centered in the visible window: left (1080-864)/2 = 108,
        // top (1920-384)/2 = 768.
        scanWidth = (4 * metrics.widthPixels) / 5;
        scanHeight = metrics.heightPixels / 5;

        int left = (windowSize.x - scanWidth) / 2;
        int top = (windowSize.y - scanHeight) / 2;
        scanRect = new Rect(left, top, left + scanWidth, top + scanHeight);
        // The viewfinder draws this same rectangle, and the preview callback scales it into frame
        // coordinates for cropping.
        vfv.frame = scanRect;

        // The preview is added before the viewfinder, so the overlay is drawn on top in the
        // FrameLayout.
        container.addView(preview);
        container.addView(vfv);

        // Frame delivery is attached before the preview starts, so the first frames already reach
        // the decoder.
        cam.setPreviewCallback(previewCallback);
        cam.startPreview();

        // Starts the refocus loop; each completed pass reschedules the next through the handler.
        if (autoFocusSupported) {
            try {
                cam.autoFocus(autofocusCallback);
            } catch (Exception e) {
            }
        }

        setLoading(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released whenever the activity is paused.
        releaseCamera();
    }

    /**
     * Put the barcode into the result intent and finish the activity.
     *
     * @param res the scanned barcode text
     */
    public void finishWithResult(String res) {
        // Called from onResult on the main thread, after the task has already released the camera.
        Log.d("PICmobile.barcode",
                "Barcode scanner has scanned and put in result: "
                        + res);
        // The launching intent is reused as the result, carrying the text under "lastScanResult"
        // with RESULT_OK.
        Intent intent = getIntent();
        intent.putExtra("lastScanResult", res);
        setResult(RESULT_OK, intent);

        if (!isFinishing()) {
            // The flag is static and outlives this activity, so clearing it lets a later launch of
            // the scanner decode again.
            isDecoding = false;
            finish();
        }
    }

}
