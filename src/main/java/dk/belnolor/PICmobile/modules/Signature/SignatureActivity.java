/*
 * Lets the user sign with a finger on a white area and sends the signature to the filestore. The
 * strokes are drawn into a bitmap shown in the main layout's image view; Clear starts over. Save
 * stores the bitmap as a JPEG in the camera cache folder and uploads it with `UploadTask` for the
 * note in the extras, like the camera module's images. After an upload without error the activity
 * returns RESULT_OK with "status" = "done", and PICmobileActivity sends SignatureOK.
 */
package dk.belnolor.PICmobile.modules.Signature;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import dk.belnolor.PICmobile.R;

import app.dal.AppUtils;
import app.dal.DrawerActivity;
import app.dal.FileCache;
import app.dal.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class SignatureActivity extends DrawerActivity {

    String user;
    String system;
    String identifier;

    private ImageView imageView;
    /**
     * Created at the image view's size on the first touch, so touch and bitmap pixels match.
     */
    private Bitmap signature;
    private Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideContentViews();

        this.identifier = extras.getString("identifier");
        this.system = extras.getString("system");
        this.user = extras.getString("user");

        setTitle("Signature");
        String name = extras.getString("value");
        if (name != null)
            setSubtitle(name);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AppUtils.dipToPixels(3));

        imageView = findViewById(R.id.content_image);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundColor(Color.WHITE);
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float x = event.getX();
                    float y = event.getY();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (signature == null)
                                clearSignature();
                            canvas.drawPoint(x, y, paint);
                            break;
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_UP:
                            canvas.drawLine(lastX, lastY, x, y, paint);
                            break;
                    }
                    lastX = x;
                    lastY = y;
                    imageView.invalidate();
                    return true;
                }
            });
        }

        buildMenu();
        setLoading(false);
    }

    /**
     * Starts a new white signature bitmap of the image view's size.
     */
    void clearSignature() {
        signature = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(signature);
        canvas.drawColor(Color.WHITE);
        imageView.setImageBitmap(signature);
    }

    /**
     * Writes the signature as a JPEG into the camera cache folder and uploads it.
     */
    void saveSignature() {
        if (signature == null) {
            AppUtils.showToast(this, "Please sign first", Toast.LENGTH_SHORT);
            return;
        }

        File file;
        try {
            file = new FileCache("camera").createJpgFile("signature");
            if (file == null)
                throw new Exception("Unable to create file");
        } catch (Exception e) {
            if (AppUtils.debugMode) e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.unableToCreateImageFile), Toast.LENGTH_SHORT);
            return;
        }
        AppUtils.saveBitmapAsJpeg(signature, file);

        HashMap<String, File> files = new HashMap<>();
        files.put(UUID.randomUUID().toString(), file);
        new UploadTask(this.identifier, this.user, this.system, files, SignatureActivity.this).execute();
    }

    @Override
    protected boolean onBottomMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            //Clear
            case 101:
                if (signature != null) {
                    clearSignature();
                    // Save is refused again until the user draws.
                    signature = null;
                }
                break;

            //Save
            case 102:
                saveSignature();
                break;

            //Back
            case 1000:
                setResult(Activity.RESULT_CANCELED);
                if (!isFinishing()) {
                    finish();
                }
                break;
        }

        return true;
    }

    protected void buildMenu() {
        Menu menu = this.bottomToolbar.getMenu();

        menu.clear();
        menu.add(0, 1000, 0, "Back");
        menu.findItem(1000).setIcon(R.drawable.ic_arrow_back_white_36dp);
        menu.findItem(1000).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, 101, 0, getString(R.string.clear));
        menu.findItem(101).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(0, 102, 0, getString(R.string.save));
        menu.findItem(102).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Called by `UploadTask`. An error text of more than one character keeps the activity open
     * with a toast, as in CameraActivity.
     */
    @Override
    public void onDataReady(String error, ArrayList<String> readyKeys) {
        if (error != null && error.length() > 1) {
            AppUtils.showToast(this, error, Toast.LENGTH_LONG);
        } else {
            setResult(Activity.RESULT_OK, new Intent().putExtra("status", "done"));
            if (!isFinishing())
                finish();
        }
    }

    @Override
    protected boolean consumeBackPress() {
        return false;
    }
}
