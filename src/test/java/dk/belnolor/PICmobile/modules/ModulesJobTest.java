/*
 * Drives three modules through the real app under Robolectric. Each test launches the app, logs on
 * and taps a main-menu button, and the main activity starts the module for a result. The test then
 * checks the module's screen, finishes it with a tap where the module allows, and waits for the
 * event the app posts to the server once the result is back. open must run first in each test: it
 * fills main and asked, which returnFrom and sent read.
 */
package dk.belnolor.PICmobile.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;

import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.host.AppHost;
import dk.belnolor.PICmobile.host.StandInServer;

/** The grid, resource pager and vessel planner jobs from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModulesJobTest {
    /**
     * A new server per test, on a free port; the app is pointed at it before launch.
     */
    @Rule public StandInServer server = new StandInServer();

    private Activity main;
    private ShadowActivity.IntentForResult asked;

    /** Logs on and taps a menu button. */
    private Activity open(String button) throws Exception {
        main = AppHost.launch();
        AppHost.logOn(main, "anna");
        assertTrue(AppHost.tap(main, button));
        // The start request only appears after the main looper has run the app's work for the tap;
        // peeking leaves it queued so startNext can still start the module.
        assertTrue(AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        // Kept for returnFrom, which must hand the result back against this exact request intent.
        asked = shadowOf(main).peekNextStartedActivityForResult();
        return AppHost.startNext(main);
    }

    /** Hands the module's result back to the app, as Android does when the module finishes. */
    private void returnFrom(Activity module) {
        // A result exists only once the module has called finish, so this also proves the tap
        // ended the module.
        assertTrue(module.isFinishing());
        shadowOf(main).receiveResult(asked.intent, shadowOf(module).getResultCode(), shadowOf(module).getResultIntent());
    }

    private boolean sent(String eventId) {
        // Both must hold: "Received" on the main screen and the event id in the last GetPost body;
        // after ten seconds waitFor gives false and the assertion fails.
        return AppHost.waitFor(() -> AppHost.texts(main).contains("Received")
                && server.lastAppRequest().contains("<EventId>" + eventId + "</EventId>"));
    }

    @Test
    public void gridSubPageThenLeafSendsGridReturn() throws Exception {
        Activity grid = open("Grid menu");
        assertEquals(List.of("Main", "Orders", "Stock", "Reports", "Settings"), AppHost.texts(grid));
        GridView view = grid.findViewById(R.id.content_grid);
        // The content grid is laid out in three columns.
        assertEquals(3, view.getNumColumns());
        ImageView icon = view.getChildAt(0).findViewById(R.id.grid_picture);
        // The first cell's icon turns into a BitmapDrawable only once its picture has arrived from
        // the server.
        assertTrue(AppHost.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable));
        assertTrue(server.requests("/images/mobile/compressed/orders.png").size() > 0);

        assertTrue(AppHost.tap(grid, "Stock"));
        AppHost.idle();
        // The sub-page replaces the grid's items in the same activity, with its title first.
        assertEquals(List.of("Stock", "Count stock", "Move stock", "Help"), AppHost.texts(grid));
        // A cell reused for an item without a picture while its earlier picture loads keeps the placeholder.
        View cell = view.getAdapter().getView(0, null, view);
        // The cell just bound to position 0 starts a picture load and is then rebound to position
        // 2, as a scrolling grid would reuse it.
        view.getAdapter().getView(2, cell, view);
        ImageView picture = cell.findViewById(R.id.grid_picture);
        Drawable placeholder = picture.getDrawable();
        // (the app's tasks run one after another: once a later picture has come, the earlier load is done)
        ImageView later = view.getAdapter().getView(1, null, view).findViewById(R.id.grid_picture);
        Drawable laterPlaceholder = later.getDrawable();
        assertTrue(AppHost.waitFor(() -> later.getDrawable() != laterPlaceholder));
        // assertSame compares the drawable object itself, so a late load for position 0 that drew
        // into the reused cell would fail here.
        assertSame(placeholder, picture.getDrawable());
        assertTrue(AppHost.tap(grid, "Move stock"));
        returnFrom(grid);
        // A leaf item finishes the grid, and the app sends it as "GridReturn," plus the item's id.
        assertTrue(sent("GridReturn,stock_move"));
    }

    @Test
    public void resourcePagerShowsWeeksAndTapSendsBlock() throws Exception {
        Activity pager = open("Resource viewer");
        // starttoday: the page of this week (the range starts two weeks back), under its week number
        assertEquals(2, ((ViewPager) pager.findViewById(R.id.content_pager)).getCurrentItem());
        Calendar now = Calendar.getInstance();
        // Weeks start on Monday here so the number matches the page's heading.
        now.setFirstDayOfWeek(Calendar.MONDAY);
        List<String> texts = AppHost.texts(pager);
        assertTrue(texts.toString(), texts.contains("Week " + now.get(Calendar.WEEK_OF_YEAR)));

        // Matched by its ending because the row text carries more before the name; get() fails the
        // test when no row matches.
        String line = texts.stream().filter(t -> t.endsWith("Vessel Aurora")).findFirst().get();
        assertTrue(AppHost.tap(pager, line));
        returnFrom(pager);
        String today = LocalDate.now().toString();
        // The event joins module, resource, start and end as ISO date-time on today's date, then
        // the row's name.
        assertTrue(sent("resourcepager,Crane 1," + today + "T08:00," + today + "T16:00,Vessel Aurora"));
    }

    @Test
    public void vesselPlannerShowsEntriesInBothParts() throws Exception {
        Activity planner = open("Vessel planner");
        List<String> texts = AppHost.texts(planner);
        // The top part: "Entries: ", the count, two spaces, then the entries joined by ", ".
        assertEquals("Entries: 4  Bay 01: 12 containers, 240 t, Bay 02: 8 containers, 150 t, Bay 03: empty,"
                + " Bay 04: 20 containers, 410 t", texts.get(0));
        // The rest of the screen shows one text per entry, in order.
        assertEquals(List.of("Bay 01: 12 containers, 240 t", "Bay 02: 8 containers, 150 t", "Bay 03: empty",
                "Bay 04: 20 containers, 410 t"), texts.subList(1, texts.size()));
    }
}
