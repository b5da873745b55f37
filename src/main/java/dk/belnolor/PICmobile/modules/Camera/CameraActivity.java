/*
 * Shows and manages the images attached to one record: thumbnails of images already on the server
 * load into a grid, and the user can add local images from the camera or the gallery, delete them,
 * and upload them. Local images are tracked twice: `items` holds the grid entries and `imageFiles`
 * maps each entry's key to its file on disk. The static `instance` is set in `onCreate` before
 * `ThumbnailLoadTask` is built, because that task and the click listeners read state through it.
 * After an upload, `onDataReady` moves finished keys from local to remote. Closing the activity
 * clears `instance`.
 */
package dk.belnolor.PICmobile.modules.Camera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import dk.belnolor.PICmobile.R;

import app.dal.AppUtils;
import app.dal.DrawerActivity;
import app.dal.FileCache;
import app.dal.UploadTask;
import media.CameraItem;
import media.ImageDownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Keys in `imageFiles` match `CameraItem.key` for local items. Remote items instead use the
 * thumbnail query string as their key.
 */
public class CameraActivity extends DrawerActivity {

    String user;
    String system;
    String identifier;
    /**
     * Any value other than "view" (ignoring case) enables the take, choose and upload menu entries
     * in `buildMenu`.
     */
    String cameraMode;

    /**
     * Set only from the "closeafterupload" extra. When it is true, `onDataReady` finishes with
     * RESULT_OK after an upload with no error.
     */
    boolean closeAfterUpload = false;

    private GridView gridView;
    /**
     * Temporary file the camera app writes into. It is kept as a field because the capture
     * callback receives only a result code, not the file.
     */
    private File pendingFile;
    private boolean cameraAvailable = true;
    public static CameraActivity instance;
    /**
     * Static, so `onStop` and `onDestroy` can dismiss a dialog created elsewhere and then drop the
     * reference.
     */
    public static ProgressDialog progressDialog = null;
    public HashMap<String, File> imageFiles = new HashMap<>();

    FileCache fileStore = new FileCache("camera");
    ArrayList<CameraItem> items = new ArrayList<>();

    /**
     * `ThumbnailLoadTask` requests one server file list per extension, in this order.
     */
    public final static String[] imageExtensions = new String[]{"jpg", "png"};

    private ActivityResultLauncher<Intent> imageLauncher = null;

