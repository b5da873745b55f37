package vesselplanner;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dal.AppUtils;

/**
 * Top part of the vessel planner: one line with the number of entries and the entries
 * themselves, read from the "VesselPlannerData" argument.
 */
public class ContextFragment extends Fragment {

    public ContextFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        TextView text = new TextView(inflater.getContext());
        int pad = AppUtils.dipToScaledPx(8);
        text.setPadding(pad, pad, pad, pad);

        VesselPlannerData data = getArguments() == null ? null
                : getArguments().getParcelable("VesselPlannerData");
        // No data or no list shows an empty planner rather than failing.
        if (data == null || data.getEntries() == null) {
            text.setText("Entries: 0");
        } else {
            text.setText("Entries: " + data.getEntries().size() + "  "
                    + TextUtils.join(", ", data.getEntries()));
        }
        return text;
    }
}
