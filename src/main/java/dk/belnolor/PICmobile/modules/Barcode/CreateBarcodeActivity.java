/*
 * Shows a barcode image generated from the "barcodestr" intent extra, with the window brightness
 * set to full and pinch gestures to shrink it. onCreate hides the drawer's other content, shows
 * the shared content image view and builds either a createBarcode or a createQrCode bitmap. It
 * then sets a single Back item on the bottom toolbar and creates the scale detector.
 * dispatchTouchEvent feeds every touch to that detector, and onDestroy hands brightness back to
 * the system.
 */
package dk.belnolor.PICmobile.modules.Barcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import dk.belnolor.PICmobile.R;

import app.dal.AppUtils;
import app.dal.DrawerActivity;

/**
 * Activity that shows a generated barcode or QR code
 *
 */
public class CreateBarcodeActivity extends DrawerActivity {

    private ImageView imageView;
    private ScaleGestureDetector scaleDetector;
    private final String gestureLabel = "pinch";
    /**
     * Cumulative scale applied to the image; capped at 1.0 in onScale, with no lower limit.
     */
    private float scaleFactor = 1.f;


    @Override
    protected boolean consumeBackPress() {
        if (!isFinishing()) {
            finish();
        }
        // Always return true since we are going to exit
        return true;
    }

    @Override
    protected boolean onBottomMenuItem(MenuItem item) {
        // Item 1000 is the Back entry added in setupBackMenu. Every item is reported as handled,
        // even unknown ones.
        int itemId = item.getItemId();
        switch (itemId) {
            case 1000:
                if (!isFinishing()) {
                    finish();
                }
                break;
            default:
                break;
        }

        return true;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches reach the detector before normal dispatch, so pinches are seen anywhere in the
        // window, not only on the image.
        scaleDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideContentViews();
        imageView = findViewById(R.id.content_image);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundColor(AppUtils.getColorCompat(R.color.picbackground));
        }

        setTitle("Barcode");

        Intent intent = getIntent();
        String barcodestr = intent.getStringExtra("barcodestr");
        // The format is "content[,type]". For example, "12345,code128" gives a 600x100
        // createBarcode image of "12345", while "hello" or any other type gives a 600x600 QR code
        // of "hello". Only the part before the first comma is encoded.
        String[] barcodeparams = barcodestr.split(",");
        String barcodetype = "QRCode";
        if (barcodeparams.length > 1)
            barcodetype = barcodeparams[1];
        Bitmap barcode;
        if (barcodetype.equalsIgnoreCase("code128")) {
            barcode = AppUtils.createBarcode(barcodeparams[0], 600, 100);
        } else {
            barcode = AppUtils.createQrCode(barcodeparams[0], 600, 600);
        }

        if (imageView != null) {
            imageView.setImageBitmap(barcode);
            // Sets the window's brightness override to its maximum, 1.0, while the code is shown;
            // onDestroy undoes it.
            getWindow().getAttributes().screenBrightness = 1.0f;
        }
        // Replaces the toolbar's items with the single Back item.
        setupBackMenu();
        setLoading(false);

        // Setup detector to scale barcode
        scaleDetector = new ScaleGestureDetector(this, new PinchZoomListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // BRIGHTNESS_OVERRIDE_NONE returns control of brightness to the user's setting.
        getWindow().getAttributes().screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    }

    protected void setupBackMenu() {
        Menu menu = bottomToolbar.getMenu();
        // Clearing first means repeated calls still leave exactly one Back item.
        menu.clear();
        menu.add(0, 1000, 0, "Back");

        MenuItem menuItem = menu.findItem(1000);
        menuItem.setIcon(R.drawable.ic_arrow_back_white_36dp);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each scale step multiplies into the running factor, which is then capped at 1.0: 1.0
            // × 0.8 = 0.8, then × 1.5 = 1.2, capped to 1.0.
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get larger than its original size.
            scaleFactor = Math.min(1.0f, scaleFactor);

            // Both axes get the same factor, so the code keeps its proportions.
            imageView.setScaleX(scaleFactor);
            imageView.setScaleY(scaleFactor);
            return true;
        }
    }
}
