package app.dal;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import dk.belnolor.PICmobile.PICmobileApp;

/**
 * PdfTask
 * Downloads a PDF on a separate thread
 *     then opens it
 */

public class PdfTask extends AsyncTask<String, Integer, String> {
    /**
     * params[0] and params[1] are passed on to openOrDownloadFile. Always returns a trimmed
     * string, or "" on failure.
     */
    @Override
    protected String doInBackground(String... params) {
        String data;

        try {
            data = AppUtils.openOrDownloadFile(params[0], params[1]);

            if (data != null)
                Log.d("PDFtask", data);
        } catch (Exception ex) {
            data = "";

            Log.e("PDFTask", "Exception", ex);
        }

        if (data == null) {
            return "";
        }

        return data.trim();
    }

    @Override
    protected void onPostExecute(String data) {
        // A "no file available" reply only shows its toast; openPdf gets file paths alone.
        if (data.toLowerCase().contains("no file available"))
            AppUtils.showToast(PICmobileApp.instance, "No file available", Toast.LENGTH_LONG);
        else if (!data.isEmpty()) {
            PICmobileApp.instance.getMainActivity().openPdf(data);
        } else {
            AppUtils.showToast(PICmobileApp.instance, "Was unable to download the PDF file", Toast.LENGTH_LONG);
        }
    }
}