    /**
     * Reads the launch extras, sets up the grid and its click handlers, forces view mode when
     * there is no camera, sets the title and subtitle, starts the remote thumbnail load, and
     * builds the bottom menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraMode = extras.getString("cameramode");

        // Must happen before `ThumbnailLoadTask` is constructed further down, since its
        // constructor reads identifier, user and system through `instance`.
        instance = this;

        recyclerView.setAdapter(null);
        hideContentViews();

        gridView = findViewById(R.id.content_grid);
        if (gridView != null) {
            gridView.setVisibility(View.VISIBLE);

            // Columns are about 100dp wide, matching the square cells that `ImageGridAdapter`
            // creates, and AUTO_FIT fits as many as the width allows.
            gridView.setColumnWidth(AppUtils.dipToScaledPx(100));
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
            gridView.setHorizontalSpacing(AppUtils.dipToScaledPx(5));
            gridView.setVerticalSpacing(AppUtils.dipToScaledPx(10));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    CameraItem item = (CameraItem) parent.getAdapter().getItem(position);
                    // Local images open in an external viewer through the FileProvider URI. The
                    // read grant lets the viewer read the app's file. Remote items are passed by
                    // key to `ImageDownloadTask`.
                    if (item.local) {
                        File file = instance.imageFiles.get(item.key);
                        // `substring(1)` drops the first character of `getFileExtension`'s result,
                        // so `MimeTypeMap` receives a bare extension such as "jpg".
                        String extension = AppUtils.getFileExtension(file.toString()).substring(1);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        Uri contentUri = FileProvider.getUriForFile(CameraActivity.this, "dk.belnolor.PICmobile.provider", file);
                        intent.setDataAndType(contentUri, mimeType);
                        instance.startActivity(intent);
                    } else {
                        new ImageDownloadTask().execute(item.key);
                    }
                }
            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    final CameraItem item = (CameraItem) parent.getAdapter().getItem(position);
                    // Only local images can be deleted here; a long click on a remote thumbnail
                    // does nothing. The listener returns true, so the click does not follow it.
                    if (item.local) {
                        AlertDialog.Builder dialog = AppUtils.createAlertBuilder(instance);
                        dialog.setMessage("Do you want to delete this image?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int id) {
                                        // The entry is dropped from both the map and the list even
                                        // when the file delete fails. In that case the failure is
                                        // only logged.
                                        File file = instance.imageFiles.get(item.key);
                                        if (!file.delete()) {
                                            Log.e("PICmobile.Camera", "File not deleted: " + file.getAbsolutePath());
                                        }
                                        instance.imageFiles.remove(item.key);
                                        instance.items.remove(item);

                                        instance.refreshGrid();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int id) {
                                        d.cancel();
                                    }
                                });

                        AlertDialog alert = dialog.create();
                        alert.setTitle("Delete image");
                        alert.show();
                    }

                    return true;
                }
            });
        }

        // Without a camera the mode is forced to "view" before `buildMenu` runs, so the take,
        // choose and upload entries are never added.
        if (!AppUtils.hasCamera()) {
            cameraMode = "view";
            cameraAvailable = false;
        } else
            cameraAvailable = true;

        // Any exception here is swallowed and the thumbnail load is skipped. A null "cameramode"
        // extra, for example, fails at `setTitle` before the task starts.
        try {
            String name = extras.getString("value");
            String attachTo = extras.getString("attachto");

            // The subtitle is the name followed by a space and the attach-to value, or just the
            // name. With neither extra, no subtitle is set.
            if (attachTo != null && name != null)
                setSubtitle(name + " " + attachTo);
            else if (name != null)
                setSubtitle(name);

            this.identifier = extras.getString("identifier");
            this.system = extras.getString("system");
            this.user = extras.getString("user");

            String afterUpload = extras.getString("closeafterupload");
            if (afterUpload != null) {
                closeAfterUpload = afterUpload.equalsIgnoreCase("y");
            }

            setTitle(cameraMode.equalsIgnoreCase("view") ? "View images" : "Add images");
            new ThumbnailLoadTask().execute("");
        } catch (Exception ignored) {
        }

        buildMenu();
        setLoading(false);
    }

    /**
     * Builds a new adapter on every call. The adapter holds the same `items` list, so callers
     * change `items` first and then call this.
     */
    void refreshGrid() {
        ImageGridAdapter adapter = new ImageGridAdapter(CameraActivity.this, items);
        gridView.setAdapter(adapter);
    }

    /**
     * When `reduceImageSize` is true, each file goes through `reduceImage` and `imageFiles` is
     * replaced by a new map with the same keys. Only then does `UploadTask` receive the map.
     */
    void uploadImages(boolean reduceImageSize) {
        if (reduceImageSize) {
            HashMap<String, File> reducedImages = new HashMap<>();

            for (String key : this.imageFiles.keySet()) {
                ImageInfo imageInfo = new ImageInfo(this.imageFiles.get(key));
                imageInfo.sampleSize = computeSampleSize(imageInfo);
                reduceImage(imageInfo);
                reducedImages.put(key, imageInfo.file);
            }
            this.imageFiles = reducedImages;
        }

        new UploadTask(this.identifier, this.user, this.system, this.imageFiles, CameraActivity.this).execute();
    }

    /**
     * Rewrites the file in place only when `sampleSize` is not 1. It decodes a subsampled bitmap
     * and saves it as JPEG over the same file. With `sampleSize` 1, the file is left untouched.
     */
    void reduceImage(ImageInfo info) {
        if (info.sampleSize != 1) {
            Bitmap raw = AppUtils.decodeSampled(info.file, info.sampleSize);
            AppUtils.saveBitmapAsJpeg(raw, info.file);
        }
    }

    /**
     * Registers a new local image. It decodes a thumbnail at 150 by 120, gives the image a random
     * UUID key, stores the file under that key and redraws the grid. If decoding fails, a toast is
     * shown and the file is neither tracked nor deleted.
     */
    void addImage(File file) {
        // create thumbnail
        Bitmap thumb;
        try {
            thumb = AppUtils.decodeScaledBitmap(file, 150, 120);
            if (thumb == null) {
                throw new Exception("Unable to decode " + file.getName());
            }
        } catch (Exception exception) {
            AppUtils.showToast(getApplicationContext(), "Error :" + exception.getMessage() + " ", Toast.LENGTH_LONG);
            if (AppUtils.debugMode) {
                exception.printStackTrace();
            }
            return;
        }

        UUID id = UUID.randomUUID();
        CameraItem item = new CameraItem(id.toString(), true, thumb);

        // The key is a fresh random UUID, so in practice this check always passes and the file is
        // stored.
        if (!imageFiles.containsKey(id.toString())) {
            imageFiles.put(id.toString(), file);
        }
        items.add(item);
        refreshGrid();
    }

