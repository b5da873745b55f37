/*
 * Builds the bay list. onCreateView reads the parcelled VesselPlannerData argument and shows each
 * entry as one simple text row.
 */
package vesselplanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Lower part of the vessel planner: the entries of the "VesselPlannerData" argument, one per
 * row.
 */
public class BayFragment extends Fragment {

    public BayFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        ListView list = new ListView(inflater.getContext());

        VesselPlannerData data = getArguments() == null ? null
                : getArguments().getParcelable("VesselPlannerData");
        // A bundle without the key and a parcelled null list both reach this check. Either one
        // gives zero rows instead of a null list for the adapter.
        ArrayList<String> entries = (data == null || data.getEntries() == null)
                ? new ArrayList<String>() : data.getEntries();
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(),
                android.R.layout.simple_list_item_1, entries));
        return list;
    }
}
