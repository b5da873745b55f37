/*
 * Runs one server round trip off the UI thread and applies the reply to the main activity.
 * onPreExecute clears the shared idle flag and blocks input. doInBackground fetches the reply,
 * answers a #requestURL reply with a second request, and parses ordinary replies into result.
 * onPostExecute restores input and then runs a '#' command, shows an error, or shows result
 * through showResult. ref.lastRequest holds a command or message that showResult applies together
 * with the next screen.
 */
package app.dal;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import dk.belnolor.PICmobile.PICmobileActivity;
import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.R;

import org.xml.sax.SAXException;

public class ResponseTask extends AsyncTask<String, Integer, String> {

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders the background step
     * before the post step. #doLocalReload may also set it to the current screen.
     */
    private PicScreenDef result;
    /**
     * Static, so every task shares it: onPreExecute sets it false and onPostExecute sets it true,
     * which means that with overlapping tasks the first to finish marks the app idle.
     */
    public static boolean idle = true;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        idle = false;
        // Without a main activity nothing is blocked and no loading state is shown.
        PICmobileActivity ref = PICmobileApp.getMainActivity();
        if (ref != null) {
            ref.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Blocks touches on the whole window until onPostExecute, or onCancelled for a
                    // cancelled task, clears the flag.
                    ref.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    ref.setLoading(true);
                    RelativeLayout layout = ref.rootLayout;
                    if (layout != null) {
                        DrawerActivity.hideKeyboard(ref, layout);
                    }
                }
            });
        }
    }

    /**
     * Prefixes are tested in order and the first match wins; returns false for unknown text so
     * callers can treat it as a message. Prefixes without a comma, such as #OpenResView, also
     * match longer words.
     */
    private boolean handleCommand(String response, PICmobileActivity ref) {
        boolean handled = true;
        if (response.equalsIgnoreCase("#QuitAndClose")) {
            ref.finish();
        } else if (response.startsWith("#OpenPDF,")) {
            ref.requestPdfDownload(response);
        } else if (response.startsWith("#OpenCamera,")) {
            // For example "#OpenCamera,a" is passed on as "#OpenCamera,a,CameraMode=open".
            ref.requestCamera(response + ",CameraMode=open");
        } else if (response.startsWith("#ViewGallery,")) {
            ref.requestCamera(response + ",CameraMode=view");
        } else if (response.startsWith("#OpenGrid,")) {
            ref.openGrid(response);
        } else if (response.startsWith("#CreateBarcode,")) {
            ref.startBarcodeCreator(response);
        } else if (response.startsWith("#OpenSignature,")) {
            ref.requestSignature(response);
        } else if (response.startsWith("#OpenResView")) {
            ref.startResourcePager(response);
        } else if (response.startsWith("#OpenVesselPlanner")) {
            ref.startVesselPlanner(response);
        } else if (response.startsWith("#OpenMaps,")) {
            // Only the second comma-separated field is used, and any '#' in it becomes ','. With
            // nothing after the prefix it is empty.
            ref.openMaps(response.split(",", -1)[1].replace("#", ","));
        } else if (response.startsWith("#SpeechText,")) {
            // Only the text up to the next comma is spoken: "#SpeechText,Hi,there" speaks "Hi".
            ref.speak(response.split(",", -1)[1]);
        } else if (response.startsWith("#GetVoiceCmd")) {
            ref.startVoiceInput();
        } else if (response.startsWith("#stopContinuousTracking")) {
            ref.startLocationTracking("StopContinuousGPSTracking", "");
        } else if (response.startsWith("#startgeofence,")) {
            ref.startLocationTracking("StartGeofenceTracking", response);
        } else if (response.startsWith("#doLocalReload")) {
            // Re-shows this reply's screen, or the current one for a bare command; lastRequest is
            // cleared first so showResult does not run this command again.
            ref.lastRequest = "";
            if (result == null) result = DrawerActivity.currentInstance;
            showResult(ref);
        } else if (response.startsWith("#doLoadLogin")) {
            ref.logon();
        } else if (response.startsWith("#doLoadMenu")) {
            ref.sendMenuRequest();
        } else if (response.startsWith("#copyToClipboard")) {
            ref.copyToClipboard(response);
        } else if (response.startsWith("#changeSetting")) {
            // "#changeSetting,k,v" saves v under k, and "#changeSetting,k" removes k. split
            // without a limit drops trailing empty fields, so "#changeSetting,k," also removes k.
            String[] params = response.split(",");
            if (params != null && params.length > 2) {
                AppUtils.saveSetting(params[1], params[2]);
            } else if (params != null && params.length > 1) {
                AppUtils.removePref(params[1]);
            }
        } else {
            handled = false;
        }
        return handled;
    }


    @Override
    protected String doInBackground(String... params) {
        String response;
        try {
            response = ServerClient.requestHtml(params[0]);
            if (AppUtils.debugMode) {
                Log.d("PICmobile.PICtask", "ReceivedXML-->" + response);
            }
            // The reply "#requestURL,X" makes the app fetch X itself and send the answer back as
            // "URLAns#" plus the answer, in a request built from the current screen with all
            // fields. result is set to the current screen first, so a command as the second reply
            // still leaves a screen to show.
            if (response.startsWith("#requestURL,")) {
                String[] arg = response.split(",");
                String urlAnswer = ServerClient.handleRequestUrl(arg[1]);
                result = DrawerActivity.currentInstance;
                response = ServerClient.requestHtml(result.buildRequestXml(null, "AllFlds", "URLAns#" + urlAnswer));
                if (AppUtils.debugMode) {
                    Log.d("PICmobile.PICtask", "ReceivedXML2-->" + response);
                }
            }
            // Only non-command, non-error replies are parsed into a screen. '#' replies and
            // replies starting with "error", in any case, leave result unchanged.
            if (!response.startsWith("#") && !response.toLowerCase().startsWith("error")) {
                // XmlParser throws SAXException on bad XML, which is caught below.
                result = XmlParser.parseXml(response);
            }
        } catch (SAXException e) {
            // Returned untrimmed; because it starts with '#', onPostExecute tries it as a command
            // and then shows the rest as a custom error.
            return "#XML error, invalid response from server";
        } catch (Exception e) {
            e.printStackTrace();
            response = "#Error PICmobile did not understand the response";
        }
        // Trimming means that a reply of only whitespace reaches onPostExecute as empty and is
        // shown as no data.
        return response.trim();
    }

    /**
     * Needs a result with at least one bottom button or field. A pending lastRequest is run as a
     * command or, if unknown, shown as text split on '#': "Saved#Done" opens a dialog titled Done,
     * "Saved#-" a short toast, "Saved#--" a long toast, and "Saved" a dialog titled Info. Returns
     * true once the screen is shown, and false after showing a no-data error.
     */
    private boolean showResult(PICmobileActivity ref) {
        try {
            if (result != null && (result.getBottomButtons().size() != 0 || result.getFields().size() != 0)) {

                if (ref.lastRequest != null && ref.lastRequest.length() > 0) {
                    if (!handleCommand(ref.lastRequest, ref)) {
                        String[] arg = ref.lastRequest.split("#");
                        String msg = arg[0];
                        String title = (arg.length > 1) ? arg[1] : "Info";
                        if (title.equalsIgnoreCase("-")) {
                            AppUtils.showToast(ref, msg, Toast.LENGTH_SHORT);
                        } else if (title.equalsIgnoreCase("--")) {
                            AppUtils.showToast(ref, msg, Toast.LENGTH_LONG);
                        } else {
                            AlertDialog.Builder builder = AppUtils.createAlertBuilder(ref);
                            builder.setMessage(msg)
                                    .setTitle(title)
                                    .setCancelable(false)
                                    .setPositiveButtonIcon(AppUtils.loadDrawable(R.drawable.submit_icon))
                                    .setPositiveButton(R.string.blank, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                    ref.showScreen(result);
                    // Cleared after use so the message does not appear again with the next screen.
                    ref.lastRequest = "";
                    return true;
                } else if (ref.pendingDialog != null) {
                    ref.showScreen(result);
                    AlertDialog alert = ref.pendingDialog.create();
                    alert.show();
                    // Shown once and then dropped.
                    ref.pendingDialog = null;
                    return true;
                } else {
                    ref.showScreen(result);
                    return true;
                }
            } else {
                //no data
                ref.showError(AppUtils.FallbackType.nodata, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ref.showError(AppUtils.FallbackType.nodata, "");
        }
        return false;
    }

    @Override
    protected void onPostExecute(String response) {
        // Set before the activity check, so the app is marked idle even when no activity is left
        // to update.
        idle = true;
        PICmobileActivity ref = PICmobileApp.getMainActivity();
        if (ref == null) return;
        ref.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if (response != null) {
            if (response.trim().length() < 1) {
                ref.showError(AppUtils.FallbackType.nodata, "");
                ref.setLoading(false);
                return;
            } else if (response.startsWith("#")) {
                if (!handleCommand(response, ref)) {

                    // When no screen has been shown yet, a built-in no-connection screen with a
                    // Retry button is displayed with the error. If parsing it fails, error stays
                    // null.
                    if (DrawerActivity.currentInstance == null) {
                        PicScreenDef error = null;
                        try {
                            error = XmlParser.parseXml("<PicAppRes><ModuleId>util.logon</ModuleId><SystemId>lo1</SystemId><ModuleName>No connection</ModuleName><ModuleIcon/><SessionCode/><Echo /><util.logon><TabElement type='Space' sens='N'/><TabElement type='Label' id='label'><data><Label>" + "Error" + "</Label><info>30#R#60000000</info></data></TabElement>"
                                    + "<TabElement type='Label' id='label'><data><Label>" + "No internet connection was available" + "</Label><info>20#C#FF000000</info></data></TabElement>"
                                    + "<TabElement type='TabBut' id='B_retry' EventId='retry' EventType='none'><data><Label>" + "Retry" + "</Label></data></TabElement>"
                                    + "</util.logon><background /></PicAppRes>");
                        } catch (SAXException e) {
                            e.printStackTrace();
                        }
                        // The leading '#' is cut off, so "#Timeout" is shown as "Timeout".
                        ref.showError(AppUtils.FallbackType.custom, response.substring(1));
                        ref.showScreen(error);
                        return;
                    } else {
                        ref.showError(AppUtils.FallbackType.custom, response.substring(1));
                    }
                }
            } else if (response.toLowerCase().startsWith("error")) {
                ref.showError(AppUtils.FallbackType.nodata, "");
            } else if (showResult(ref)) {
                // On success this returns without calling setLoading(false).
                return; // success
            }
        }
        // Reached for a null reply, for handled commands, for custom and "error" replies, and when
        // showResult returns false.
        ref.setLoading(false);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task has no reply: it ends as a null reply does, touchable and not loading.
        onPostExecute(null);
    }
}
