/*
 * SurfaceView that shows the preview of a camera opened by the caller. Each time the surface
 * changes, the preview is restarted on it with the caller's frame callback and, when given, an
 * autofocus request. The caller owns the camera and releases it; every camera call is guarded
 * because the camera may already be released when a surface callback arrives.
 */
package camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    /**
     * Null when the camera has no autofocus.
     */
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Log.d("PICmobile.barcode", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }

        // The preview must be stopped before the display is changed.
        try {
            camera.stopPreview();
        } catch (Exception ignored) {
        }

        try {
            // Only the display is turned in portrait; the frames stay in sensor (landscape) order,
            // and BarcodeDecodeTask rotates them itself.
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            camera.setDisplayOrientation(portrait ? 90 : 0);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            if (autoFocusCallback != null) {
                camera.autoFocus(autoFocusCallback);
            }
        } catch (Exception e) {
            Log.d("PICmobile.barcode", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is stopped and released by its owner (BarcodeActivity.releaseCamera).
    }
}
