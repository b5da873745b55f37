/*
 * Abstract base activity for the screens. onCreate picks a font-scaled theme from the saved
 * "Theme" preference, inflates the shared main layout, binds its views and builds a navigation
 * drawer with a Settings group, About and Quit. A drawer tap either swaps the list adapter to a
 * group's children or runs the action and closes the drawer. Back presses unwind that nesting,
 * then the search focus, before reaching the subclass's consumeBackPress. The activity registers
 * itself as the application's current activity in onCreate and onResume and clears that reference
 * in onDestroy, which finishApp relies on.
 */
package app.dal;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.drawer.DrawerAction;
import app.drawer.DrawerGroup;
import app.drawer.DrawerSizeOption;
import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.modules.AboutActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class DrawerActivity extends AppCompatActivity {
    /**
     * Static and public; finishApp clears it and nothing in this class assigns it otherwise.
     */
    public static PicScreenDef currentInstance = null;
    /**
     * The top-level drawer entries, built in onCreate from this activity's own actions.
     */
    private List<DrawerAction> drawerItems;
    /**
     * Shared by every instance. keepScreenOnAction's label reads whether it is held and treats
     * null as Off.
     */
    protected static PowerManager.WakeLock keepAwakeLock;
    public String theme;
    public LinearLayout topHeader, split1, split2;
    public TextView topText;
    public DrawerLayout drawerLayout;
    public SearchView searchView;
    public RecyclerView recyclerView;
    public ScrollView scrollView;
    public PicScreens contentView;
    public RelativeLayout rootLayout;
    protected PICmobileApp app;
    protected DrawerAdapter drawerAdapter;
    protected ListView drawerList;
    protected ProgressBar progressBar;
    protected Bundle extras;
    protected Intent intent;
    protected Menu bottomMenu;
    protected Toolbar toolbar;
    protected Toolbar bottomToolbar;
    /**
     * Final, so subclasses add and remove entries rather than replacing the list.
     */
    protected final List<Pair<PicField, Integer>> pendingItems = new ArrayList<>();
    /**
     * execute uses the activity field, which is assigned in onCreate. Drawer taps can only happen
     * after that.
     */
    private final DrawerAction aboutAction = new DrawerAction("About") {
        @Override
        public void execute() {
            final Intent intent = new Intent(activity, AboutActivity.class);
            startActivity(intent);
        }
    };
    private final DrawerAction quitAction = new DrawerAction("Quit") {
        @Override
        public void execute() {
            finishApp();
        }
    };
    /**
     * getLabel is recomputed on each call, so it reflects the lock state at the moment the row is
     * drawn. execute only toggles the setting through AppUtils.
     */
    private final DrawerAction keepScreenOnAction = new DrawerAction("Keep Screen On") {
        @Override
        public void execute() {
            AppUtils.toggleKeepScreenOn();
        }

        @Override
        public Spanned getLabel() {
            if (keepAwakeLock != null && keepAwakeLock.isHeld()) {
                return AppUtils.fromHtml(label + ": <font color=green><strong>On</strong></font>");
            } else {
                return AppUtils.fromHtml(label + ": <font color=red><strong>Off</strong></font>");
            }
        }
    };
    /**
     * Like the other toggles, the label reads AppUtils.debugMode at call time and appends a green
     * On or red Off through HTML.
     */
    private final DrawerAction debugAction = new DrawerAction("Debug") {
        @Override
        public void execute() {
            AppUtils.toggleDebug();
        }

        @Override
        public Spanned getLabel() {
            if (AppUtils.debugMode) {
                return AppUtils.fromHtml(label + ": <font color=green><strong>On</strong></font>");
            }
            return AppUtils.fromHtml(label + ": <font color=red><strong>Off</strong></font>");
        }
    };
    private final DrawerAction trackingAction = new DrawerAction("Tracking") {
        @Override
        public void execute() {
            AppUtils.toggleGpsTracking();
        }

        @Override
        public Spanned getLabel() {
            if (AppUtils.useGps) {
                return AppUtils.fromHtml(label + ": <font color=green><strong>On</strong></font>");
            } else {
                return AppUtils.fromHtml(label + ": <font color=red><strong>Off</strong></font>");
            }
        }
    };
    /**
     * The label reads ServerClient.backupMode, while execute toggles through AppUtils, so the two
     * stay in step only if that toggle changes the same flag.
     */
    private final DrawerAction backupAction = new DrawerAction("Backup System") {
        @Override
        public void execute() {
            AppUtils.toggleBackupLogin();
        }

        @Override
        public Spanned getLabel() {
            if (ServerClient.backupMode) {
                return AppUtils.fromHtml(label + ": <font color=green><strong>On</strong></font>");
            } else {
                return AppUtils.fromHtml(label + ": <font color=red><strong>Off</strong></font>");
            }
        }
    };
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Height not covered by the root layout, compared with the content top to detect the soft keyboard
            int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
            int contentTop = getWindow().findViewById(android.R.id.content).getTop();
            // Example: a root view of 1920 px and a root layout of 1200 px give heightDiff 720.
            // With a content top of 72, onKeyboardShown receives 648. A diff at or below the
            // content top counts as no keyboard.
            if (heightDiff <= contentTop) {
                onKeyboardHidden();
            } else {
                onKeyboardShown(heightDiff - contentTop);
            }
        }
    };
    /**
     * Always this once onCreate has run; the anonymous actions and handleDrawerItem use it as
     * their Context.
     */
    DrawerActivity activity;
    protected DrawerGroup settingsGroup;
    /**
     * Becomes true on the first registerLayoutListener call, even if rootLayout was null then.
     * onDestroy removes the listener only when it is true.
     */
    private boolean layoutListenerAdded;

    // Private
    private void releaseApp() {
        // Clears the application's current-activity reference only while it still points at this
        // activity. A newer activity that has already registered itself is left in place.
        if (this.equals(app.getCurrentActivity())) {
            app.setCurrentActivity(null);
        }
    }

    private void handleDrawerItem(DrawerAction item) {
        // A group runs nothing: the list gets a new adapter over the group's children and the
        // drawer stays open. onBackPressed or the home button later restores drawerAdapter. A leaf
        // action runs and then every drawer closes.
        if (item instanceof DrawerGroup) {
            DrawerGroup group = (DrawerGroup) item;
            drawerList.setAdapter(new DrawerAdapter(activity, R.layout.drawer_list_item, group.getItems()));
        } else {
            item.execute();
            drawerLayout.closeDrawers();
        }
    }
    // Public

    public static void hideKeyboard(Context context, View view) {
        try {
            // getSystemService may return null. Other failures, such as a null view, are printed
            // rather than thrown.
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager == null) {
                return;
            }
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showKeyboard(Context context, View view) {
        try {

            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager == null) {
                return;
            }

            // SHOW_IMPLICIT requests the keyboard without forcing it, so the system may decline.
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the layout listener at most once per activity. onCreate does not call it, so the
     * keyboard hooks fire only after this has run with rootLayout set.
     */
    protected void registerLayoutListener() {
        if (!layoutListenerAdded) {
            if (rootLayout != null) {
                rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
            layoutListenerAdded = true;
        }
    }

    /**
     * This is the last step of onBackPressed. Returning true suppresses the default back handling;
     * false lets super handle it.
     */
    protected abstract boolean consumeBackPress();

    /**
     * The comparison ignores case, matching how onCreate reads the preference. apply updates the
     * in-memory preferences at once, so the onCreate run by recreate() reads the new name.
     */
    public void changeTheme(String themeName) {
        if (theme.equalsIgnoreCase(themeName)) {
            drawerLayout.closeDrawer(drawerList);
            return;
        }

        try {
            SharedPreferences.Editor editor = AppUtils.settingsPrefs.edit();
            editor.putString("Theme", themeName);
            editor.apply();
            drawerLayout.closeDrawer(drawerList);
            recreate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the bottom toolbar's click listener set up in onCreate; its return value becomes
     * that listener's result.
     */
    protected abstract boolean onBottomMenuItem(MenuItem item);

    /**
     * Exceptions, such as progressBar being null after a failed layout inflation, are swallowed.
     */
    public void setLoading(boolean loading) {
        try {
            if (loading) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Hides all five shared content views. Nothing here shows them again, so the caller must make
     * the needed ones visible.
     */
    public void hideContentViews() {
        scrollView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        topText.setVisibility(View.GONE);
        topHeader.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);
    }

    /**
     * Called from the layout listener on every layout pass that detects no keyboard, so overrides
     * must tolerate repeated calls.
     */
    protected void onKeyboardHidden() {
    }

    /**
     * Called after the screen background colour has changed; subclasses recolour their own views.
     */
    protected void updateColors() {
    }

    /**
     * actualHeight is the keyboard height in pixels as computed by the layout listener. It is also
     * called on every matching layout pass, not only on changes.
     */
    protected void onKeyboardShown(int actualHeight) {
        Log.d("PICmobile", "Normal behaviour do nothing with height:" + actualHeight);
    }

    /**
     * When another activity is current, this one finishes with RESULT_CANCELED, and the current
     * one is still finished. The current one finishes with RESULT_CANCELED and the action
     * "PICGridActivity.Quit": PICmobileActivity quits on it after any module.
     */
    protected void finishApp() {
        // Cleared before either branch runs.
        currentInstance = null;

        // Compares references, so only this exact instance counts as current.
        if (app.getCurrentActivity() != this) {
            setResult(RESULT_CANCELED);
            finish();
        }
        app.getCurrentActivity().setResult(RESULT_CANCELED, new Intent("PICGridActivity.Quit"));
        app.getCurrentActivity().finish();

    }

    public void setSubtitle(String title) {
        toolbar.setSubtitle(title);
    }

    public void setTitle(String title) {
        // The activity title too: onPostCreate puts it back on the toolbar after a recreate.
        super.setTitle(title);
        toolbar.setTitle(title);
    }

    public void showError(AppUtils.FallbackType errorType, String msg) {
        // nodata and noConnection show a localized string and ignore msg. Every other type shows
        // msg as given.
        int msgId = 0;
        switch (errorType) {
            case nodata:
                msgId = R.string.No_Data;
                break;
            case noConnection:
                msgId = R.string.No_Connection;
                break;
            default:
                AppUtils.showToast(this, msg, Toast.LENGTH_LONG);
                return;
        }
        AppUtils.showToast(this, getString(msgId), Toast.LENGTH_LONG);
    }

    /**
     * Does nothing when the file is missing. The file is exposed through FileProvider under the
     * authority package name plus ".provider", which must match a provider declared in the
     * manifest. The read-grant flag lets the viewer open the content URI.
     */
    public void openPdf(String location) {
        final File pdfFile = new File(location);
        if (pdfFile.exists()) {

            Uri path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pdfFile);
            Log.d("PICmobile", "Path: " + path);

            Intent objIntent = new Intent(Intent.ACTION_VIEW);
            objIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            objIntent.setDataAndType(path, "application/pdf");
            try {
                startActivity(objIntent);
            } catch (android.content.ActivityNotFoundException e) {
                AppUtils.showToast(getBaseContext(), "No Application Available to View PDF", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Default ignores the delivered data; subclasses override it to receive key and lines.
     */
    public void onDataReady(String key, ArrayList<String> txtData) {
    }

    /**
     * Example: for {CAMERA, LOCATION} with only CAMERA granted, only LOCATION is requested, and
     * the system later reports that one entry. With both granted, onRequestPermissionsResult is
     * called at once with the full array and two GRANTED results. A caller therefore handles both
     * cases in that one callback.
     */
    public void checkAndRequestPermissions(String[] permissions, int requestID) {
        List<String> requestList = new ArrayList<String>();
        // Filled for every entry but only passed on when nothing needs requesting.
        int[] grantResults = new int[permissions.length];

        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                requestList.add(permissions[i]);
                grantResults[i] = PackageManager.PERMISSION_DENIED;
            } else {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            }
        }
        if (requestList.size() > 0) {
            String[] needToRequest = requestList.toArray(new String[0]);
            ActivityCompat.requestPermissions(this, needToRequest, requestID);
        } else {
            // Everything is already granted, report it right away
            onRequestPermissionsResult(requestID, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {

        // Close the drawer, or go back to the top drawer level
        if (drawerLayout != null && drawerList != null && drawerLayout.isDrawerOpen(drawerList)) {
            // The top level is recognised by the list still holding drawerAdapter itself. A group
            // adapter set by handleDrawerItem is replaced with drawerAdapter and the drawer stays
            // open.
            if (drawerList.getAdapter() != null && drawerList.getAdapter().equals(drawerAdapter)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerList.setAdapter(drawerAdapter);
            }
            return;
        }

        // Close search or consume backpress
        if (searchView != null && searchView.hasFocus()) {
            searchView.clearFocus();
            return;
        }

        // Reached only when neither the drawer nor the search view used the press.
        if (!consumeBackPress()) {
            super.onBackPressed();
        }

    }

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The cast requires the manifest's application class to be PICmobileApp.
        app = (PICmobileApp) getApplicationContext();
        // Registered before anything else, so actions and finishApp can find this activity.
        app.setCurrentActivity(this);
        // The sub-actions are instance fields of this activity.
        if (drawerItems == null) {
            // drawerItems is an instance field, so it is null on every new instance, including one
            // made by recreate(), and the tree is rebuilt each time.
            drawerItems = new ArrayList<DrawerAction>();
            settingsGroup = new DrawerGroup("Settings");
            DrawerGroup sizeGroup = new DrawerGroup("Size");
            sizeGroup.add(new DrawerSizeOption(DrawerSizeOption.FontSize.Normal));
            sizeGroup.add(new DrawerSizeOption(DrawerSizeOption.FontSize.Medium));
            sizeGroup.add(new DrawerSizeOption(DrawerSizeOption.FontSize.Large));
            settingsGroup.add(sizeGroup);
            settingsGroup.add(keepScreenOnAction);
            settingsGroup.add(debugAction);
            settingsGroup.add(trackingAction);
            settingsGroup.add(backupAction);
            drawerItems.add(settingsGroup);
            drawerItems.add(aboutAction);
            drawerItems.add(quitAction);
        }

        // Runs before AppUtils.settingsPrefs is read below.
        AppUtils.init(getApplicationContext());
        activity = this;
        theme = "Normal";

        // Setting theme font scaling
        theme = AppUtils.settingsPrefs.getString("Theme", "Normal");
        // setTheme must come before setContentView for the theme to style the inflated views.
        if (theme.equalsIgnoreCase("Large")) {
            setTheme(R.style.Theme_Large);
        } else if (theme.equalsIgnoreCase("Medium")) {
            setTheme(R.style.Theme_Medium);
        } else {
            setTheme(R.style.Theme);
        }


        // A failure while inflating or binding views is only logged, and fields not reached stay
        // null.
        try {
            setContentView(R.layout.main);


            progressBar = findViewById(R.id.myProgress);
            drawerLayout = findViewById(R.id.drawer_layout);
            drawerList = findViewById(R.id.left_drawer);
            rootLayout = findViewById(R.id.root_layout);

            // Any touch on the root hides the keyboard; returning false lets the touch continue to
            // normal handling.
            rootLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent me) {
                    hideKeyboard(getApplicationContext(), rootLayout);
                    return false;
                }
            });

            // Each view is looked up only while its field is still null.
            if (topText == null) {
                topText = findViewById(R.id.topText);
                topText.setTextColor(AppUtils.getColorCompat(R.color.pictextcolor));
            }
            if (searchView == null) {
                searchView = findViewById(R.id.searchView);
            }

            if (topHeader == null) {
                topHeader = findViewById(R.id.topHeader);
            }

            if (toolbar == null) {
                toolbar = findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.ic_pic_logo);
                    setSupportActionBar(toolbar);
                    final ActionBar ab = getSupportActionBar();
                    if (ab != null) {
                        // Shows the logo as the home button. onOptionsItemSelected turns its
                        // android.R.id.home clicks into opening or closing the drawer.
                        ab.setDisplayHomeAsUpEnabled(true);
                    }
                }
            }

            if (bottomToolbar == null) {
                bottomToolbar = findViewById(R.id.toolbar_bottom);
                bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onBottomMenuItem(item);
                    }
                });
                // Zero insets let the bottom menu use the toolbar's full width.
                bottomToolbar.setContentInsetsAbsolute(0, 0);
                // get the menu so that we can do stuff with it
                bottomMenu = bottomToolbar.getMenu();
            }

            if (scrollView == null) {
                scrollView = findViewById(R.id.main_scrollView);
                // split1 and split2 are looked up only inside the branch where scrollView was
                // still null.
                if (split1 == null) {
                    split1 = findViewById(R.id.main_split1);
                }
                if (split2 == null) {
                    split2 = findViewById(R.id.main_split2);
                }
            }

            if (recyclerView == null) {
                recyclerView = findViewById(R.id.main_recyclerView);
            }

            // The top-level adapter is kept in a field so onBackPressed can compare against it and
            // restore it.
            drawerAdapter = new DrawerAdapter(this, R.layout.drawer_list_item, drawerItems);
            drawerList.setAdapter(drawerAdapter);
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
                    // The cast expects each row to be a TextView whose tag is its DrawerAction.
                    TextView ctv = (TextView) view;
                    final DrawerAction item = (DrawerAction) ctv.getTag();
                    handleDrawerItem(item);
                }
            });

        } catch (Exception ex) {
            Log.e("drawerLayout", "drawerLayout failed", ex);
        }
        intent = getIntent();
        // getExtras returns null when the launching intent carries no extras, so extras may be
        // null.
        extras = intent.getExtras();

        AppUtils.applyWakeLockSetting();
    }

    /**
     * Removes the listener only if it was added, then, when this is still the current activity,
     * turns screen-on off and releases the current-activity reference.
     */
    @Override
    public void onDestroy() {
        if (layoutListenerAdded) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        if (this.equals(app.getCurrentActivity())) {
            AppUtils.setKeepScreenOn(false);
        }
        // Runs after the screen-on check, because it clears the reference that check compares
        // against.
        releaseApp();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {

            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.openDrawer(drawerList);
                // Each opening resets the list to the top level, so a group left open earlier does
                // not reappear.
                drawerList.setAdapter(drawerAdapter);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers on return to the foreground, since another activity may have taken the
        // reference while this one was paused.
        app.setCurrentActivity(this);
        AppUtils.applyWakeLockSetting();
    }

}
