/*
 * Decodes one NV21 camera frame, cropped to the scan rectangle, into a barcode result off the main
 * thread. The preview callback in BarcodeActivity fills the public fields (camera, crop rectangle,
 * orientation, callback) and calls execute with the frame bytes. onPreExecute raises
 * BarcodeActivity.isDecoding, and doInBackground rotates portrait frames and runs the shared zxing
 * reader. onPostExecute, on the main thread, releases the camera and reports a found result before
 * lowering the flag again.
 */
package dk.belnolor.PICmobile.modules.Barcode;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import app.dal.ResultCallback;
import app.dal.AppUtils;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Has the job to check if the byte array, that represents the currently visible camera preview,
 * can be decoded into a barcode of some format.
 *
 */
public class BarcodeDecodeTask extends AsyncTask<byte[], Void, com.google.zxing.Result> {

    /**
     * One reader is shared by every task. Each constructor re-applies the same hints to it, and
     * the reader is reset after each decode.
     */
    private static final MultiFormatReader reader = new MultiFormatReader();
    public ResultCallback callback = null;
    public Camera camera;
    public int orientation;
    /**
     * Given in the coordinates of the frame as decoded, i.e. the rotated frame in portrait. It
     * must fit inside that frame, or the luminance source throws and the result is null.
     */
    Rect cropRect;

    BarcodeDecodeTask() {
        // Limits decoding to the eleven formats collected below, so other symbologies are never
        // reported.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

        Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);

        Collection<BarcodeFormat> EAN = EnumSet.of(BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8, BarcodeFormat.RSS_14);
        Collection<BarcodeFormat> CODE = EnumSet.of(BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                BarcodeFormat.ITF);
        Collection<BarcodeFormat> OTHER = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.CODABAR);
        decodeFormats.addAll(EAN);
        decodeFormats.addAll(CODE);
        decodeFormats.addAll(OTHER);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        reader.setHints(hints);
    }

    /**
     * Rotate a byte array (nv21 encoded image) by 90 degrees
     */
    private byte[] rotateNv21(byte[] data, int sourceImageWidth, int sourceImageHeight) {
        // NV21 stores a full-size Y (luma) plane followed by interleaved V/U bytes at half
        // resolution in both directions, so the buffer is width*height*3/2.
        int size = sourceImageWidth * sourceImageHeight;

        byte[] rotatedData = new byte[size * 3 / 2];

        int index = 0;
        // Walks source columns left to right and each column bottom to top, rotating the luma 90
        // degrees clockwise: a 2x2 plane "a b / c d" becomes "c a / d b".
        for (int x = 0; x < sourceImageWidth; x++) {
            for (int y = sourceImageHeight - 1; y >= 0; y--) {
                rotatedData[index] = data[y * sourceImageWidth + x];
                index++;
            }
        }
        index = rotatedData.length - 1;
        // Fills the chroma area from the end of the buffer backwards, moving one V/U pair per
        // step, starting at the last odd column.
        for (int x = sourceImageWidth - 1; x > 0; x = x - 2) {
            for (int y = 0; y < sourceImageHeight / 2; y++) {
                rotatedData[index--] = data[(y * sourceImageWidth + x) + size];
                rotatedData[index--] = data[(y * sourceImageWidth + x - 1) + size];
            }
        }
        return rotatedData;
    }

    @Override
    protected com.google.zxing.Result doInBackground(byte[]... params) {
        com.google.zxing.Result rawResult = null;
        // Width and height come from the camera's current preview size, which must match the
        // layout of the frame bytes.
        Camera.Size size = this.camera.getParameters().getPreviewSize();
        byte[] data = params[0];

        try {
            PlanarYUVLuminanceSource source = null;
            // The rotated frame swaps width and height,
            // to match the crop already mapped in portrait.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) { // portrait orientation, rotate the frame first
                // The rotated frame is height wide and width tall, hence the swapped dimensions
                // passed to the source.
                byte[] tempData = rotateNv21(data, size.width, size.height);
                source = new PlanarYUVLuminanceSource(tempData, size.height, size.width, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), false);
            } else {
                source = new PlanarYUVLuminanceSource(data, size.width, size.height, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), false);
            }

            // HybridBinarizer thresholds the cropped luma into black and white for the reader.
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                // decodeWithState throws when no barcode is found, which leaves rawResult null.
                rawResult = reader.decodeWithState(bitmap);
            } catch (Exception e) {
                if (AppUtils.debugMode)
                    Log.d("PICmobile.BarcodeWorker", "No barcode found");
            }
        } catch (Exception e) {
            // Other failures, such as a crop rectangle outside the frame, are printed and also
            // yield null.
            e.printStackTrace();
        } finally {
            // Resetting in finally clears the shared reader's state whatever happened.
            reader.reset();
        }
        return rawResult;
    }

    @Override
    protected void onPostExecute(com.google.zxing.Result result) {
        // Only a found result stops the camera and reaches the callback; a null result just lets
        // the next frame try.
        if (result != null) {
            BarcodeActivity.releaseCamera();

            callback.onResult(result);
        }
        // Lowered after every run, so the next preview frame may start a new task.
        BarcodeActivity.isDecoding = false;
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the thread that calls execute, before doInBackground, so frames delivered after
        // this point are skipped.
        BarcodeActivity.isDecoding = true;
        super.onPreExecute();
    }
}
