/*
 * Adapter that fills drawer rows from one layout id, reusing recycled row views and writing each
 * DrawerAction's label (with any On/Off state) into its drawer_text1 text view.
 */
package app.dal;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.ThemedSpinnerAdapter;

import app.drawer.DrawerAction;
import dk.belnolor.PICmobile.R;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerAction> implements ThemedSpinnerAdapter {

    private Context context;
    private int layoutId;
    private List<DrawerAction> items;

    /**
     * The context must be an Activity, because getView casts it to reach the layout inflater.
     */
    DrawerAdapter(Context context, int layoutId, List<DrawerAction> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = ((Activity)context).getLayoutInflater().inflate(this.layoutId, parent, false);
        }

        DrawerAction item = items.get(position);
        TextView tv = convertView.findViewById(R.id.drawer_text1);
        tv.setText(item.getLabel());
        // The tag keeps the DrawerAction on the text view so handlers can read the action back
        // from the view.
        tv.setTag(item);

        return convertView;
    }
}
