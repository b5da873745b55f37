/*
 * Starts each screen directly with Robolectric and feeds it the data the app would hand it: the
 * grid through the static GridActivity.selectedValue, the pager through an xml intent extra, and
 * the planner through a VesselPlannerData extra built with Gson. Each test checks the layout or
 * texts through AppHost.texts and AppHost.tap, then the result code and action the activity
 * finishes with. pager is the shared start for the pager tests and idles the looper, so work
 * posted during setup has run.
 */
package dk.belnolor.PICmobile.modules;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Locale;

import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.host.AppHost;
import dk.belnolor.PICmobile.modules.Grid.GridActivity;
import dk.belnolor.PICmobile.modules.ResourcePager.ResourcePagerActivity;
import dk.belnolor.PICmobile.modules.VesselPlanner.VesselPlannerActivity;
import vesselplanner.VesselPlannerData;

/** Rules of the grid, resource pager and vessel planner screens, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class ModuleRulesTest {

    private static ResourcePagerActivity pager(String xml) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResourcePagerActivity.class).putExtra("xml", xml);
        ResourcePagerActivity activity = Robolectric.buildActivity(ResourcePagerActivity.class, intent).setup().get();
        // Idles after setup, so work the activity posts while starting is done before the test
        // reads the pager.
        AppHost.idle();
        return activity;
    }

    @Test
    public void gridKeepsSubPageThroughRotationAndBackCancelsIt() {
        // The grid reads its menu from this static field when it is created; the nested Menu makes
        // the item Sub open a sub-page.
        GridActivity.selectedValue = "<GridMenu Title=\"Top\"><Item Id=\"a\" Text=\"Sub\"><Menu Title=\"Inner\">"
                + "<Item Id=\"b\" Text=\"Leaf\"/></Menu></Item></GridMenu>";
        ActivityController<GridActivity> controller = Robolectric.buildActivity(GridActivity.class).setup();
        GridActivity grid = controller.get();
        GridView view = grid.findViewById(R.id.content_grid);
        // The view and activity taken here are read again after the landscape change, so the later
        // checks hold only if the activity is kept through the change.
        assertEquals(3, view.getNumColumns());
        // no Image: the placeholder stays
        ImageView icon = view.getChildAt(0).findViewById(R.id.grid_picture);
        assertEquals(R.drawable.blank_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        assertTrue(AppHost.tap(grid, "Sub"));
        // +land adds the landscape qualifier to the current ones.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        AppHost.idle();
        assertEquals(6, view.getNumColumns());
        assertEquals(List.of("Inner", "Leaf"), AppHost.texts(grid));

        grid.onBackPressed();
        assertTrue(grid.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(grid).getResultCode());
        assertEquals("PICGridActivity.Cancel", shadowOf(grid).getResultIntent().getAction());
        // Cancelling also clears the static selectedValue.
        assertEquals("", GridActivity.selectedValue);
    }

    @Test
    public void gridCancelsOnUnreadableReply() {
        // One reply is cut off mid-tag; the other is well-formed XML with the wrong root. Both
        // must cancel and show the error text.
        for (String xml : new String[]{"<GridMenu Title=\"Top\"><Item", "<Menu Title=\"Top\"/>"}) {
            GridActivity.selectedValue = xml;
            GridActivity grid = Robolectric.buildActivity(GridActivity.class).setup().get();
            assertTrue(xml, grid.isFinishing());
            assertEquals("PICGridActivity.Cancel", shadowOf(grid).getResultIntent().getAction());
            assertTrue(((TextView) grid.findViewById(R.id.custom_toast_textview)).getText().toString().startsWith("Wrong XML file structure"));
        }
    }

    @Test
    public void pagerWeeksStartOnMondayAndOnlyTappableLinesReturn() {
        Locale.setDefault(Locale.US); // weeks there begin on Sunday
        ResourcePagerActivity activity = pager("<rp starttoday=\"n\"><start>2026-12-06T00:00</start>"
                + "<end>2026-12-20T23:59</end><resource name=\"Crane\" clickable=\"y\"><block text=\"Early\">"
                + "<start>2026-12-06T08:00</start><end>2026-12-06T10:00</end></block></resource>"
                + "<resource name=\"Berth\" clickable=\"n\"><block text=\"Quiet\"><start>2026-12-01T08:00</start>"
                + "<end>2026-12-01T09:00</end></block></resource></rp>");
        ViewPager view = activity.findViewById(R.id.content_pager);
        // Sunday 6 December lies in the week of Monday 30 November (week 49)
        assertEquals(3, view.getAdapter().getCount());
        assertEquals("Week 49", view.getAdapter().getPageTitle(0));
        assertEquals("Week 51", view.getAdapter().getPageTitle(2));
        assertEquals(0, view.getCurrentItem());
        List<String> texts = AppHost.texts(activity);
        // A block line reads weekday, day/month and time for start and end, then two spaces and
        // the block's text.
        assertTrue(texts.toString(), texts.contains("Sun 06/12 08:00 - Sun 06/12 10:00  Early"));

        // A block line and a resource marked clickable n both make tap return false and leave the
        // activity running. Only the clickable resource finishes it, with its name as the result
        // action.
        assertFalse(AppHost.tap(activity, "Tue 01/12 08:00 - Tue 01/12 09:00  Quiet"));
        assertFalse(AppHost.tap(activity, "Berth"));
        assertFalse(activity.isFinishing());
        assertTrue(AppHost.tap(activity, "Crane"));
        assertEquals(RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Crane", shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void pagerCancelsOnBadXmlDateOrRange() {
        // Text that is not XML, a month 13 and an end before the start must each cancel.
        for (String xml : new String[]{"not xml", "<rp><start>2026-13-07T00:00</start></rp>",
                "<rp><start>2026-12-20T00:00</start><end>2026-12-06T00:00</end></rp>"}) {
            ResourcePagerActivity activity = pager(xml);
            assertTrue(xml, activity.isFinishing());
            assertEquals(RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void plannerKeepsOnePartEachWhenRecreatedAndBackCloses() {
        // Gson builds planner data with two entries from JSON; putExtra needs it to be
        // Serializable or Parcelable.
        VesselPlannerData data = new Gson().fromJson("{\"entries\":[\"Bay 01\",\"Bay 02\"]}", VesselPlannerData.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VesselPlannerActivity.class)
                .putExtra("VesselPlannerData", data);
        ActivityController<VesselPlannerActivity> controller = Robolectric.buildActivity(VesselPlannerActivity.class, intent).setup();
        // recreate rebuilds the activity, and controller.get() then returns the new instance. The
        // text list shows each part once, not doubled when the state is restored.
        controller.recreate();
        Activity planner = controller.get();
        AppHost.idle();
        assertEquals(List.of("Entries: 2  Bay 01, Bay 02", "Bay 01", "Bay 02"), AppHost.texts(planner));
        planner.onBackPressed();
        assertTrue(planner.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(planner).getResultCode());
    }
}
