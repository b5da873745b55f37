/*
 * Opens one of the server's images from the camera module's grid. The task is executed with the
 * item's key (the DownloadSrv query string from ThumbnailLoadTask), fetches the full-size image,
 * keeps it in the camera cache folder and opens it in an external viewer, like a local image.
 * While it runs, CameraActivity.progressDialog is shown.
 */
package media;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.modules.Camera.CameraActivity;

import app.dal.AppUtils;
import app.dal.FileCache;
import app.dal.ServerClient;

import java.io.File;
import java.io.FileOutputStream;

public class ImageDownloadTask extends AsyncTask<String, Void, File> {

    @Override
    protected void onPreExecute() {
        try {
            CameraActivity.progressDialog = AppUtils.createProgressDialog(CameraActivity.instance);
            CameraActivity.progressDialog.setTitle("");
            CameraActivity.progressDialog.setMessage("Getting image...");
            CameraActivity.progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the saved file, or null when the download or the save failed.
     */
    @Override
    protected File doInBackground(String... keys) {
        try {
            String key = keys[0];
            byte[] data = ServerClient.fetchBytes(ServerClient.selectHost() + "/filestore/DownloadSrv?thumbnail=false" + key);
            if (data == null)
                return null;

            FileCache fileStore = new FileCache("camera");
            String fileType = Uri.parse("?" + key).getQueryParameter("filetype");
            File file = "png".equalsIgnoreCase(fileType) ? fileStore.createPngFile("PICimg") : fileStore.createJpgFile("PICimg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            return file;
        } catch (Exception e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(File file) {
        if (CameraActivity.progressDialog != null) {
            CameraActivity.progressDialog.dismiss();
            CameraActivity.progressDialog = null;
        }

        CameraActivity activity = CameraActivity.instance;
        // The activity may have closed while the image was downloading.
        if (activity == null)
            return;

        if (file == null) {
            AppUtils.showToast(activity, activity.getString(R.string.unableToDownloadImage), Toast.LENGTH_SHORT);
            return;
        }

        // Same viewer intent as for a local image in CameraActivity
        String extension = AppUtils.getFileExtension(file.toString()).substring(1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri contentUri = FileProvider.getUriForFile(activity, "dk.belnolor.PICmobile.provider", file);
        intent.setDataAndType(contentUri, mimeType);
        activity.startActivity(intent);
    }
}