    /**
     * Handles the bottom menu ids set in `buildMenu`: 101 takes a picture, 102 picks from the
     * gallery, 103 uploads, 1000 goes back. It returns true in every case.
     */
    @Override
    protected boolean onBottomMenuItem(MenuItem item) {

        String text = "";

        switch (item.getItemId()) {

            //Take picture
            case 101:

                boolean showError = false;
                if (cameraAvailable) {
                    this.pendingFile = null;
                    File file = null;
                    try {
                        // `pendingFile` is reset first, so a failed create leaves it null and a
                        // late capture result is ignored by `onPhotoTaken`.
                        file = fileStore.createJpgFile("pictemp");
                        this.pendingFile = file;
                    } catch (IOException e) {
                        if (AppUtils.debugMode) e.printStackTrace();
                        showError = true;
                        text = getString(R.string.unableToStart, getString(R.string.camera));
                    }

                    if (!showError) {
                        try {
                            // EXTRA_OUTPUT makes the camera app write the full-size photo into
                            // `pendingFile`. The write grant lets it use the FileProvider URI.
                            Uri uri = FileProvider.getUriForFile(this, "dk.belnolor.PICmobile.provider", file);

                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            takePictureLauncher.launch(intent);
                        } catch (NullPointerException e) {
                            if (AppUtils.debugMode) e.printStackTrace();
                            text = getString(R.string.unableToStart, getString(R.string.camera));
                            showError = true;
                        }
                    }
                } else {
                    text = getString(R.string.noSupport);
                    showError = true;
                }

                if (showError && !text.equalsIgnoreCase("")) {
                    AppUtils.showToast(this, text, Toast.LENGTH_SHORT);
                    return true;
                }

                break;

            //Image picker
            case 102: {
                // API level 33 and later uses the system photo picker action; older versions use a
                // generic image pick. Both results go through `copyPickedImage`.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pickImageLauncher.launch(new Intent(MediaStore.ACTION_PICK_IMAGES));
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    pickImageLauncher.launch(intent);
                }
                break;
            }

            //Upload
            case 103:

                // Every local file's size is checked. If any one needs a sample size other than 1,
                // the size dialog is shown; otherwise the upload starts at once.
                if (cameraAvailable) {
                    boolean needReduce = false;
                    ImageInfo imageInfo = null;
                    for (String key : this.imageFiles.keySet()) {
                        imageInfo = new ImageInfo(this.imageFiles.get(key));
                        imageInfo.sampleSize = computeSampleSize(imageInfo);
                        if (imageInfo.sampleSize != 1) {
                            needReduce = true;
                        }
                    }
                    if (needReduce) {
                        // The dialog receives the `ImageInfo` of the last file examined in the
                        // loop, so its dimensions and size describe that image only.
                        showSizeDialog(imageInfo);
                    } else
                        new UploadTask(this.identifier, this.user, this.system, this.imageFiles, CameraActivity.this).execute();

                } else {
                    AppUtils.showToast(this, getString(R.string.noSupport), Toast.LENGTH_SHORT);
                }
                break;

            //Back
            case 1000:
                // Reports RESULT_CANCELED to the caller, even after earlier uploads.
                setResult(Activity.RESULT_CANCELED);
                if (!isFinishing()) {
                    finish();
                }
                break;
        }

