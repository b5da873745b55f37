/*
 * Uploads a set of files to the filestore while a progress dialog is shown. onPreExecute shows a
 * horizontal, non-cancelable dialog on the UI thread. doInBackground posts each file's bytes in
 * turn and sorts the responses into collected messages or failed keys, publishing a percentage
 * after each file. onPostExecute closes the dialog and passes both results to
 * DrawerActivity.onDataReady.
 */
package app.dal;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * AsyncTask to handle uploading files to the filestore
 */
public class UploadTask extends AsyncTask<Void, String, Void> {
    //messages received from the filestore marked with '#'
    private StringBuilder errors = new StringBuilder("");
    //keys of the files whose response carried no '#' marker
    private ArrayList<String> failedFiles = new ArrayList<>();
    //dialog to let the user know that something is happening
    private ProgressDialog progressDialog;
    //drawer to call on with the results after completion
    private DrawerActivity callback;
    //system name sent with each upload
    private final String system;
    //user name sent with each upload
    private final String userName;
    //current note key
    private final String noteKey;
    //files to upload by key
    private final Map<String, File> files;

    /**
     * The callback activity is also the context for the progress dialog, and files are sent in the
     * map's key-set order.
     */
    public UploadTask(final String noteKey, final String userName, final String system, final Map<String, File> files, final DrawerActivity callback) {
        this.noteKey = noteKey;
        this.userName = userName;
        this.system = system;
        this.files = files;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        //current upload state, used for the progress dialog
        int current = 0;
        //for all the files
        for (final String key : files.keySet()) {
            // One-based count of files handled so far, used to compute the percentage.
            current++;
            //the response from the filestore server
            String response = "";
            // A read or network failure leaves an empty response, which has no '#' prefix, so that
            // file's key lands in failedFiles.
            try {
                //read the bytes of the file
                final byte[] result = AppUtils.readFileBytes(files.get(key));
                //build the query parameters
                final String requestParams = "notekey="+URLEncoder.encode(String.valueOf(this.noteKey), "ISO-8859-1")+"&username="+URLEncoder.encode(String.valueOf(this.userName), "ISO-8859-1")+"&timestamp="+System.currentTimeMillis()+"&filetype=jpg&completecode="+"saveimage"+"&system="+URLEncoder.encode(String.valueOf(this.system), "ISO-8859-1");
                //do the request
                response = ServerClient.postBinaryString(ServerClient.selectHost()+"/filestore/UploadSrv?"+requestParams, result);
            } catch(Exception e) {
                if(AppUtils.debugMode) e.printStackTrace();
                response = "";
            }
            //if the response has no '#' marker
            if(!response.startsWith("#")) {
                //record the file key
                this.failedFiles.add(key);
            } else {
                //otherwise collect the message
                this.errors.append(response.replace("#", "")).append("\n");
            }
            //update the progress in percent
            this.publishProgress("" + current * 100 / files.size());
        }
        //no parameters to return
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        //dismiss the progress dialog if it is still being shown for some reason
        Dialog dialog = this.progressDialog;
        if(dialog != null) {
            dialog.dismiss();
        }
        //notify we are done
        callback.onDataReady(this.errors.toString(), this.failedFiles);
        // The activity reference is released once results are delivered.
        callback = null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        if(AppUtils.debugMode) Log.d("PICmobile.Camera", progress[0]);
        // Receives the percentage string published after each file. With three files, integer
        // division gives 33, 66 and then 100.
        this.progressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //create a progress dialog & display it
        this.progressDialog = AppUtils.createProgressDialog(this.callback);
        this.progressDialog.setMessage("Uploading...");
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be dismissed by the user; only onPostExecute closes it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setProgress(0);
        this.progressDialog.show();
    }
}
