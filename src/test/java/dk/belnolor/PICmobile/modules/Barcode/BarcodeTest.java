/*
 * Tests the barcode screens after a log-on in setup. One test scans a Code-128 label into a form
 * field through the scanner activity; the other opens the barcode and QR screens and reads their
 * images back with a ZXing reader. scan presses the camera icon on a field and starts the activity
 * it asks for, frame builds a preview frame holding bars, and decode reads the code out of a shown
 * image. The scanner's camera is reached through BarcodeActivity's static cam field, which lets
 * preview sizes be added between the two scans.
 */
package dk.belnolor.PICmobile.modules.Barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.host.AppHost;
import dk.belnolor.PICmobile.host.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    @Rule public StandInServer server = new StandInServer();
    private Activity main;

    @Before
    public void logOn() throws Exception {
        // Granted before launch, so the scanner starts with camera access already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = AppHost.launch();
        AppHost.logOn(main, "tester");
    }

    @Test
    public void scanIntoField() throws Exception {
        AppHost.tap(main, "Form (every field type)");
        assertTrue(AppHost.waitFor(() -> AppHost.find(main, "Barcode by camera") != null));
        EditText field = AppHost.editor(main, "Barcode by camera");

        // Back from the scanner leaves the field as it was and sends nothing.
        Activity scanner = scan(field);
        assertTrue(scanner instanceof BarcodeActivity);
        // The scanner keeps its camera in a static private field, read by reflection; get(null)
        // works because the field is static.
        Field camField = BarcodeActivity.class.getDeclaredField("cam");
        camField.setAccessible(true);
        Camera.Parameters offered = ((Camera) camField.get(null)).getParameters();
        // Counts the requests before back, so the later check shows that back sent none.
        int sent = server.requests().size();
        scanner.onBackPressed();
        AppHost.returnResult(scanner, main);
        assertEquals("", field.getText().toString());
        assertEquals(sent, server.requests().size());

        // The camera also offers the window's size (turned as the sensor lies) and a larger size of the same
        // shape: the scanner takes the window's size.
        Rect window = new Rect();
        scanner.getWindow().getDecorView().getWindowVisibleDisplayFrame(window);
        // Sizes are given as height by width because the sensor lies landscape. A 480x800 window
        // is offered 1600x960 and 800x480, and the scanner must pick 800x480.
        shadowOf(offered).addSupportedPreviewSize(2 * window.height(), 2 * window.width());
        shadowOf(offered).addSupportedPreviewSize(window.height(), window.width());
        scanner = scan(field);

        // The camera shows a Code-128 label across the viewfinder.
        Camera camera = (Camera) camField.get(null);
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(window.height() + "x" + window.width(), size.width + "x" + size.height);
        // The frame is built at the chosen preview size, so its length matches an NV21 frame of
        // that size.
        shadowOf(camera).invokePreviewCallback(frame("PIC-4711", size.width, size.height));
        assertTrue(AppHost.waitFor(scanner::isFinishing));
        AppHost.returnResult(scanner, main);

        // The field shows the scan, and its event goes to the server (block "AllFlds": the fields of that block).
        assertEquals("PIC-4711", field.getText().toString());
        assertTrue(AppHost.waitFor(() -> server.lastAppRequest().contains("<EventId>scan</EventId><EventField>e_cam</EventField>")));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(main).contains("e_cam = PIC-4711"))); // with the field's value
    }

    @Test
    public void showBarcodeAndQrCode() throws Exception {
        AppHost.tap(main, "Barcode");
        // The barcode screen is started for result with request code 10; the QR screen is checked
        // with peekNextStartedActivity instead.
        assertTrue(AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        assertEquals(10, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        Activity shown = AppHost.startNext(main);
        assertEquals(BarcodeFormat.CODE_128, decode(shown).getBarcodeFormat());
        assertEquals("PIC-1001", decode(shown).getText());
        AppHost.tapMenu(shown, "Back");
        assertTrue(shown.isFinishing());
        AppHost.returnResult(shown, main);

        AppHost.tap(main, "QR code");
        assertTrue(AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        shown = AppHost.startNext(main);
        assertEquals(BarcodeFormat.QR_CODE, decode(shown).getBarcodeFormat());
        assertEquals("https://127.0.0.1/orders/1001", decode(shown).getText());
    }

    /** Taps the camera icon at the end of the editor and starts the scanner it asks for. */
    private Activity scan(EditText field) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Two pixels in from the right edge lands on the trailing icon; a down and an up at the
        // same point make a tap.
        float x = field.getWidth() - 2;
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        // Request code 8 is the one the field uses to start the scanner.
        assertEquals(8, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        return AppHost.startNext(main);
    }

    /** What a reader makes of the code the screen shows. */
    private static Result decode(Activity shown) throws Exception {
        // The image view's drawable must be a BitmapDrawable. Its pixels feed a luminance source,
        // and the hybrid binarizer turns that into black and white for the multi-format reader,
        // which throws when it finds no code.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.content_image)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
    }

    /**
     * An NV21 preview frame of the sensor (landscape) that, turned upright for the portrait screen,
     * shows the text as Code-128 bars across the middle.
     */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // Asks for a code at least half the frame's height wide and one row tall, so each module
        // becomes one sensor row.
        BitMatrix bars = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, height / 2, 1);
        // NV21 holds width*height luma bytes followed by half as many chroma bytes: 800x480 gives
        // 384000 plus 192000, 576000 in all.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is the neutral chroma value, so the frame carries no colour; the luma rows are
        // overwritten below.
        java.util.Arrays.fill(nv21, (byte) 128);
        // Centres the code: with height 480 and a 240-module code, the offset is 120 and the bars
        // fill rows 120 to 359.
        int offset = (height - bars.getWidth()) / 2;
        for (int y = 0; y < height; y++) {
            // Row y shows module height-1-y-offset, so the order runs backwards along the sensor.
            int column = height - 1 - y - offset;
            boolean black = column >= 0 && column < bars.getWidth() && bars.get(column, 0);
            // Sets a whole luma row to one value, so each module becomes a bar across the full
            // frame width.
            java.util.Arrays.fill(nv21, y * width, (y + 1) * width, (byte) (black ? 0 : 255));
        }
        return nv21;
    }
}