        return true;
    }

    /**
     * Result launchers are field initializers because AndroidX requires
     * `registerForActivityResult` to be called before the activity is created.
     */
    private ActivityResultLauncher<Intent> takePictureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), data -> onCaptureResult(data));

    private void onCaptureResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            onPhotoTaken();

        } else {
            Log.d("PICmobile.Camera", "Nothing selected");
        }
    }

    /**
     * Moves the captured temp file to a new "PICimg" file and adds it to the grid. If the target
     * cannot be created or the rename fails, a toast is shown and the temp file and any target are
     * deleted, so no half-made image stays tracked.
     */
    private void onPhotoTaken() {
        if (pendingFile != null) {
            File temp = new File(pendingFile.getPath());
            File target;
            try {
                target = fileStore.createJpgFile("PICimg");
                if (target == null)
                    throw new Exception("Unable to create file");
            } catch (Exception e) {
                if (AppUtils.debugMode) e.printStackTrace();
                AppUtils.showToast(this, getString(R.string.unableToCreateImageFile), Toast.LENGTH_SHORT);
                try {
                    if (!temp.delete())
                        Log.e("PICmobile.Camera", "File not deleted: " + temp.getAbsolutePath());
                } catch (Exception ex) {
                }

                return;
            }

            // attempt rename
            if (!temp.renameTo(target)) {
                if (AppUtils.debugMode) Log.e("PICmobile.Camera", "Could not rename");

                AppUtils.showToast(this, getString(R.string.unableToCreateImageFile), Toast.LENGTH_SHORT);

                // delete file
                try {
                    if (!temp.delete())
                        Log.e("PICmobile.Camera", "File not deleted: " + temp.getAbsolutePath());
                } catch (Exception ex) {
                }
                try {
                    if (!target.delete())
                        Log.e("PICmobile.Camera", "File not deleted: " + target.getAbsolutePath());
                } catch (Exception ex) {
                }
                return;
            }

            addImage(target);
        }
    }

    private ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> logPickedMedia(uri));
    private static void logPickedMedia(Uri uri) {
        Log.d("PICmobile.Camera", "Media picked: " + uri);
    }

    private ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), data -> copyPickedImage(data));
    /**
     * Copies the picked content URI into a new "PICimg" file and adds it. Any exception, including
     * a result with no data, ends with a "File not found" log. A cancelled pick logs "Nothing
     * selected".
     */
    private void copyPickedImage(ActivityResult result) {
        String error = "Nothing selected";
        if (result.getResultCode() == RESULT_OK) {
            // Both streams are opened in try-with-resources, so they are closed even when the copy
            // throws.
            try (InputStream in = getContentResolver().openInputStream(result.getData().getData())) {
                File target = fileStore.createJpgFile("PICimg");
                try (FileOutputStream out = new FileOutputStream(target)) {
                    copyStream(in, out);
                }
                if (target.exists()) {
                    addImage(target);
                } else {
                    Log.d("PICmobile.Camera", "File doesn't exist");
                }
                return;

            } catch (Exception e) {
                error = "File not found";
            }
        }
        Log.d("PICmobile.Camera", error);
    }

    /**
     * Copies in 8 KB chunks until `read` returns -1. It does not close either stream; the caller
     * does.
     */
    private void copyStream(InputStream source, FileOutputStream dest) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while((length = source.read(buffer)) != -1) {
            dest.write(buffer, 0, length);
        }
    }

    /**
     * The size is truncated to whole MiB. Over 10 gives 4, over 5 gives 2, anything else gives 1.
     * For example, 7.9 MiB truncates to 7 and gives 2, 10.9 MiB truncates to 10 and still gives 2,
     * and 11.2 MiB gives 4.
     */
    private int computeSampleSize(ImageInfo info) {
        int sampleSize = 1;
        int targetMB = (int) (info.fileSize / (1024.0f * 1024.0f));
        if (targetMB > 10) {
            sampleSize = 4;
        } else if (targetMB > 5) {
            sampleSize = 2;
        }
        return sampleSize;
    }

    /**
     * Offers "Original" and "Reduced" with "Reduced" preselected. Pressing Select uploads, with
     * reduction unless "Original" was picked. The dialog cannot be dismissed by touching outside
     * it.
     */
    private void showSizeDialog(final ImageInfo sizeInfo) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(CameraActivity.instance);
        builder.setTitle("Select Image Size");
        final String[] labels = new String[] { "Original", "Reduced" };
        // "Reduced" is preselected below
        final boolean[] doResize = { true };
        // i equal to 2 fills index 1 with half the dimensions, and i equal to 1 fills index 0 with
        // the full dimensions plus the file size. A 4000 by 3000 image of 12.5 MiB gives
        // "Reduced(2000x1500)" and "Original(4000x3000) 12.50Mb".
        for (int i = 2; i > 0; --i) {
            int idx = i - 1;
            labels[idx] += "(" + sizeInfo.width / i + "x" + sizeInfo.height / i + ")";
            if (i == 1) {
                labels[idx] += formatFileSize(sizeInfo);
            }
        }
        builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                uploadImages(doResize[0]);
            }
        });
        builder.setSingleChoiceItems(labels, 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int id) {
                // Index 1 is "Reduced", so only that choice keeps resizing on.
                doResize[0] = (id == 1);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Formats with two decimals and a leading space. 512 gives " 512.00byte" and 2048 gives "
     * 2.00kb". Sizes of 1 GiB or more fall through and return just " ".
     */
    private String formatFileSize(ImageInfo sizeInfo) {
        String text = " ";
        if (sizeInfo.fileSize < 1024) {
            text += String.format("%.2f", (float) sizeInfo.fileSize) + "byte";
        } else if (sizeInfo.fileSize < 1024 * 1024) {
            text += String.format("%.2f", (sizeInfo.fileSize / 1024.0f)) + "kb";
        } else if (sizeInfo.fileSize < 1024 * 1024 * 1024) {
            text += String.format("%.2f", (sizeInfo.fileSize / (1024.0F * 1024.0F))) + "Mb";
        }
        return text;
    }

    /**
     * Clears and rebuilds the bottom menu. Back is always present; take, choose and upload appear
     * only when `cameraMode` is non-null and not "view".
     */
    protected void buildMenu() {
        Menu menu = this.bottomToolbar.getMenu();

        menu.clear();
        menu.add(0, 1000, 0, "Back");
        menu.findItem(1000).setIcon(R.drawable.ic_arrow_back_white_36dp);
        menu.findItem(1000).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (this.cameraMode != null && !this.cameraMode.equalsIgnoreCase("view")) {

            menu.add(0, 101, 0, getString(R.string.take));
            menu.findItem(101).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            menu.add(0, 102, 0, getString(R.string.choose));
            menu.findItem(102).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            menu.add(0, 103, 0, getString(R.string.upload));
            menu.findItem(103).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * For each key in `readyKeys`, deletes the local file, drops its map entry and marks the
     * matching grid item as remote. A key missing from `imageFiles` makes `file` null here. The
     * marked items still carry their local UUID key, so the server images are then listed again
     * by `reloadGrid`, which gives every one of them its DownloadSrv key.
     */
    @Override
    public void onDataReady(String error, ArrayList<String> readyKeys) {
        for (String key : readyKeys) {
            File file = imageFiles.get(key);
            if (!file.delete()) {
                Log.e("PICmobile.Camera", "File not deleted: " + file.getAbsolutePath());
            }
            imageFiles.remove(key);
            for (CameraItem item : items) {
                if (item.key.equals(key)) {
                    item.local = false;
                    break;
                }
            }
        }

        // A non-empty error keeps the activity open with a toast, even when `closeAfterUpload` is
        // set. An error of one character or less counts as success.
        if (error != null && error.length() > 1) {
            reloadGrid();

            AppUtils.showToast(instance, error, Toast.LENGTH_LONG);
        } else if (closeAfterUpload) {
            setResult(Activity.RESULT_OK);
            if (!this.isFinishing())
                this.finish();
        } else {
            reloadGrid();
        }
    }

    /**
     * Drops the server images from the grid and lists them again with `ThumbnailLoadTask`.
     */
    void reloadGrid() {
        items.removeIf(item -> !item.local);
        refreshGrid();
        new ThumbnailLoadTask().execute("");
    }

    @Override
    protected boolean consumeBackPress() {
        return false;
    }

    /**
     * The static progress dialog is always dismissed. Full cleanup happens only when the activity
     * is finishing: thumbnails are recycled, both collections are cleared, and `instance` is
     * nulled so a late `ThumbnailLoadTask` skips its refresh. Exceptions are swallowed so
     * `super.onDestroy` always runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (this.isFinishing()) {
                for (CameraItem item : items) {
                    item.recycle();
                }
                items.clear();
                imageFiles.clear();

                this.pendingFile = null;

                gridView.removeAllViews();
                gridView = null;
                instance = null;
            }
        } catch (Exception ignored) {
            if (AppUtils.debugMode) Log.e("PICmobile.Camera", "Error onDestroy of PICmobile CameraModule");
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Snapshot of one file's dimensions and byte length. `sampleSize` starts at 1 and is set only
     * by callers.
     */
    private class ImageInfo {

        File file;
        int fileSize, sampleSize = 1;
        int width, height;

        public ImageInfo(File file) {
            this.file = file;
            Pair<Integer, Integer> sizeInfo = AppUtils.getImageSize(file);
            this.width = sizeInfo.first;
            this.height = sizeInfo.second;
            // The long length goes through a string into an int, so a file longer than
            // `Integer.MAX_VALUE` bytes throws NumberFormatException here.
            fileSize = Integer.parseInt(String.valueOf(this.file.length()));
        }
    }
}
