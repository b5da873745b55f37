/*
 * Hosts the app's server-driven screens. A screen definition (PicScreenDef) comes in through
 * showScreen. Its fields are drawn either into a RecyclerView adapter, when the screen has tab
 * fields, or into one or two LinearLayout columns. Its menu and bottom buttons become toolbar
 * items. User actions turn into request XML that sendRequest hands to a ResponseTask. Module
 * launches (camera, barcode, signature, PDF, location) first ask for permissions;
 * onRequestPermissionsResult picks the module by request code, and onActivityResult routes each
 * module's result, mostly by sending an event back. Static fields and a file cache keep the
 * current screen, filter texts and a recreate flag across activity recreation.
 */
package dk.belnolor.PICmobile;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dk.belnolor.PICmobile.fields.common.PicFieldView;
import dk.belnolor.PICmobile.modules.AboutActivity;
import dk.belnolor.PICmobile.modules.Barcode.BarcodeActivity;
import dk.belnolor.PICmobile.modules.Barcode.CreateBarcodeActivity;
import dk.belnolor.PICmobile.modules.Camera.CameraActivity;
import dk.belnolor.PICmobile.modules.Grid.GridActivity;
import dk.belnolor.PICmobile.modules.ResourcePager.ResourcePagerActivity;
import dk.belnolor.PICmobile.modules.Signature.SignatureActivity;
import dk.belnolor.PICmobile.modules.VesselPlanner.VesselPlannerActivity;
import dk.belnolor.PICmobile.services.BluetoothService;
import dk.belnolor.PICmobile.services.LocationService;
import dk.belnolor.PICmobile.services.MessageService;

import app.dal.AppLogger;
import app.dal.AppUtils;
import app.dal.DrawerActivity;
import app.dal.FileCache;
import app.dal.PdfTask;
import app.dal.PicField;
import app.dal.PicMenu;
import app.dal.PicScreenDef;
import app.dal.PicScreens;
import app.dal.ResponseTask;
import app.dal.ServerClient;
import app.editor.PicEditorView;
import vesselplanner.VesselPlannerData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import static app.dal.AppUtils.continuousGps;
import static app.dal.AppUtils.debugMode;
import static app.dal.AppUtils.storageAllowed;
import static app.dal.AppUtils.showToast;
import static app.dal.AppUtils.useGps;

/**
 * Implements the text-to-speech init callback so that the engine built in onActivityResult (code
 * 6) reports back to this activity, which then speaks the queued message.
 */
public class PICmobileActivity extends DrawerActivity implements TextToSpeech.OnInitListener {
    /**
     * Filled in onCreate only while still empty, so a recreated activity keeps the value it
     * already has.
     */
    public static String registrationId = "";
    /**
     * Filled once in onCreate from MessageService and passed to the location service in every
     * tracking intent.
     */
    public static String androidId = "";
    public static Location lastLocation;
    /**
     * Static so it outlives the old instance. recreate() sets it, and the next showScreen reads
     * and clears it, forcing one full rebuild even though the screen definition is unchanged.
     */
    private static boolean recreating = false;
    /**
     * File-backed store for the serialized current screen. onSaveInstanceState writes it and
     * onCreate reads it back and then deletes it.
     */
    private static final FileCache stateStore = new FileCache("");
    /**
     * Chosen in the static initializer by SDK level; used for the camera (code 4 for barcode, 1
     * for camera, 5 for signature below API 30).
     */
    private static String[] cameraPermissions;
    /**
     * Request code 7 at start-up and code 0 for PDF download; the static initializer picks write
     * access before API 29 and read access from then on.
     */
    public static String[] storagePermissions;
    /**
     * Requested with code 3; a full grant starts the location service built in
     * startLocationTracking.
     */
    private static final String[] locationPermissions = new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Maps a screen's session code to its last filter text, in insertion order. showScreen
     * restores the text for cached screens, and back navigation removes the entry so the filter is
     * not reapplied.
     */
    private static Map<String, String> queryHistory = new LinkedHashMap<>();
    /**
     * Built in startLocationTracking but started only after the location permission result, so the
     * extras set there must be complete before the permission request.
     */
    private Intent serviceIntent;
    /**
     * The most recent request; finishApp and the About item cancel it if it is still running.
     */
    public ResponseTask requestTask;
    public String lastRequest;
    public androidx.appcompat.app.AlertDialog.Builder pendingDialog;
    /**
     * onCreate sends the logon request only while this is null.
     */
    protected String pendingRequest;
    /**
     * Created lazily, only after the speech-data check (code 6) passes; shut down in onDestroy.
     */
    private TextToSpeech tts;
    /**
     * Holds the text between speak() and onInit, because the engine is not ready when the first
     * message is asked for.
     */
    private String pendingSpeech;
    /**
     * True only for the ScrollTab2 module; together with landscape orientation it turns on the
     * two-column layout.
     */
    public boolean scrollTabLayout = false;
    // Split left and right screen &view
    public boolean splitLayout = false;
    /**
     * Field-to-view map for the column layout. Insertion order matches field order, so the first
     * and last values are the first and last fields. It is cleared only for a new screen, so a
     * same-screen redraw reuses the views and their entered values.
     */
    public final LinkedHashMap<PicField, View> viewCache = new LinkedHashMap<>();
    /**
     * Registered once in onCreate; its results go to handleSignatureResult rather than
     * onActivityResult.
     */
    private ActivityResultLauncher<Intent> launcher = null;
    protected Boolean rebuild = true;
    /**
     * Set per screen in showScreen from the screen's divider colour, falling back to the
     * picdivider resource when absent or unparsable.
     */
    public int dividerColor = Color.DKGRAY;
    /**
     * Divider thickness from the screen definition, used for the list item decoration and the
     * header inset.
     */
    public int borderWidth = 0;
    /**
     * Field that receives the recognized text of request code 7; cleared once the result arrives,
     * whether or not it succeeded.
     */
    private PicEditorView pendingSpeechField = null;
    private PicFieldView currentField = null;
    /**
     * The previous screen's last field, kept so its Bluetooth link can be disconnected when the
     * next screen arrives.
     */
    private PicField bluetoothField = null;
    public boolean locationRequested = false;
    /**
     * Screen background. The '#' colour from the screen definition when it parses, otherwise the
     * newpicbackground resource.
     */
    public int backgroundColor = 0;
    /**
     * Background with its HSV brightness cut to 90%, used for the linked-action header.
     */
    public int darkBackgroundColor = 0;
    /**
     * Carries the argument of a module launch across a permission request (codes 0, 1 and 5) so
     * the grant handler can finish the launch.
     */
    private String resourceToDownload = "";
    /**
     * Field that gets the barcode result of request code 8; set before the camera permission
     * request (code 4).
     */
    private PicEditorView scanField = null;

