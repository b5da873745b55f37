/*
 * Drives the app's navigation drawer under Robolectric. Each test launches the main screen through
 * AppHost, opens the drawer by clicking the toolbar's navigation button, and taps rows by their
 * leading text. The tests cover the top-level rows, the Settings toggles and their side effects
 * (window flag, tracking service start, a new logon request), and the Size submenu recreating the
 * activity with another theme. They also cover the About screen and Quit, both on the main screen
 * and inside a started module. The server rule records every request, so a count taken before an
 * action shows whether the action sent anything.
 */
package dk.belnolor.PICmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.WindowManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.dal.ResponseTask;
import dk.belnolor.PICmobile.host.AppHost;
import dk.belnolor.PICmobile.host.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Its requests(path) list is what the toggle test counts to see new logon requests.
     */
    @Rule public StandInServer server = new StandInServer();

    /** Taps the logo (navigation icon) of the top toolbar, which opens the drawer. */
    private static void openDrawer(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton child is clicked, so this relies on the navigation button being the
        // toolbar's only one.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppHost.idle();
    }

    /** The texts of the drawer rows shown. */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<>();
        // A ListView has children only for its laid-out rows, so a list taller than the screen
        // would give fewer texts than it has items.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /** Opens the drawer and taps the rows of the path, one after the other. */
    private static void pick(Activity activity, String... path) {
        openDrawer(activity);
        // Each tap replaces the drawer's rows with a submenu, so labels must be given in the order
        // the menus nest, for example Settings, then Size, then Normal.
        for (String label : path) {
            tap(activity, label);
        }
    }

    /** Taps the drawer row whose text starts with the label. */
    private static void tap(Activity activity, String label) {
        ListView list = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching by prefix lets a label such as "Tracking" find the row whether it reads
            // "Tracking: Off" or "Tracking: On".
            if (((TextView) list.getChildAt(i)).getText().toString().startsWith(label)) {
                // performItemClick goes through the list's item click listener, as a finger tap
                // does, with the row's own position and adapter id.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                AppHost.idle();
                return;
            }
        }
        // The failure message lists the rows shown, so a mistyped or absent label is plain in the
        // output.
        throw new AssertionError(label + " not in " + rows(activity));
    }

    /** The location grant lets the Tracking setting start its service at once. */
    @Before
    public void grant() {
        // Both fine and coarse location are granted, so either permission check the app makes
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void mainLayoutAndSettingsToggle() throws Exception {
        Activity activity = AppHost.launch();
        // waitFor's boolean is asserted, so a logon screen that never shows "User" fails here
        // rather than at a later lookup.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(activity).contains("User")));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The Robolectric shadow records which resource the navigation icon was created from,
        // which must be the logo drawable.
        assertEquals(R.drawable.ic_pic_logo, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.toolbar_bottom) != null && activity.findViewById(R.id.myProgress) != null);

        openDrawer(activity);
        // On the logon screen the top level has exactly these three rows, in this order.
        assertEquals(List.of("Settings", "About", "Quit"), rows(activity));
        tap(activity, "Settings");
        assertEquals(List.of("Size", "Keep Screen On: Off", "Debug: Off", "Tracking: Off", "Backup System: Off"),
                rows(activity));

        // Taken before any toggle, so the later waits can tell a new logon request from earlier
        // traffic.
        int sent = server.requests("/html/GetPost").size();
        // pick reopens the drawer each time, so every toggle starts from the top level; the fifth
        // pick only opens Settings so its new labels can be read.
        pick(activity, "Settings", "Keep Screen On");
        pick(activity, "Settings", "Debug");
        pick(activity, "Settings", "Tracking");
        pick(activity, "Settings", "Backup System");
        pick(activity, "Settings");
        assertEquals(List.of("Size", "Keep Screen On: On", "Debug: On", "Tracking: On", "Backup System: On"),
                rows(activity));
        // Keep Screen On is applied as the window's FLAG_KEEP_SCREEN_ON; the mask tests that one
        // bit only.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Turning Tracking on starts a service; getNextStartedService takes it from Robolectric's
        // queue of started services so its IntentMode extra can be checked.
        Intent tracking = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("SingleGPSTracking", tracking.getStringExtra("IntentMode"));
        // Backup mode switched on the logon screen logs on again
        assertTrue(AppHost.waitFor(() -> server.requests("/html/GetPost").size() > sent && ResponseTask.idle));
        assertTrue(server.lastAppRequest().contains("<EventId>Logon</EventId>"));

        pick(activity, "Settings", "Keep Screen On");
        pick(activity, "Settings", "Debug");
        pick(activity, "Settings", "Tracking");
        pick(activity, "Settings", "Backup System");
        pick(activity, "Settings");
        assertEquals(List.of("Size", "Keep Screen On: Off", "Debug: Off", "Tracking: Off", "Backup System: Off"),
                rows(activity));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        // Switching Backup System off logs on again too, so a second request beyond the saved
        // count is required.
        assertTrue(AppHost.waitFor(() -> server.requests("/html/GetPost").size() > sent + 1 && ResponseTask.idle));
    }

    @Test
    public void sizeSwitchesThemeAndRecreatesScreen() throws Exception {
        Activity activity = AppHost.launch();
        AppHost.logOn(activity, "anna");
        // Picking the size already in use keeps the same activity instance.
        pick(activity, "Settings", "Size", "Normal");
        assertTrue(PICmobileApp.getMainActivity() == activity);

        // A different size recreates the activity: the old one is destroyed and PICmobileApp now
        // returns a new instance.
        pick(activity, "Settings", "Size", "Large");
        Activity large = PICmobileApp.getMainActivity();
        assertTrue(activity.isDestroyed() && large != activity);
        AppHost.idle();
        TypedValue style = new TypedValue();
        // The recreated activity's theme must resolve the TextView attribute to the Large style.
        large.getTheme().resolveAttribute(R.attr.TextView, style, true);
        assertEquals(R.style.PicTextView_Large, style.resourceId);
        // the same screen, with its title, in the new size
        assertTrue(AppHost.texts(large).containsAll(List.of("Main menu", "Grid menu")));
        pick(large, "Settings", "Size", "Normal");
        // The activity's theme field holds the name of the size chosen.
        assertEquals("Normal", PICmobileApp.getMainActivity().theme);
    }

    @Test
    public void aboutShowsVersionAndQuitCloses() throws Exception {
        Activity activity = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(activity).contains("User")));
        pick(activity, "About");
        // About opens a separate activity; startNext takes it from the started-activity queue so
        // its texts can be read.
        Activity about = AppHost.startNext(activity);
        assertTrue(AppHost.texts(about).containsAll(List.of("PICmobile: 1.0", "Last Prog: util/logon")));

        pick(activity, "Quit");
        // Quit from the drawer finishes the main activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quitInsideModuleClosesApp() throws Exception {
        // Each module opens a further activity. Quit there must finish it, and once its result
        // reaches the main activity, that one must finish too.
        for (String module : List.of("Grid menu", "Barcode")) {
            Activity activity = AppHost.launch();
            AppHost.logOn(activity, "anna");
            AppHost.tap(activity, module);
            assertTrue(AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
            Activity opened = AppHost.startNext(activity);
            pick(opened, "Quit");
            assertTrue(opened.isFinishing());
            // Hands the module's result back to the main activity, which is the path by which Quit
            // inside a module reaches it.
            AppHost.returnResult(opened, activity);
            // The module name is the failure message, so a failing pass names the module that did
            // not close the app.
            assertTrue(module, activity.isFinishing());
        }
    }
}
