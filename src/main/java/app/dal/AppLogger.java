/*
 * Copies values from the active screen's editor views into their fields and persists the
 * save-on-phone fields to the app preferences. saveAll drives the pass. It records the screen's
 * identifiers in static fields and opens one preferences editor. It then calls saveView for each
 * cached view and saveField for each tab field, and applies the edits. saveView and saveField
 * depend on that static state and on the open editor, so they are only valid inside saveAll.
 */
package app.dal;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import app.editor.DateTimeField;
import app.editor.FloatWheel;
import app.editor.PicEditorView;
import app.editor.PicSpinnerView;
import app.editor.PicSwitchView;
import app.editor.PicTableRowView;
import app.editor.PicWheelView;
import app.editor.SplitEditorView;
import dk.belnolor.PICmobile.PICmobileActivity;
import dk.belnolor.PICmobile.PICmobileApp;

import java.util.Collection;
import java.util.List;

public class AppLogger {
    private static String noteKey = "";
    private static String userName = "";
    private static boolean saving = false;
    private static String subWindow = "";
    private static SharedPreferences.Editor editor;

    @SuppressLint("NewApi")
    public static void saveAll() {
        // A call made while a pass is running returns at once; the flag is cleared on the early
        // exit for a missing activity and at the end of the pass.
        if (saving) return;
        saving = true;

        //write data to preferences
        if (AppUtils.debugMode) Log.d("SaveDataHelper", "Running");

        PICmobileActivity activity = PICmobileApp.getMainActivity();
        if (activity == null) {
            saving = false;
            return;
        }

        // These identifiers decide the key shape in saveField. With no current screen all three
        // are empty, so every key uses the "prod" suffix.
        PicScreenDef currentInstance = DrawerActivity.currentInstance;
        if (currentInstance != null) {
            noteKey = currentInstance.getSystemId();
            userName = currentInstance.getSessionAppName();
            subWindow = currentInstance.getEcho("SubWin");
        } else {
            noteKey = "";
            userName = "";
            subWindow = "";
        }

        // All puts in one pass go into this editor; apply writes them in one batch, and the editor
        // is nulled afterwards.
        editor = AppUtils.appPrefs.edit();

        //get current view fields
        Collection<View> views = activity.viewCache.values();
        for (View v : views) {
            saveView(v);
        }

        //Get tab widget fields
        currentInstance = DrawerActivity.currentInstance;
        if (currentInstance != null) {
            List<PicField> fields = currentInstance.getTabFields();

            for (PicField field : fields) {
                // Tab fields are written with their stored value; no view is read for them.
                if (field.getSaveOnPhone()) saveField(field);
            }
        }

        editor.apply();
        editor = null;
        saving = false;
    }

    /**
     * Plain and split editors copy the view value only when the field is enabled. Spinners,
     * wheels, float wheels and switches always copy it. Date-time fields and table rows copy
     * nothing and save the field as it stands. Editors in password mode are never saved, and views
     * of other types are ignored.
     */
    private static void saveView(View view) {
        PicField field;
        if (view instanceof PicEditorView) {
            PicEditorView edtView = (PicEditorView) view;
            field = edtView.getPICfield();
            if (field == null) return;
            if (field.getEnabled()) {
                field.setValue(edtView.getfieldValue());
            }
            if (field.getSaveOnPhone()) {
                if (edtView.passwordMode) return;
            } else return;
        } else if (view instanceof SplitEditorView) {
            SplitEditorView edtView = (SplitEditorView) view;
            field = edtView.getPICfield();
            if (field == null) return;
            if (field.getEnabled()) {
                field.setValue(edtView.getfieldValue());
            }
            if (!field.getSaveOnPhone()) return;
        } else if (view instanceof PicSpinnerView) {
            PicSpinnerView spnView = (PicSpinnerView) view;
            field = spnView.getPICfield();
            if (field == null) return;
            field.setValue(spnView.getfieldValue());
            if (!field.getSaveOnPhone()) return;
        } else if (view instanceof PicWheelView) {
            PicWheelView wplView = (PicWheelView) view;
            field = wplView.getPICfield();
            if (field == null) return;
            field.setValue(wplView.getfieldValue());
            if (!field.getSaveOnPhone()) return;
        } else if (view instanceof FloatWheel) {
            FloatWheel fplView = (FloatWheel) view;
            field = fplView.getPICfield();
            if (field == null) return;
            field.setValue(fplView.getfieldValue());
            if (!field.getSaveOnPhone()) return;
        } else if (view instanceof PicSwitchView) {
            PicSwitchView swtView = (PicSwitchView) view;
            field = swtView.getPICfield();
            if (field == null) return;
            field.setValue(swtView.getfieldValue());
            if (!field.getSaveOnPhone()) return;
        } else if (view instanceof DateTimeField) {
            DateTimeField dtView = (DateTimeField) view;
            field = dtView.getPICfield();
            if (field == null) return;
            if (!field.getSaveOnPhone()) return;
        } else if (view instanceof PicTableRowView) {
            PicTableRowView rowView = (PicTableRowView) view;
            field = rowView.getPICfield();
            if (field == null) return;
            if (!field.getSaveOnPhone()) return;
        } else return;
        saveField(field);
    }

    private static void saveField(PicField field) {
        String field_id = field.getId();
        // The key is the field id plus a suffix. For user "demo_1" (any case), an empty sub-window
        // or "util/logon", field "qty" is stored as "qty_prod". Otherwise, with note key "N1" and
        // user "u1", it becomes "qty_N1_u1".
        String key = field_id + "_";
        if (userName.equalsIgnoreCase("demo_1") || subWindow.isEmpty() || subWindow.equalsIgnoreCase("util/logon")) {
            key = key + "prod";
        } else {
            key = key + noteKey + "_" + userName;
        }
        editor.putString(key, field.getValue());
    }
}