    static {
        // From API 33 (TIRAMISU) the camera alone is requested; earlier levels also ask for
        // external-storage read access.
        cameraPermissions = new String[0];
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            cameraPermissions = new String[]{"android.permission.CAMERA"};
        } else {
            cameraPermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
        }
        storagePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        // From API 29 (Q) the storage permission is read access; before that it is write access.
        if (sdk >= Build.VERSION_CODES.Q) {
            storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        }
    }

    /**
     * Launches the scanner with request code 8. onActivityResult writes the scan into scanField,
     * so that field must be set before this runs, as startBarcodeForField does.
     */
    private void startBarcodeScanner(PicEditorView buttonField) {
        try {
            Intent barcodeIntent = new Intent(this, BarcodeActivity.class);
            startActivityForResult(barcodeIntent, 8);
        } catch (Exception e) {
            if (debugMode) {
                e.printStackTrace();
            }
            showToast(this, getString(R.string.unableToStartModule, getString(R.string.barcodescanner)), Toast.LENGTH_LONG);
        }
    }

    /**
     * The image-file string is turned into intent extras by AppUtils; the result returns as
     * request code 2, which clears the camera folder and reports CameraFinishOK unless cancelled.
     */
    private void startCamera(String imgfile) {
        try {
            Intent cameraIntent = new Intent(this, CameraActivity.class);
            AppUtils.putExtrasFromString(cameraIntent, imgfile);
            startActivityForResult(cameraIntent, 2);
        } catch (Exception e) {
            if (debugMode) {
                e.printStackTrace();
            }
            showToast(this, getString(R.string.unableToStartModule, getString(R.string.camera)), Toast.LENGTH_LONG);
        }
    }

    /**
     * Hands the value after the first comma to the grid through the static
     * GridActivity.selectedValue, not through an extra. For example, "g,42" gives "42". With no
     * comma, indexOf returns -1 and the whole string is used. The result returns as code 3.
     */
    private void startGridActivity(String gridXml) {
        try {
            Intent gridIntent = new Intent(this, GridActivity.class);
            int firstComma = gridXml.indexOf(',');
            GridActivity.selectedValue = gridXml.substring(firstComma + 1);
            startActivityForResult(gridIntent, 3);
        } catch (android.content.ActivityNotFoundException e) {
            if (debugMode) {
                e.printStackTrace();
            }
            showToast(this, getString(R.string.unableToStartModule, "Grid"), Toast.LENGTH_LONG);
        }
    }

    /**
     * Reached directly from API 30 on, or from the code-0 permission grant on older levels.
     */
    private void fetchPdf(String pdfXml) {
        // The filename is the part after the first "=". For example, "file=a.pdf" yields "a.pdf".
        // With no "=", the whole string is used.
        new PdfTask().execute("/mobile/getpdf.php?filename=", pdfXml.substring(pdfXml.indexOf('=') + 1));
    }

    /**
     * Goes through the result launcher, so the outcome is handled by handleSignatureResult and not
     * by a request code.
     */
    private void startSignature(String filename) {
        try {
            Intent signatureIntent = new Intent(this, SignatureActivity.class);
            AppUtils.putExtrasFromString(signatureIntent, filename);
            launcher.launch(signatureIntent);
        } catch (Exception e) {
            if (debugMode) {
                e.printStackTrace();
            }
            showToast(this, getString(R.string.unableToStartModule, getString(R.string.signature)), Toast.LENGTH_LONG);
        }
    }

    /**
     * Called only after a full location grant (code 3); it starts whatever intent
     * startLocationTracking last built.
     */
    private void startLocationService() {
        startService(serviceIntent);
    }

    /**
     * Rebuilds the visible content of currentInstance. Tab screens get a fresh PicScreens adapter
     * on the RecyclerView. Other screens add cached or newly created field views to split1, or
     * spread them over split1 and split2. isSameScreen only decides whether the action header row
     * may be inserted into the list.
     */
    private void refreshContent(boolean isSameScreen) {
        // The field count sets the split point between the two columns in the non-tab path.
        int componentCount = currentInstance.getFields().size();
        // delete existing values!
        if (split1 != null) {
            split1.removeAllViews();
        }
        if (split2 != null) {
            split2.removeAllViews();
        }
        if (contentView != null) {
            contentView = null;
        }
        // One-based so that the first half of the fields, rounded down, goes to split1. With 5
        // fields, 5 / 2 = 2, so indexes 1–2 go to split1 and 3–5 to split2.
        int componentIndex = 1;
        if (currentInstance.getTabFields().size() > 0) {
            // Draw content
            if (recyclerView == null) {
                // The view is looked up once and kept; later refreshes reuse it.
                recyclerView = findViewById(R.id.main_recyclerView);
            }
            contentView = new PicScreens();
            // After each layout pass, a new single-thread executor is installed on the app and
            // every item's prepare() is queued on it. Preparation then runs off the UI thread, one
            // item at a time in list order.
            LinearLayoutManager recycLayout = new LinearLayoutManager(PICmobileApp.instance.getAppContext()) {
                @Override
                public void onLayoutCompleted(RecyclerView.State state) {
                    super.onLayoutCompleted(state);
                    PICmobileApp.instance.setExecutor(Executors.newSingleThreadExecutor());
                    Executor exec = PICmobileApp.instance.getExecutor();
                    for (PicScreens.ScreenItem item : contentView.items) {
                        exec.execute(item::prepare);
                    }
                }
            };
            recycLayout.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(recycLayout);
            // The adapter is sized from the field count before its items are set.
            contentView.setItemCount(currentInstance.getFields().size());
            // The action header moves into the list as its first row only on a new screen, and
            // only once: a restored screen was saved with the row. The fixed top header is hidden
            // so it does not show twice.
            if (currentInstance.hasLinkedActions() && !isSameScreen) {
                // Hides the fixed header that showScreen filled, because the list now carries the
                // same actions as its first row.
                topHeader.setVisibility(View.GONE);
                PicField headerField = currentInstance.createActionView(this).getPICfield();
                headerField.setStyle("tblhdr");
                // Compared by reference, so the row is inserted only if this exact field object is
                // not already among the screen items.
                if (currentInstance.getScreenItems().stream().noneMatch(item -> item.getField() == headerField)) {
                    PicScreens.ScreenItem formButtons = new PicScreens.ScreenItem(headerField, headerField.createView());
                    currentInstance.getScreenItems().add(contentView.getHeaderIndex(), formButtons);
                }
            }
            // The adapter is given the screen's own item list, so the header row inserted above
            // stays in the saved screen definition.
            contentView.setItems(currentInstance.getScreenItems());
            // clean up existing Item decorators.
            for (int i = recyclerView.getItemDecorationCount(); i > 0; i--) {
                // Always removes index 0; run count times, the loop empties the list. Without it,
                // a decoration would pile up on every refresh.
                recyclerView.removeItemDecorationAt(0);
            }
            // detach the helper and attach it to the current list
            contentView.getRecyclerHelper().attachToRecyclerView(null);
            contentView.getRecyclerHelper().attachToRecyclerView(recyclerView);
            recyclerView.addItemDecoration(contentView.createItemDecoration(borderWidth));
            // The adapter is set last, after items, helper and decoration are in place.
            recyclerView.setAdapter(contentView);
        } else {
            for (PicField field : currentInstance.getFields()) {
                View view = this.viewCache.get(field);
                // A view is made once per field and then cached, so a same-screen refresh keeps
                // the same view objects.
                if (view == null) {
                    view = field.createView();
                    viewCache.put(field, view);
                }
                // In this branch the screen has no tab fields, so the column choice rests on
                // splitLayout alone.
                if (!splitLayout || currentInstance.getTabFields().size() > 0)
                    split1.addView(view);
                else {
                    // Fields after the midpoint go to the right column.
                    if (componentIndex > componentCount / 2) {
                        if (debugMode) {
                            Log.i("PICmobileActivity", "Use Split2: " + field.getId() + " " + field.getType());
                        }
                        split2.addView(view);
                    } else {
                        if (debugMode) {
                            Log.i("PICmobileActivity", "Use Split1: " + field.getId() + " " + field.getType());
                        }
                        split1.addView(view);
                    }
                    componentIndex += 1;
                }
            }
        }
    }

    /**
     * Clears the bottom menu and fills it from the "Default" menu's submenu, using each entry's
     * event number as the item id. buildMenu adds the buttons afterwards, so the order of the two
     * calls matters.
     */
    private void refreshMenu() {
        if (bottomMenu != null) {
            // Populate Background Menu
            bottomMenu.clear();
            if (currentInstance != null) {
                PicMenu menu = currentInstance.findMenuById("Default");
                if (menu != null && menu.getSubmenu() != null) {
                    for (PicMenu item : menu.getSubmenu()) {
                        bottomMenu.add(Menu.NONE, item.getEvent(), Menu.NONE, item.getMenuLabel());
                    }
                }
            }
        }
    }

    /**
     * Does nothing on column screens, which have no adapter to filter.
     */
    private synchronized void applyFilter(String filterValue) {
        if (contentView != null) {
            contentView.getFilter().filter(filterValue);
        }

    }

    /**
     * Clears the camera folder on every result, then sends SignatureOK only for RESULT_OK with a
     * status extra of "done", compared without case. A missing bundle or status ends it quietly.
     */
    private void handleSignatureResult(ActivityResult r) {
        FileCache finishedDir = new FileCache("camera");
        finishedDir.clearDir();
        if (r.getResultCode() == RESULT_OK) {
            Bundle extras = r.getData().getExtras();
            if (extras == null) {
                return;
            }
            String status = extras.getString("status");
            if (status == null) {
                return;
            } else if (status.equalsIgnoreCase("done")) {
                String req = currentInstance.buildRequestXml(null, "", "SignatureOK");
                sendRequest(req);
            }
        }
    }

    /**
     * Stores the text under the current session code, replacing the earlier text for that screen.
     */
    private void saveQueryText(final String text) {
        queryHistory.put(currentInstance.getSessionCode(), text);
    }

    /**
     * A null or empty array counts as all granted; one non-granted entry makes it false.
     */
    private boolean allGranted(int[] grantResults) {
        if (grantResults != null) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends the stop mode to the same service with empty data instead of stopping the service.
     */
    public void stopLocationTracking() {
        Intent stopIntent = new Intent(this, LocationService.class);
        stopIntent.putExtra("IntentMode", "FullStopOfTracking");
        stopIntent.putExtra("IntentData", "");
        startService(stopIntent);
    }

    /**
     * Copies the second comma-separated part only; "a,b,c" copies "b". The toast appears only when
     * a clipboard service exists.
     */
    public void copyToClipboard(String xml) {
        String text = xml.split(",")[1];
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("Northwind text", text);
            clipboard.setPrimaryClip(clip);

            showToast(this, getString(R.string.copyToClip), Toast.LENGTH_LONG);
        }
    }

    /**
     * Rebuilds the button part of the bottom menu. pendingItems and the search view are reset
     * first, so nothing from the previous screen remains. Back gets id 1000, and other buttons get
     * ids counting up from 1001 in list order. A #filter button turns on the search view instead
     * of adding an item, and it takes no id.
     */
    protected void buildMenu() {

        pendingItems.clear();
        searchView.setVisibility(View.GONE);
        searchView.setOnQueryTextListener(null);
        searchView.setQuery("", false);
        if (currentInstance== null) {
            return;
        }
        // Look up special ButtonEvents
        if (currentInstance.getBottomButtons() != null && currentInstance.getBottomButtons().size() > 0) {
            int custom = 1001;

            boolean hasBackButton = false;
            for (PicField button : currentInstance.getBottomButtons()) {
                // Uses the raw label, before decoding, to learn whether a back button exists; this
                // decides how many plain buttons are shown with text.
                if (button.getLabel().equalsIgnoreCase("back")) {
                    hasBackButton = true;
                }
            }

            for (PicField button : currentInstance.getBottomButtons()) {
                String buttonText;
                try {
                    // Labels arrive URL-encoded; for example, "Log+out" or "Log%20out" becomes
                    // "Log out".
                    buttonText = java.net.URLDecoder.decode(button.getLabel(), "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    buttonText = button.getLabel();
                    e.printStackTrace();
                }
                boolean isBackButton = buttonText.equalsIgnoreCase("back");
                // A filter button is recognized by its decoded label or by its event id.
                if (buttonText.equalsIgnoreCase("#filter") || button.getEventId().equalsIgnoreCase("#filter")) {
                    searchView.setIconified(false);
                    searchView.setVisibility(View.VISIBLE);
                    searchView.setIconifiedByDefault(false);
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String newText) {
                            searchView.clearFocus();
                            applyFilter(newText);
                            saveQueryText(newText);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            applyFilter(newText);
                            saveQueryText(newText);
                            return false;
                        }
                    });
                    // The label becomes the hint only when the event id marks the filter; when the
                    // label itself is "#filter", the hint is "Filter".
                    searchView.setQueryHint(button.getEventId().equalsIgnoreCase("#filter") ? buttonText : "Filter");
                    searchView.clearFocus();
                    continue;
                }
                boolean hasIcon = false;
                // An info value of "overflow" sends the item to the overflow menu whatever else
                // applies.
                boolean overflow = button.getInfo().equalsIgnoreCase("overflow");

                MenuItem item;
                if (isBackButton) {
                    // Back uses 1000 as both id and order, so it sorts before the custom buttons,
                    // and onBottomMenuItem maps it to onBackPressed.
                    item = bottomMenu.add(Menu.NONE, 1000, 1000, buttonText);
                    item.setIcon(R.drawable.ic_arrow_back_white_36dp);
                    hasIcon = true;
                } else {
                    item = bottomMenu.add(Menu.NONE, custom, custom, buttonText);
                }
                if (buttonText.equalsIgnoreCase("refresh")) {
                    item.setIcon(R.drawable.ic_refresh_white_36dp);
                    hasIcon = true;
                } else if (button.getEventId().equalsIgnoreCase("#prev")) {
                    item.setIcon(R.drawable.ic_navigate_before_white_36dp);
                    item.setTitle(buttonText);
                    hasIcon = true;
                } else if (button.getEventId().equalsIgnoreCase("#next")) {
                    item.setIcon(R.drawable.ic_navigate_next_white_36dp);
                    item.setTitle(buttonText);
                    hasIcon = true;
                }

                // Records the id given to each non-back button so onBottomMenuItem can find the
                // button again.
                if (!isBackButton)
                    pendingItems.add(new Pair<>(button, custom));
                if (overflow) {                        // Add button to the overflow item.
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                } else {
                    if (hasIcon) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    } else if (hasBackButton && custom < 1002 || !hasBackButton && custom < 1003) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    } else {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                }
                if (!isBackButton)
                    custom++;
            }
        }

    }

    public PicFieldView getCurrentField() {
        return currentField;
    }

    /**
     * Recognized speech returns as code 5, and only the top match is sent as a "Voice#" event.
     */
    public void startVoiceInput() {
        try {
            Intent intent;
            intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            startActivityForResult(intent, 5);
        } catch (Exception e) {
            if (debugMode) {
                e.printStackTrace();
            }
            AppUtils.showToast(this, getString(R.string.noSupport), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Unlike startVoiceInput, the result (code 7) is written into the given field instead of being
     * sent to the server.
     */
    public void startVoiceInputFor(PicEditorView field) {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            pendingSpeechField = field;
            startActivityForResult(intent, 7);
        } catch (Exception e) {
            if (debugMode) {
                e.printStackTrace();
            }
            AppUtils.showToast(this, getString(R.string.noSupport), Toast.LENGTH_SHORT);
        }
    }

    public void logon() {
        sendRequest("<PicAppReq><EventId>Logon</EventId></PicAppReq>");
    }

    /**
     * Replaces the last dot-part of the session code with "1"; for example, "abc.7" becomes
     * "abc.1". The session code must contain a dot, or substring gets an end index of -1.
     */
    public void sendMenuRequest() {
        String sessionCode = currentInstance.getSessionCode();
        sessionCode = sessionCode.substring(0, sessionCode.lastIndexOf('.'));
        sendRequest("<PicAppReq><ModuleId>util/menu</ModuleId><SystemId>" + currentInstance.xmlEscape(currentInstance.getSystemId()) + "</SystemId><SessionCode>" + currentInstance.xmlEscape(sessionCode) + ".1</SessionCode><EventId>load</EventId><util.menu/></PicAppReq>");
    }

    @SuppressLint("NewApi")
    public void showScreen(PicScreenDef screenDef) {
        // Decided before currentInstance is replaced below; equality is whatever
        // PicScreenDef.equals defines.
        boolean sameScreen = screenDef.equals(currentInstance);
        if (recreating) {
            sameScreen = false;
            recreating = false;
        }
        if (!sameScreen) {
            currentField = null;
            viewCache.clear();

        }
        if (rootLayout != null) {
            hideKeyboard(this, rootLayout);
        }

        if (!sameScreen) {
            setLoading(true);
            //force close existing connect if new screen tries to connect
            if (bluetoothField != null) {
                // The old screen's connection is closed first, before the new screen's field takes
                // its place.
                BluetoothService.disconnect(bluetoothField);
            }
            // The new screen's last field becomes the Bluetooth field. A pending value is sent
            // once and then emptied so a later redraw does not send it again.
            bluetoothField = screenDef.lastField;
            BluetoothService.disconnectWhenReady(bluetoothField);
            if (bluetoothField != null && !bluetoothField.getValue().isEmpty()) {
                BluetoothService.sendMessage(bluetoothField.getId(), bluetoothField.getValue());
                bluetoothField.setValue("");
            }
            // Matched without case; the layout flag stays unchanged on same-screen redraws.
            scrollTabLayout = screenDef.getModuleId().equalsIgnoreCase("ScrollTab2");
            currentInstance = screenDef;

            // A bad colour string falls back to the default divider instead of failing the screen.
            if (currentInstance.getDividerColor() != null) {
                try {
                    dividerColor = Color.parseColor(currentInstance.getDividerColor());
                } catch (Exception ex) {
                    dividerColor = AppUtils.getColorCompat(R.color.picdivider);
                    Log.d("PICmobileActivity", "Color error resetting to default divider Color");
                }
            } else {
                dividerColor = AppUtils.getColorCompat(R.color.picdivider);
            }
            borderWidth = currentInstance.getDividerSize();

        }
        // Both columns are used only for ScrollTab2 screens in landscape.
        splitLayout = scrollTabLayout && app.getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
        if (!sameScreen) {
            split1.removeAllViews();
            split2.removeAllViews();
            scrollView.scrollTo(0, 0);
            topHeader.removeAllViews();

            if (currentInstance.getBackgroundImage() != null) {
                String backgroundValue = currentInstance.getBackgroundImage();
                // Only values that start with '#' are parsed as colours; anything else, including
                // a bad hex value, gives the default background.
                if (backgroundValue.startsWith("#")) {
                    // Assuming hex color format
                    try {
                        backgroundColor = Color.parseColor(backgroundValue);
                    } catch (Exception ex) {
                        backgroundColor = ContextCompat.getColor(this, R.color.newpicbackground);
                    }
                } else {
                    backgroundColor = ContextCompat.getColor(this, R.color.newpicbackground);
                }
            } else {
                backgroundColor = ContextCompat.getColor(this, R.color.newpicbackground);
            }
            float[] hsvShade = new float[3];
            Color.colorToHSV(backgroundColor, hsvShade);
            // The HSV value is scaled by 0.9; a white background (V = 1.0) becomes a light grey (V
            // = 0.9).
            hsvShade[2] = hsvShade[2] * 0.9f;
            darkBackgroundColor = Color.HSVToColor(hsvShade);

            rootLayout.setBackgroundColor(backgroundColor);
            updateColors();

            // The first plain action becomes a top caption in a colour that contrasts with the
            // background.
            if (currentInstance.hasPlainActions()) {
                topText.setVisibility(View.VISIBLE);
                topText.setText(currentInstance.getFirstActionText());
                int textColor = AppUtils.contrastingTextColor(backgroundColor);
                topText.setTextColor(textColor);
            } else {
                topText.setVisibility(View.GONE);
            }

            // Linked actions go into the fixed header here; refreshContent hides it again on tab
            // screens and moves the actions into the list.
            if (currentInstance.hasLinkedActions()) {
                topHeader.setVisibility(View.VISIBLE);
                topHeader.setBackgroundColor(darkBackgroundColor);
                topHeader.setBackground(AppUtils.createInsetLayer(darkBackgroundColor, borderWidth, dividerColor));
                topHeader.addView(currentInstance.createActionView(this));
            } else {
                topHeader.setVisibility(View.GONE);
            }

            setTitle(currentInstance.getDecodedModuleName() == null ? currentInstance.getModuleId() : currentInstance.getDecodedModuleName());
            setSubtitle(currentInstance.decodedModuleNameSub());

            // Clears and fills the menu first; buildMenu then adds the screen's buttons.
            refreshMenu();
            buildMenu();

            // The bottom toolbar is shown only when the two calls above produced at least one
            // item.
            if (bottomToolbar.getMenu().size() > 0) {
                bottomToolbar.setVisibility(View.VISIBLE);
            } else {
                bottomToolbar.setVisibility(View.GONE);
            }
            // Tab screens use the RecyclerView; all others use the scrolling column layout.
            if (currentInstance.getTabFields().size() > 0) {
                scrollView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                scrollView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }

        // Runs on every call, so even a same-screen redraw rebuilds the content.
        refreshContent(sameScreen);
        if (!sameScreen) {
            // viewCache keeps field order, so the last editor found is the last editor on the
            // screen, and only it gets its keyboard action configured. The cache is filled by the
            // column path of refreshContent.
            PicEditorView lastEditor = null;
            for (View view : viewCache.values()) {
                if (view instanceof PicEditorView) {
                    lastEditor = (PicEditorView) view;
                }
            }
            if (lastEditor != null) {
                lastEditor.configureImeAction();
            }
        }
        // On a redraw, focus goes back to the editor that had it, found through its field in the
        // rebuilt cache. Otherwise the first view gets focus when it is an editor.
        if (sameScreen && currentField instanceof PicEditorView) {
            View newView = viewCache.get(currentField.getPICfield());
            if (newView instanceof PicEditorView) {
                ((PicEditorView) newView).setEditSelected(this);
            }
        } else if (!viewCache.isEmpty()) {
            View firstView = viewCache.values().iterator().next();
            if (firstView instanceof PicEditorView) {
                ((PicEditorView) firstView).setEditSelected(this);
            }
        }



        if (splitLayout) {
            if (debugMode) {
                Log.d("PICmobileActivity", "Splitting");
            }
            split2.setVisibility(View.VISIBLE);
        } else {
            split2.setVisibility(View.GONE);
        }
        // Restores the saved filter text only for cached screens that show a search view; an empty
        // or missing entry leaves the filter off.
        if (currentInstance.cached && searchView.getVisibility() == View.VISIBLE) {
            String hist = queryHistory.get(currentInstance.getSessionCode());
            if (hist != null && !hist.isEmpty()) {
                searchView.setQuery(hist, false);
                applyFilter(hist);
            }
        }
        // Ends the loading state that only new screens turned on.
        if (!sameScreen) {
            setLoading(false);
        }
    }

    public void sendRequest(String req) {
        // Without a network an error is shown and nothing is sent.
        if (!ServerClient.isNetworkAvailable()) {
            showError(AppUtils.FallbackType.noConnection, "");
            return;
        }
        // First check if Idle
        if (ResponseTask.idle) {
            // A request made while another task is busy is not queued or retried; it is lost.
            requestTask = new ResponseTask();
            requestTask.execute(req);
        }
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    @Override
    protected boolean consumeBackPress() {
        if (currentInstance != null) {
            // #1 Search in menu Tree
            PicMenu mainMenu = currentInstance.findMenuById("Default");
            PicMenu backMenu;
            // The assignment inside the condition finds the Back entry under the main menu; the
            // filter history is dropped before leaving.
            if (mainMenu!=null && (backMenu = currentInstance.findMenuByTitle(mainMenu, "Back")) != null) {
                queryHistory.remove(currentInstance.getSessionCode());
                String req = currentInstance.buildRequestXml(null, backMenu.getEventType(), backMenu.getEvent() + "");
                sendRequest(req);
                return true;
            } else {
                // #2 Check the bottom buttons for back, logout or quit.
                if (currentInstance.getBottomButtons() != null) {
                    for (PicField button : currentInstance.getBottomButtons()) {
                        // A back button clears the saved filter text before falling through to
                        // send its request; a logout button falls through without clearing it.
                        if (button.getLabel().equalsIgnoreCase("Back") || button.getEventId().equalsIgnoreCase("back")) {
                            queryHistory.remove(currentInstance.getSessionCode());
                        } else if (!button.getLabel().equalsIgnoreCase("logout")) {
                            // Quit ends the app at once without a request; any other label is
                            // skipped.
                            if (button.getLabel().equalsIgnoreCase("quit")) {
                                finishApp();
                                return true;
                            }
                            continue;
                        }
                        // Navigate back or log out
                        String req = currentInstance.buildRequestXml(button, button.getEventType(), button.getEventId());
                        sendRequest(req);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setCurrentField(PicFieldView currentField) {
        this.currentField = currentField;
    }

    @SuppressLint("NewApi")
    public void speak(String message) {
        // First call: the message is queued and the speech data check (code 6) starts. The engine
        // is created once the check passes, and onInit then speaks the queued message.
        if (tts != null) {
            // We have a previous TTS object, use it
            if (debugMode) {
                Log.d("PICmobileActivity", "Speaking: " + message);
            }
            // QUEUE_FLUSH drops whatever is still being spoken; the return value is only logged.
            if (tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, "") != TextToSpeech.SUCCESS) {
                if (debugMode) {
                    Log.d("PICmobileActivity", "TTS was unsuccessful");
                }
            }
        } else {
            try {
                this.pendingSpeech = message;
                Intent checkData;
                checkData = new Intent();
                checkData.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkData, 6);
            } catch (Exception e) {
                if (debugMode) {
                    e.printStackTrace();
                }
                AppUtils.showToast(this, getString(R.string.noSupport), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    protected boolean onBottomMenuItem(MenuItem item) {
        if (currentInstance == null) {
            if (debugMode) {
                Log.d("PICmobileActivity", "CurrentScreenDef is Null unable to handle Menu Action");
            }
            return false;
        }
        PicMenu menu = null;
        PicMenu mainMenu = currentInstance.findMenuById("Default");
        if (mainMenu != null) {
            menu = currentInstance.findMenuByEvent(mainMenu, item.getItemId());
        }

        Log.d("PICmobileActivity", "ButtonEvent: " + item.getItemId() + " " + item.toString());
        if (menu != null && item.getItemId() == 999999) {
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
            return true;
        } else if (menu == null && item.getItemId() == 980) {
            // A running request is cancelled before About opens, so its response does not arrive
            // behind the About screen.
            if (requestTask != null && requestTask.getStatus() == AsyncTask.Status.RUNNING) {
                requestTask.cancel(true);
            }
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
            return true;
        } else if (menu == null && item.getItemId() == 981) {
            sendMenuRequest();
            return true;
        } else if (menu == null && item.getItemId() == 982) {
            finishApp();
            return true;
        } else if (menu == null && item.getItemId() == 1000) {
            // BACK Button
            onBackPressed();
            return true;
        } else if (menu == null && item.getItemId() > 999) {
            // Custom bottom buttons
            for (Pair<PicField, Integer> it : pendingItems) {
                // Every pending item is checked; ids from buildMenu are unique, so at most one
                // button sends a request.
                if (it.second != null && it.second.equals(item.getItemId())) {
                    PicField customButton = it.first;
                    if (customButton != null) {
                        String req = currentInstance.buildRequestXml(customButton, customButton.getEventType(), customButton.getEventId());
                        sendRequest(req);
                    }
                }
            }
            return true;
        } else if (menu != null) {
            String request = currentInstance.buildRequestXml(null, menu.getEventType(), menu.getEvent() + "");
            sendRequest(request);
        }
        return true;
    }

    @Override
    protected void finishApp() {
        // The running request is cancelled and the screen dropped before the parent finishes, so a
        // late response has no screen to draw on.
        if (requestTask != null && requestTask.getStatus() == AsyncTask.Status.RUNNING) {
            requestTask.cancel(true);
        }
        currentInstance = null;
        super.finishApp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The drawer's Quit inside any module (signature's launcher result included) ends the app.
        if (data != null && "PICGridActivity.Quit".equals(data.getAction())) {
            // Checked before any request code, so a Quit from any module ends the app whatever its
            // code.
            finishApp();
            return;
        }
        // Code 6 is the speech data check. When it passes, the engine is created with this
        // activity as the listener; otherwise the install-data screen opens, and the message waits
        // until speak is called again.
        if (requestCode == 6) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                tts = new TextToSpeech(this, this);
            } else {
                Intent installData;
                installData = new Intent();
                installData.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installData);
            }
            return;
        } else if (requestCode == 5) {
            // Code 5 is voice input for the server; cancelled or empty results send nothing.
            if (resultCode != RESULT_OK || data == null) {
                return;
            }
            ArrayList<String> textMatchList = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (textMatchList == null) {
                return;
            }
            // Only the first, most likely, match is used.
            String req = currentInstance.buildRequestXml(null, "", "Voice#" + textMatchList.get(0));
            sendRequest(req);
            return;
        } else if (requestCode == 7) {
            // Code 7 is voice input for a field. The target is cleared even on cancel, so a later
            // result cannot reach an old field.
            if (pendingSpeechField != null) {
                if (resultCode == RESULT_OK && data != null) {
                    // Retrieve text from speech intent and set field value
                    ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (textMatchList != null) {
                        String text = textMatchList.get(0);
                        pendingSpeechField.setPICfieldValue(text);
                    }
                }

                pendingSpeechField = null;
            }
            return;
        } else if (requestCode == 8) {
            // Code 8 is a barcode scan. The scan is written into scanField, and when that field
            // has an event id, the event is sent with all fields.
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("lastScanResult");

                PicFieldView currentFiled = scanField;
                if (currentFiled != null) {
                    currentFiled.setPICfieldValue(result);
                    if (currentFiled.getPICfield().getEventId() != null && !currentFiled.getPICfield().getEventId().isEmpty()) {
                        String bc = currentInstance.buildRequestXml(currentFiled.getPICfield(), "AllFlds", currentFiled.getPICfield().getEventId());
                        PICmobileApp.instance.getMainActivity().sendRequest(bc);
                    }
                }
            }
            return;
        } else if (requestCode == 10) {
            // barcode activity closed.
            Log.i("PICmobileActivity", "Closed barcode creator");
            return;
        } else if (requestCode == 3) {
            // Code 3 is the grid. Its result comes as the returned intent's action, so data must
            // not be null here.
            String returnValue = data.getAction();
            // On cancel, the grid's action tells whether to go to the menu or do nothing.
            if (resultCode == RESULT_CANCELED) {
                // A cancel with the Home action goes to the menu; any other cancel does nothing.
                if (returnValue != null) {
                    if (returnValue.equals("PICGridActivity.Home")) {
                        sendMenuRequest();
                    }
                }
                return;
            }
            // The returned action is sent after "GridReturn,"; for example, action "5" becomes
            // "GridReturn,5".
            String req = currentInstance.buildRequestXml(null, "", "GridReturn," + data.getAction());
            sendRequest(req);
        } else if (requestCode == 2) {
            // Code 2 is the camera. The camera folder is cleared and a media scan is broadcast for
            // its path, whatever the result.
            FileCache finishedDir = new FileCache("camera");
            finishedDir.clearDir();
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.parse("file://" + finishedDir.getDirPath());
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
            // Static references kept by the camera module are cleared so the next launch starts
            // fresh.
            CameraActivity.instance = null;
            CameraActivity.progressDialog = null;
            if (resultCode == RESULT_CANCELED) {
                return;
            }
            String req = currentInstance.buildRequestXml(null, "", "CameraFinishOK");
            sendRequest(req);
        } else if (requestCode == 4) {
            // Code 4 gets the same handling as the signature launcher result: clear the folder,
            // and send SignatureOK on status "done".
            FileCache finishedDir = new FileCache("camera");
            finishedDir.clearDir();
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return;
                }
                String status = extras.getString("status");
                if (status == null) {
                    return;
                } else if (status.equalsIgnoreCase("done")) {
                    String req = currentInstance.buildRequestXml(null, "", "SignatureOK");
                    sendRequest(req);
                }
            }
        } else if (requestCode == 9) {
            // Code 9 is the resource pager; its action is sent after "resourcepager," only on
            // RESULT_OK.
            if (resultCode != RESULT_OK) {
                return;
            }
            String req = currentInstance.buildRequestXml(null, "", "resourcepager," + data.getAction());
            sendRequest(req);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Logs are saved and the current screen is shown again; since it is the same screen, only
        // content, columns and focus are rebuilt, which switches the column layout with
        // orientation.
        if (currentInstance != null) {
            try {
                AppLogger.saveAll();
                showScreen(currentInstance);
            } catch (Exception e) {
                Log.e("PICmobileActivity", "onConfiguration", e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Token failures are only logged; the ids then keep their old or empty values.
            if (androidId.isEmpty()) {
                androidId = MessageService.fetchToken();
            }
            if (registrationId.isEmpty()) {
                registrationId = MessageService.getStoredToken(this);
            }
        } catch (Exception e) {
            Log.i("PICmobileActivity","Unable to get Android/Reg Id");
        }

        // Continuous tracking wins when both flags are set; with GPS off, tracking is not started.
        if (useGps && continuousGps) {
            startLocationTracking("ContinuousGPSTracking", "");
        } else if (useGps) {
            startLocationTracking("SingleGPSTracking", "");
        }

        // Code 7 sets storageAllowed when the user answers.
        checkAndRequestPermissions(storagePermissions, 7);
        PicScreenDef screenDef = null;
        // The bundle holds only a marker; the screen itself comes from the file store. A read
        // error falls back to logging on.
        if (savedInstanceState != null && savedInstanceState.containsKey("screenDef")) {
            try {
                screenDef = (PicScreenDef) stateStore.getObject("screenDef");
            } catch (Exception e) {
                screenDef = null;
            }
        } else if (getIntent().hasExtra("screenDef")) {
            Log.d("PICmobileActivity", "from intent");
            screenDef = (PicScreenDef) getIntent().getSerializableExtra("screenDef");
        }
        // The stored screen is deleted on every start, so a later cold start does not reuse a
        // stale screen.
        stateStore.removeFile("screenDef");
        // Without a screen the app logs on, unless a request is already pending.
        if (screenDef == null) {
            rebuild = true;
            if (pendingRequest == null) {
                logon();
            }
        } else {
            rebuild = false;
            showScreen(screenDef);
        }
        registerLayoutListener();
        // Registered during onCreate, as result launchers must be before the activity starts, and
        // only once per instance.
        if (launcher == null) {
            launcher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::handleSignatureResult
            );
        }
    }

    @Override
    public void onDestroy() {
        // The speech engine holds a connection to its service; a new screen makes a new engine.
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // Called by the engine when it is ready; the status is not checked and the queued message
        // is spoken.
        speak(pendingSpeech);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent handles its items first; only items it leaves are treated as bottom menu
        // items.
        return super.onOptionsItemSelected(item) || onBottomMenuItem(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int messageId;
        // Each request code matches one permission request made elsewhere. Only the PDF case (0)
        // falls through to the shared toast below; every other case returns with its own handling.
        switch (requestCode) {
            case 0:
                // permission for downloading a PDF
                messageId = R.string.unableToDownloadPDF;
                // Code 0 is storage for a PDF download; a grant resumes with the saved request
                // string.
                if (allGranted(grantResults)) {
                    fetchPdf(resourceToDownload);
                    return;
                }
                break;
            case 1:
                // permission for Camera Module
                messageId = R.string.unableToStartModule;
                if (allGranted(grantResults)) {
                    startCamera(resourceToDownload);
                    return;
                }
                showToast(this, getString(R.string.permissionNotGranted, getString(messageId, getString(R.string.camera))), Toast.LENGTH_LONG);
                return;
            case 3:
                // Code 3 is location; a refusal stops tracking silently.
                if (allGranted(grantResults)) {
                    startLocationService();
                }
                return;
            case 4:
                // permission for Barcode Module
                messageId = R.string.unableToStartModule;
                if (allGranted(grantResults)) {
                    startBarcodeScanner(scanField);
                    return;
                }
                showToast(this, getString(R.string.permissionNotGranted, getString(messageId, getString(R.string.barcodescanner))), Toast.LENGTH_LONG);
                return;
            case 5:
                // permission for Signature Module
                messageId = R.string.unableToStartModule;
                if (allGranted(grantResults)) {
                    startSignature(resourceToDownload);
                    return;
                }
                showToast(this, getString(R.string.permissionNotGranted, getString(messageId, getString(R.string.signature))), Toast.LENGTH_LONG);
                return;
            case 7:
                // Code 7 is storage at start-up.
                Log.d("PICmobileActivity", "Validating storage permissions");
                // From API level R (30) on, storage access no longer depends on this grant, so
                // storageAllowed is set true whatever the user chose.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) storageAllowed = true;
                else storageAllowed = allGranted(grantResults);
                Log.d("PICmobileActivity", "Storage permission: " + storageAllowed);
                return;
            default:
                return;
        }
        // Reached only from case 0, so messageId is the PDF download message.
        showToast(this, getString(R.string.permissionNotGranted, getString(messageId)), Toast.LENGTH_LONG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLogger.saveAll();
        // The screen goes to the file store, and the marker key is set only if the write
        // succeeded; onCreate checks that key.
        if (stateStore.putObject("screenDef", currentInstance)) {
            outState.putString("screenDef", "yes");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onUserInteraction() {
        // User interacted reset timer
        super.onUserInteraction();
        // Runs only while a refresh timer is pending. Each touch or key press restarts it, so the
        // refresh event fires only after that much idle time. pendingEvent holds the delay in ms
        // (first) and the event id (second).
        if (currentInstance != null && PicScreenDef.handler != null && PicScreenDef.pendingEvent != null) {
            // Only when a refresh timer is pending
            if (debugMode) {
                Log.d("PICmobileActivity",
                        "User interaction & refreshTimer detected resetting timer. EventId:"
                                + PicScreenDef.pendingEvent.second + ", delay:"
                                + PicScreenDef.pendingEvent.first);
            }
            try {
                // A null token clears every callback and message on the handler, not just the
                // timer.
                PicScreenDef.handler.removeCallbacksAndMessages(null);
                // The delayed task sends the pending event with all fields through the app's main
                // activity.
                PicScreenDef.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (debugMode) {
                            Log.d("PICmobileActivity", "looper called");
                        }
                        String req = currentInstance.buildRequestXml(null, "allflds", PicScreenDef.pendingEvent.second);
                        PICmobileApp.instance.getMainActivity().sendRequest(req);
                    }
                }, PicScreenDef.pendingEvent.first);
            } catch (Exception e) {
                if (debugMode) {
                    Log.d("PICmobileActivity", "onUserInteraction Died, " + e.getMessage());
                }
            }
        }

    }

    public void startBarcodeCreator(String barcodeValue) {
        try {
            Intent barcodeIntent = new Intent(this, CreateBarcodeActivity.class);
            // The barcode text is what follows the first comma; for example, "bc,12345" gives
            // "12345", and with no comma the whole string is used.
            int firstComma = barcodeValue.indexOf(',');
            barcodeIntent.putExtra("barcodestr", barcodeValue.substring(firstComma + 1));
            startActivityForResult(barcodeIntent, 10);
        } catch (android.content.ActivityNotFoundException ex) {
            if (debugMode) {
                ex.printStackTrace();
            }
            showToast(this, getString(R.string.unableToStartModule, getString(R.string.barcodecreator)), Toast.LENGTH_LONG);
        }
    }

    public void startBarcodeForField(PicEditorView field) {
        // The field is stored first because the scan result (code 8) is written into scanField
        // after the permission (code 4) and the scanner return.
        scanField = field;
        checkAndRequestPermissions(cameraPermissions, 4);
    }

    @Override
    public void recreate() {
        // The flag is set before the parent recreates, so the next showScreen does a full rebuild.
        recreating = true;
        super.recreate();
    }

    /**
     * The file argument waits in resourceToDownload until the camera permission result (code 1)
     * starts the camera.
     */
    public void requestCamera(String imgfile) {
        resourceToDownload = imgfile;
        checkAndRequestPermissions(cameraPermissions, 1);
    }

    public void openGrid(String gridXml) {
        startGridActivity(gridXml);
    }

    public void openMaps(String address) {

        try {
            // The address is URL-encoded and used as the driving destination of a maps web
            // address; a failure to open it shows a toast.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?daddr=" + Uri.encode(address) + "&mode=driving"));
            startActivity(i);
        } catch (Exception ex) {
            if (debugMode) {
                ex.printStackTrace();
            }
            showToast(this, getString(R.string.unableToStart, "Maps"), Toast.LENGTH_LONG);
        }
    }

    /**
     * Below API 30 the storage permission (code 0) must be granted first; from API 30 the download
     * starts at once.
     */
    public void requestPdfDownload(String pdfXml) {
        resourceToDownload = pdfXml;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            checkAndRequestPermissions(storagePermissions, 0);
        } else {
            fetchPdf(pdfXml);
        }
    }

    public void startResourcePager(String data) {
        try {
            Intent pageIntent = new Intent(this, ResourcePagerActivity.class);
            // The payload is the part after the first \2 control character; for example,
            // "pager\2<xml/>" passes "<xml/>".
            pageIntent.putExtra("xml", data.split("\2")[1]);
            startActivityForResult(pageIntent, 9);
        } catch (Exception ex) {
            if (debugMode) {
                ex.printStackTrace();
            }
            showToast(this, getString(R.string.unableToStartModule, getString(R.string.resViewer)), Toast.LENGTH_LONG);
        }
    }

    public void requestSignature(String data) {
        resourceToDownload = data;
        // From API 30 the signature starts without asking; earlier levels first request the camera
        // permissions (code 5).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startSignature(data);
        } else {
            checkAndRequestPermissions(cameraPermissions, 5);
        }
    }

    public void startVesselPlanner(String data) {
        try {
            Intent vesselIntent = new Intent(this, VesselPlannerActivity.class);
            // The JSON after the first \2 character is parsed into VesselPlannerData and passed
            // whole as an intent extra.
            Gson gson = new GsonBuilder().create();
            Log.d("vesselPlanner", "VPActivity: " + data.split("\2")[1]);
            // Gson returns null for an empty JSON string; the logging below only reports that case
            // and does not stop the launch.
            VesselPlannerData vpc = gson.fromJson(data.split("\2")[1], VesselPlannerData.class);
            try {

                if (vpc != null) {
                    Log.d("vesselPlanner", "vpc is not null" );
                    if (vpc.getEntries() != null) {
                        Log.d("vesselPlanner", "" + vpc.getEntries().size());
                    }
                } else {
                    Log.d("vesselPlanner", "vpc is null after gson parse");
                }
            } catch (Exception ex) {
                 }
            vesselIntent.putExtra("VesselPlannerData", vpc);
            // Launched with code 11.
            startActivityForResult(vesselIntent, 11);
        } catch (Exception ex) {
            Thread.dumpStack();
            if (debugMode) {
                ex.printStackTrace();
            }
            showToast(this, getString(R.string.unableToStartModule, getString(R.string.vesselPlanner)), Toast.LENGTH_LONG);
        }
    }

    public void startLocationTracking(final String mode, final String data) {
        // With GPS off, nothing is built and no permission is asked for.
        if (!useGps)
            return;
        try {
            // The intent is kept in serviceIntent, so the last call before the permission result
            // decides the mode that starts.
            serviceIntent = new Intent(this, LocationService.class);
            serviceIntent.putExtra("IntentMode", mode);
            serviceIntent.putExtra("IntentData", data);
            serviceIntent.putExtra("android_id", androidId);
            // Before the first screen, for example during onCreate, there is no system or user yet;
            // the service starts continuous tracking only with a user.
            if (currentInstance != null) {
                serviceIntent.putExtra("systemId", currentInstance.getSystemId());
                serviceIntent.putExtra("userid", currentInstance.getSessionAppName());
            }
            // The service starts only in the code-3 grant handler, after all location permissions
            // are granted; any exception on the way is swallowed.
            checkAndRequestPermissions(locationPermissions, 3);
        } catch (Exception ex) {
                   }
    }

}
