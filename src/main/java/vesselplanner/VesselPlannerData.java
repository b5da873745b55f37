package vesselplanner;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The vessel planner data: read by Gson from the JSON of "#OpenVesselPlanner" and handed to the
 * planner screen as the Parcelable "VesselPlannerData" extra. JSON form: {"entries":["..",".."]}
 */
public class VesselPlannerData implements Parcelable {
    private ArrayList<String> entries;

    public VesselPlannerData() {
        this.entries = new ArrayList<>();
    }

    protected VesselPlannerData(Parcel in) {
        this.entries = in.createStringArrayList();
    }

    public ArrayList<String> getEntries() {
        return this.entries;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.entries);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VesselPlannerData> CREATOR = new Creator<VesselPlannerData>() {
        @Override
        public VesselPlannerData createFromParcel(Parcel in) {
            return new VesselPlannerData(in);
        }

        @Override
        public VesselPlannerData[] newArray(int size) {
            return new VesselPlannerData[size];
        }
    };
}
