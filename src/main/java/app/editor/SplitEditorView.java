/*
 * Shows a two-part code editor: an editable code field and a read-only description field beside
 * it, stored together as "code#description". Each edit clears the description and, when a lookup
 * program is configured, looks the code up in a table cached from the server. A long press lists
 * the whole table for picking. The values of the dependent fields named in f7Fields are captured
 * in setPICfield and compared on each fetch; a change empties the cache so the next fetch asks the
 * server again.
 */
package app.editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicEditText;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

import app.dal.AppLogger;
import app.dal.AppUtils;
import app.dal.DrawerActivity;
import app.dal.PicField;
import app.dal.ServerClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SplitEditorView extends LinearLayout implements PicFieldView {
    private final TextView labelView;
    public final PicEditText editorField;
    /**
     * The description field is always disabled and unfocusable; only lookups and setPICfieldValue
     * fill it.
     */
    private final PicEditText editorField2;
    LookupClickListener lookupListener = null;
    Dialog dialog;
    /**
     * A LinkedHashMap, so the dependent values are sent in the order that f7Fields lists them.
     */
    HashMap<String, String> valueMap = new LinkedHashMap<String, String>();
    private PicField picField;

    public SplitEditorView(final Context context) {
        this(context, null);
    }

    @SuppressLint("NewApi")
    public SplitEditorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final int dpmargin = AppUtils.dipToScaledPx(2);

        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        labelView = new AppCompatTextView(context, null, R.attr.TextView);

        LinearLayout fields = new LinearLayout(context);
        fields.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        fields.setOrientation(HORIZONTAL);


        editorField = new PicEditText(context, null, R.attr.EditText);
        LinearLayout.LayoutParams f1Layout = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        f1Layout.weight = 1.0f;
        f1Layout.rightMargin = dpmargin;
        editorField.setLayoutParams(f1Layout);
        editorField.setSingleLine();
        editorField.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION);

        editorField2 = new PicEditText(context, null, R.attr.EditText);
        LinearLayout.LayoutParams f2Layout = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        // Weights 1 and 2 give the code one third and the description two thirds of the row width.
        f2Layout.weight = 2.0f;
        editorField2.setLayoutParams(f2Layout);
        editorField2.setEnabled(false);
        editorField2.setFocusable(false);
        editorField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the code makes the old description invalid, so it is cleared before
                // the lookup runs.
                editorField2.setText("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (lookupListener != null) {
                    // Each change looks up the description; while nothing is cached the request
                    // runs in the background and the lookup is applied when the reply arrives.
                    lookupListener.applyLookupValue(s.toString());
                }
            }
        });

        fields.addView(editorField);
        fields.addView(editorField2);

        addView(labelView);
        addView(fields);
    }

    @Override
    public void reset() {
    }

    @Override
    public PicField getPICfield() {
        return picField;
    }

    /**
     * Both parts are URL-encoded so that a "#" inside a part cannot break the separator; code "A
     * 1" and description "Blue" give "A+1#Blue". If encoding fails, the raw texts are joined.
     */
    public String getfieldValue() {
        try {
            return URLEncoder.encode(editorField.getText().toString(), "ISO-8859-1") + "#" + URLEncoder.encode(editorField2.getText().toString(), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return editorField.getText().toString() + "#" + editorField2.getText().toString();
        }
    }
    /**
     * Only the code field is switched; the description stays disabled in every case.
     */
    public void setEditEnabled(final boolean value) {
        editorField.setEnabled(value);
    }

    public void setLabel(String value) {
        if ((value != null) && (value.length() >= 1)) {
            try {
                value = URLDecoder.decode(value, "ISO-8859-1");
            } catch (Exception ex) {
                Log.d("PICeditorSplit", ex.getMessage());
            }
            labelView.setVisibility(VISIBLE);
            labelView.setText(value);
        } else {
            labelView.setVisibility(GONE);
        }
    }

    @Override
    public void setPICfield(final PicField field) {
        picField = field;
        setLabel(field.getLabel());
        // The value is set before the lookup listener exists, so loading the initial value starts
        // no server lookup.
        setPICfieldValue(field.getValue());
        setEditEnabled(field.getEnabled());
        if (!field.getF7Prog().equals("")) {
            lookupListener = new LookupClickListener(field.getF7Prog());
            editorField.setOnLongClickListener(lookupListener);
        }
        if (!field.getF7Fields().equals("")) {
            String[] formItems = field.getF7Fields().split("#");
            for (String formItem : formItems) {
                // Only the part before "#" is kept, which is the code when the dependency is
                // itself a split field.
                String value = DrawerActivity.currentInstance.getFieldValue(formItem).split("#")[0];
                valueMap.put(formItem, value);
            }
        }
    }

    @Override
    public void setPICfieldValue(String value) {
        // A null, empty or bare "#" value is ignored and the current texts stay. "A%2B#Plus" sets
        // the code "A+" and the description "Plus".
        if ((value != null) && (!value.isEmpty()) && (!value.equalsIgnoreCase("#"))) {
            String[] parts = value.split("#");
            String part1 = parts[0];
            String part2 = "";
            if (parts.length > 1) {
                part2 = parts[1];
            }

            try {
                part1 = URLDecoder.decode(part1, "ISO-8859-1");
                part2 = URLDecoder.decode(part2, "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            editorField.setText(part1);
            // The description is set after the code because setting the code clears the
            // description through the text watcher.
            editorField2.setText(part2);
        }
    }

    @Override
    public void setVisibility(final int value) {
        super.setVisibility(value);
    }

    @Override
    public String toString() {
        return "PICeditorSplit [editorField=" + editorField + ", editorField2=" + editorField2 + ", labelText=" + labelView + ", picfield=" + picField + "]";
    }

    class LookupClickListener implements OnLongClickListener {


        final String lookupProg;

        /**
         * An empty string means nothing is cached; any non-empty reply is reused until a dependent
         * field changes.
         */
        String cachedResult = "";

        public LookupClickListener(String prog) {
            lookupProg = prog;
        }

        /**
         * Returns at once. When nothing is cached, the request runs in the background and, once a
         * reply is cached, the caller runs again through whenFetched.
         */
        private void fetchLookup(final Runnable whenFetched) {
            String req = "";
            // Dependent field values are joined with \006 in the order f7fields names them and
            // passed as the lookup argument.
            if (valueMap.size() > 0) {
                AppLogger.saveAll();
                for (Map.Entry<String, String> entry : valueMap.entrySet()) {
                    String value = DrawerActivity.currentInstance.getFieldValue(entry.getKey()).split("#")[0];
                    if (!entry.getValue().equalsIgnoreCase(value)) {
                        // field changed, so the cached lookup is stale
                        cachedResult = "";
                        entry.setValue(value);
                    }
                    // The dependent values are joined with \006; for example "10" and "B" give
                    // "10\006B".
                    if (!req.equals("")) {
                        req += "\006";
                    }
                    req += value;
                }
            }
            // A cached table means no request; the caller goes on with the cache synchronously.
            if (!cachedResult.equals("")) {
                return;
            }
            AsyncTask<String, Void, String> request = new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(final String... args) {
                    // fetch the lookup once and keep it cached
                    if (cachedResult.equals("")) {
                        // The request fields are joined with \005: lookup, system, user, program,
                        // "full", then the dependent values.
                        cachedResult = ServerClient.requestHtml("lookup\005" + DrawerActivity.currentInstance.getSystemId() + "\005" + DrawerActivity.currentInstance.getSessionAppName() + "\005" + lookupProg + "\005full\005" + args[0]);
                    }
                    // A reply starting with "error" is treated as no reply, so it is not cached.
                    if (cachedResult.startsWith("error")) {
                        cachedResult = "";
                    }
                    return cachedResult;
                }

                @Override
                protected void onPostExecute(String result) {
                    // whenFetched runs only for a non-empty reply, so an empty or error reply does
                    // not start the request again in a loop.
                    if (!result.equals("")) {
                        whenFetched.run();
                    }
                }
            };


            request.execute(req);
        }

        /**
         * Rows are separated by \006 and columns by \005. A row whose first column equals the
         * code, ignoring case, puts its second column in the description; with
         * "A\005Apple\006B\005Banana", code "b" shows Banana.
         */
        public void applyLookupValue(String code) {
            // The callback reads the code field again, so a reply that arrives late is applied to
            // the text shown at that time.
            fetchLookup(() -> applyLookupValue(editorField.getText().toString()));
            String[] lines = cachedResult.split("\006");
            for (String line : lines) {
                if (line.contains("\005")) {
                    // The -1 limit keeps trailing empty columns, so a row "C\005" still has a
                    // second column and sets an empty description.
                    String[] subParts = line.split("\005", -1);
                    if (subParts[0].equalsIgnoreCase(code)) {
                        editorField2.setText(subParts[1]);
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View arg0) {
            fetchLookup(() -> onLongClick(arg0));
            if (cachedResult.equals("")) return false; //do nothing until a reply is cached
            // Each row shows its columns on separate lines; a pick turns the line breaks back into
            // "#", so "A\nApple" becomes code A with description Apple.
            String[] lines = cachedResult.replace('\005', '\n').split("\006");

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.drawer_list_item, lines);
            ListView listView = new ListView(SplitEditorView.this.getContext());
            listView.setAdapter(adapter);

            // Set item click listener to handle item selection
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TextView textview = (TextView) view;
                    String selected = textview.getText().toString();
                    // Handle selected item
                    setPICfieldValue(selected.replace("\n", "#"));
                    // Close the dialog
                    dialog.dismiss();
                }
            });

            dialog = AppUtils.createAlertBuilder(getContext()).setView(listView).setTitle("Choose").show();
            return false;
        }
    }

}
