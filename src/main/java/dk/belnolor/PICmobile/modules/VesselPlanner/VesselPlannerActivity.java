/*
 * Hosts the vessel planner screen. onCreate reads a VesselPlannerData parcelable from the
 * launching intent and passes it in one argument bundle to a ContextFragment and a BayFragment,
 * each in its own container of the vesselplanner layout. The bottom-menu item with id 100 ends the
 * activity with RESULT_CANCELED.
 */
package dk.belnolor.PICmobile.modules.VesselPlanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.dal.DrawerActivity;

import dk.belnolor.PICmobile.R;

import vesselplanner.BayFragment;
import vesselplanner.ContextFragment;
import vesselplanner.VesselPlannerData;

public class VesselPlannerActivity extends DrawerActivity {

    /**
     * Static, so the value outlives any single activity instance. Each onCreate reassigns it from
     * the intent unless reading the extra itself throws, in which case the earlier value stays.
     */
    private static VesselPlannerData plannerData;

    @Override
    protected boolean consumeBackPress() { return false; }

    @Override
    protected boolean onBottomMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            // Any other item id does nothing here but is still reported as handled by the true
            // return below.
            case 100: // Cancel
                setResult(Activity.RESULT_CANCELED);
                if (!isFinishing()) { finish(); }
                break;
        }
        return true;
    }

    @Override
    public void finish() {  super.finish(); }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Intent apiIntent = getIntent();
        try {
            plannerData = apiIntent.getParcelableExtra("VesselPlannerData");
            // If the extra is absent, plannerData is null and the size call throws. The catch only
            // logs, so both fragments are still started with a null entry in their bundle.
            Log.d("vesselplanner", "VesselPlannerData" + plannerData.getEntries().size());
        } catch (Exception e) {
            Log.d("Vesselplanner", "Parsing json failed");
            Log.e("Vesselplanner", "xmlstring", e);
        }

        setContentView(R.layout.vesselplanner);
        Bundle data = new Bundle();
        data.putParcelable("VesselPlannerData", plannerData);
        addFragment(new ContextFragment(), R.id.vesselplanner_context_fragment_container, data);
        addFragment(new BayFragment(), R.id.vesselplanner_bay_fragment_container, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }

    @Override
    protected void onRestoreInstanceState(Bundle state) { super.onRestoreInstanceState(state); }

    /**
     * The state bundle is applied to the fragment only when non-null; both calls in onCreate pass
     * the planner data under "VesselPlannerData". Replace keeps one fragment per container when
     * the activity is recreated.
     */
    private void addFragment(Fragment fragment, int container_id, Bundle state) {
        if (state!=null) { fragment.setArguments(state); }
        getSupportFragmentManager().beginTransaction().replace(container_id, fragment).commit();
    }
}
