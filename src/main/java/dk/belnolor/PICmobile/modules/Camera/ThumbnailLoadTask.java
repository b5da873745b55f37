/*
 * Background task that fills `CameraActivity.instance.items` with thumbnails of images stored on
 * the server for the current record. It first asks the server for a comma-separated key list for
 * each extension in `CameraActivity.imageExtensions`. It then downloads each thumbnail and adds it
 * as a non-local `CameraItem`. A progress dialog shows while it runs, and `onPostExecute` redraws
 * the grid if the activity still exists.
 */
package dk.belnolor.PICmobile.modules.Camera;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import app.dal.AppUtils;
import app.dal.ServerClient;

import java.net.URL;
import java.util.ArrayList;

import media.CameraItem;

public class ThumbnailLoadTask extends AsyncTask<String, Void, String> {

    private ProgressDialog progressDialog;
    /**
     * Filled in the background and added to the activity's items on the UI thread.
     */
    private final ArrayList<CameraItem> loadedItems = new ArrayList<>();

    private final String identifier;
    private final String user;
    private final String system;

    /**
     * Reads identifier, user and system from the static instance, so the task must be built after
     * `CameraActivity.onCreate` has set `instance` and these fields.
     */
    public ThumbnailLoadTask() {
        this.identifier = CameraActivity.instance.identifier;
        this.user = CameraActivity.instance.user;
        this.system = CameraActivity.instance.system;
    }

    @Override
    protected String doInBackground(String... args) {
        try {
            long start = System.currentTimeMillis();
            //fetch images
            String serverList = "";
            for (String extension : CameraActivity.imageExtensions) {
                URL url = new URL(ServerClient.selectHost() + "/filestore/FileListSrv?notekey=" + identifier + "&filetype=" + extension + "&username=" + user + "&system=" + system + "&history=60");
                String keyList = ServerClient.postText(url.toString(), "");
                // Each returned key gets "-" and its extension appended, and all lists are joined
                // with commas. For example, keys "A-B-C" and "D-E-F" for jpg become
                // "A-B-C-jpg,D-E-F-jpg".
                String[] keys = keyList.split(",");
                String extensionList = "";
                for (String key : keys) {
                    if (extensionList.isEmpty())
                        extensionList = key + "-" + extension;
                    else extensionList += "," + key + "-" + extension;
                }
                if (serverList.isEmpty())
                    serverList = extensionList;
                else serverList += "," + extensionList;
            }
            long done = System.currentTimeMillis();
            Log.d("Timer Test", "doInBackground: get list timer " + (done - start));

            String[] keys = serverList.split(",");
            for (String key : keys) {
                try {
                    // The split expects the notekey, username and timestamp before the appended
                    // extension, so `values[3]` is the extension. An entry from an empty list,
                    // such as "-jpg", throws an index exception, is skipped, and is logged in
                    // debug mode.
                    String[] values = key.split("-");
                    String ext = values[3];
                    String tnKey = "&filetype=" + ext + "&system=" + system + "&notekey=" + values[0] + "&username=" + values[1] + "&timestamp=" + values[2];
                    String serverURL = ServerClient.selectHost() + "/filestore/DownloadSrv?thumbnail=true" + tnKey;
                    byte[] data = ServerClient.fetchBytes(serverURL);

                    if (data == null)
                        continue;

                    try {
                        // `decodeByteArray` returns null for bytes it cannot decode rather than
                        // throwing, so such an entry is still added with a null thumbnail. The
                        // query string `tnKey` becomes the item key that a later click passes to
                        // `ImageDownloadTask`.
                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                        CameraItem item = new CameraItem(tnKey, false, bmp);
                        loadedItems.add(item);
                        continue;
                    } catch (Exception dex) {
                    }
                } catch (Exception ignored) {
                }
                if (AppUtils.debugMode)
                    Log.e("PICmobile.Camera", "Exception while reading: " + key);

            }
        } catch (Exception e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        try {
            // This dialog belongs to the task and is separate from the static
            // `CameraActivity.progressDialog`.
            if (this.progressDialog == null) {
                this.progressDialog = AppUtils.createProgressDialog(CameraActivity.instance);
                this.progressDialog.setTitle("");
                this.progressDialog.setMessage("Getting images...");
                this.progressDialog.show();
            }
        } catch (Exception ignored) {
        }
    }
    @Override
    protected void onPostExecute(String responseMessage) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        CameraActivity activity = CameraActivity.instance;
        // The activity may have been destroyed while the task ran, in which case `instance` is
        // null and the refresh is skipped.
        if (activity != null) {
            activity.items.addAll(loadedItems);
            activity.refreshGrid();
        }
    }
}
