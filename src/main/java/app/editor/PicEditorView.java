/*
 * Shows one labelled text field bound to a PicField and sets its behaviour from the field's event
 * type and event info. setPICfield is the entry point: it picks the keyboard type and attaches the
 * listeners. These cover barcode auto-submit, the suggestion drop-down with optional list-only
 * input, the long-press lookup list and focus recovery, and it draws the camera or voice icon
 * last. Values coming in through setLabel and setPICfieldValue are URL-decoded as ISO-8859-1, and
 * getfieldValue returns the raw text. The flags set here stay set until reset clears them; reset
 * does not remove listeners that are already attached.
 */
package app.editor;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import dk.belnolor.PICmobile.PICmobileActivity;
import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicEditText;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

import app.dal.AppUtils;
import app.dal.DrawerActivity;
import app.dal.NamedStringList;
import app.dal.PicField;
import app.dal.ServerClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PicEditorView extends LinearLayout implements PicFieldView {
    private final TextView labelView;
    public final PicEditText editorField;
    /**
     * Holds the lookup list dialog so that an item click can dismiss it; it is replaced on every
     * long press that shows a list.
     */
    Dialog dialog;
    public PicField picField;
    public boolean hasCamera = false;
    public boolean hasVoice = false;
    public boolean onlyList = false;
    public boolean barcodeMode = false;
    /**
     * Arms the barcode auto-submit; it is cleared when a send is scheduled, so each scan sends
     * only once.
     */
    private boolean scanPending = false;
    public boolean passwordMode = false;
    /**
     * Barcode settings parsed from the event info as "min-delay-max"; for example "4-200-20" gives
     * minLength 4 and delayMillis 200.
     */
    private String[] dataParts;
    private int minLength;
    private int delayMillis;
    private int maxLength;
    SuggestionAdapter suggestions;
    /**
     * Time of the last focus loss. It starts at 0, so the first loss measures against the epoch
     * and never counts as a quick loss.
     */
    private long lastFocusTime;

    public PicEditorView(final Context context) {
        this(context, null);
    }

    public PicEditorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Two density-scaled pixels, used as the top and bottom margin of the whole view.
        final int dpmargin = AppUtils.dipToScaledPx(2);

        setOrientation(VERTICAL);
        LinearLayout.LayoutParams wrapLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        wrapLayout.setMargins(0, dpmargin, 0, dpmargin);
        setLayoutParams(wrapLayout);

        labelView = new AppCompatTextView(context, null, R.attr.TextView);
        LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelLayout.gravity = Gravity.CENTER_VERTICAL;
        labelView.setLayoutParams(labelLayout);

        editorField = new PicEditText(context, null, R.attr.EditText);
        // Gives the edit text a back reference to this view, which it can use to reach its owning
        // field.
        editorField.owner = this;
        editorField.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editorField.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION);

        addView(labelView);
        addView(editorField);
    }

    /**
     * Camera takes precedence over voice when both flags are set; a null drawable removes any icon
     * on the right.
     */
    private void updateIcon() {
        Drawable img = null;
        if (hasCamera) {
            img = AppUtils.loadDrawable(R.drawable.ic_camera_alt_black_24dp);
        } else if (hasVoice) {
            img = AppUtils.loadDrawable(R.drawable.ic_keyboard_voice_black_24dp);
        }
        editorField.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
    }

    /**
     * Disabling also removes focusability, but enabling does not restore it, so a field once
     * disabled stays unfocusable.
     */
    private void setEditEnabled(final boolean value) {
        editorField.setEnabled(value);
        if (!value) {
            editorField.setFocusable(false);
        }
    }

    private void setInputType(final int type) {
        editorField.setInputType(type);
    }

    private void setMultiLines(final boolean value) {
        editorField.setSingleLine(!value);
    }

    @Override
    public void reset() {
        hasCamera = false;
        hasVoice = false;
        onlyList = false;
        barcodeMode = false;
        scanPending = false;
        passwordMode = false;
    }

    @Override
    public PicField getPICfield() {
        return picField;
    }

    public String getfieldValue() {
        return editorField.getText().toString();
    }

    public void enablePasswordMode() {
        passwordMode = true;
        editorField.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * The IME action depends on the activity's hostChanged flag. In that case Search sends a
     * request built from the activity's first field, not from this one; returning false lets the
     * default action run as well.
     */
    public void configureImeAction() {
        if (DrawerActivity.currentInstance.hostChanged) {
            editorField.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION);
            editorField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        final PicField target = DrawerActivity.currentInstance.firstField;
                        String req = DrawerActivity.currentInstance.buildRequestXml(target, target.getEventType(), target.getEventId());
                        PICmobileApp.getMainActivity().sendRequest(req);
                    }
                    return false;
                }
            });
        } else {
            editorField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION);
        }
    }

    /**
     * The keyboard opens only when the focus request succeeds, and never in barcode mode, where
     * input comes from the scanner. Keyboard errors are printed and then ignored.
     */
    public void setEditSelected(Context context) {
        if (editorField.requestFocus()) {
            if (!barcodeMode) {
                try {
                    DrawerActivity.showKeyboard(context, editorField);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null or empty label hides the label view. Otherwise the label is URL-decoded, so
     * "Item+no%2E" shows as "Item no."; if decoding fails, the raw text is shown.
     */
    public void setLabel(String value) {
        if ((value != null) && (value.length() >= 1)) {
            try {
                value = URLDecoder.decode(value, "ISO-8859-1");
            } catch (Exception ex) {
                Log.d("PICeditor", ex.getMessage());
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
        // Single-line mode is restored first, so a view that previously held a "multi" field does
        // not stay multi-line.
        setMultiLines(false);
        // Exactly one of these exact-match event types sets the base keyboard. Unknown types keep
        // the current input type, and the later "contains" checks can still override it.
        if (field.getEventType().equalsIgnoreCase("multi")) {
            setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
            setMultiLines(true);
        } else if (field.getEventType().equalsIgnoreCase("password")) {
            enablePasswordMode();
            setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        } else if (field.getEventType().equalsIgnoreCase("number") || field.getEventType().equalsIgnoreCase("int")) {
            setInputType((InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        } else if (field.getEventType().equalsIgnoreCase("intsigned")) {
            setInputType((InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_NUMBER_FLAG_SIGNED));
        } else if (field.getEventType().equalsIgnoreCase("dec")) {
            setInputType((InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_NUMBER_FLAG_DECIMAL));
        } else if (field.getEventType().equalsIgnoreCase("decsigned")) {
            setInputType((InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED));
        } else if (field.getEventType().equalsIgnoreCase("extbarcode")) {
            // Barcode mode clears the text and disables suggestions; the touch handler below moves
            // the cursor without opening the soft keyboard.
            setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
            barcodeMode = true;
            scanPending = true;
            setPICfieldValue("");
            editorField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Handle the touch with input disabled so no soft keyboard is opened
                    int oldType = editorField.getInputType();
                    editorField.setInputType(InputType.TYPE_NULL);
                    editorField.onTouchEvent(event);
                    editorField.setInputType(oldType);
                    return true;
                }
            });
            editorField.setLongClickable(false);

            try {
                // Any parse failure, including a missing part, resets all three values together.
                // For example "0-5-x" first sets 0 and 5, then fails on "x" and ends as 1, 10 and
                // -1.
                dataParts = picField.getEventInfo().split("-");
                minLength = Integer.parseInt(dataParts[0]);
                delayMillis = Integer.parseInt(dataParts[1]);
                maxLength = Integer.parseInt(dataParts[2]);
                // minLength is at least 1, so clearing the text after a send never starts another
                // send.
                if (minLength < 1) {
                    minLength = 1;
                }
                if (delayMillis < 10) {
                    delayMillis = 10;
                }
            } catch (Exception ex) {
                minLength = 1;
                delayMillis = 10;
                maxLength = -1;
            }
            editorField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Once the text reaches minLength, one delayed send of all fields is
                    // scheduled. A preset value of at least minLength, set further down in this
                    // method, also schedules one.
                    if (editorField.getText().length() >= minLength) {
                        if (scanPending) {
                            scanPending = false;
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PICmobileActivity activity = PICmobileApp.getMainActivity();
                                    // Sends with event type "Allflds" and this field's event id,
                                    // then clears the text for the next scan.
                                    activity.sendRequest(DrawerActivity.currentInstance.buildRequestXml(picField, "Allflds", picField.getEventId()));
                                    setPICfieldValue("");
                                    // Without a network connection the scan is armed again, so the
                                    // next input sends again.
                                    if (!ServerClient.isNetworkAvailable()) {
                                        scanPending = true;
                                    }
                                }
                            }, delayMillis);
                        }
                    }
                }
            });
        }
        // These substring checks run after the exact-match chain, so a type containing "hascamera"
        // or "hasvoice" always ends as plain text without suggestions.
        if (field.getEventType().toLowerCase(Locale.ENGLISH).contains("nosuggestion")) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        if (field.getEventType().toLowerCase(Locale.ENGLISH).contains("hascamera")) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // The camera icon appears only on devices that report a camera; the text settings
            // above still apply either way.
            if (PICmobileApp.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                hasCamera = true;
            }
        }
        if (field.getEventType().toLowerCase(Locale.ENGLISH).contains("hasvoice")) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            hasVoice = true;
        }
        // Label, value and enabled state are applied before the listeners below. Setting the value
        // here can already trigger the barcode watcher.
        setLabel(field.getLabel());
        setPICfieldValue(field.getValue());
        setEditEnabled(field.getEnabled());
        final PicEditorView editor = this;
        if (!field.getEventInfo().isEmpty()) {
            // Event info "options¤listname": the part after the first "¤" names an event list
            // found through the activity, and the part before it holds the flags "contains" and
            // "onlylist".
            String[] splitContent = field.getEventInfo().split("\u00A4");
            if (splitContent.length > 1) {
                final NamedStringList list = DrawerActivity.currentInstance.findEvent(splitContent[1]);
                ArrayList<String> names = new ArrayList<String>();
                // Each list item is URL-decoded as ISO-8859-1; an item that fails to decode is
                // kept as it is.
                for (String s : list.getItems()) {
                    try {
                        s = URLDecoder.decode(s, "ISO-8859-1");
                    } catch (UnsupportedEncodingException e) {
                    }
                    names.add(s);
                }
                suggestions = new SuggestionAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, names);
                if (splitContent[0].toLowerCase().contains("contains")) {
                    suggestions.containsMatch = true;
                }
                editorField.setAdapter(suggestions);
                editorField.setDropDownBackgroundDrawable(AppUtils.loadDrawable(R.drawable.headerbackground));
                // Suggestions appear after one typed character.
                editorField.setThreshold(1);
                if (splitContent[0].toLowerCase().contains("onlylist")) {
                    // Only accept input that is part of a list entry
                    InputFilter filter = new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            boolean valid = false;
                            for (String item : names) {
                                // The current text followed by the typed characters must occur,
                                // ignoring case, inside some list item. With items Red and Green,
                                // text "gr" plus "e" gives "gre" and is accepted, while "grx" is
                                // rejected by returning "".
                                if (item.toLowerCase().contains(dest.toString().toLowerCase() + source.toString().toLowerCase())) {
                                    valid = true;
                                    break;
                                }
                            }
                            // If the entered text is valid, allow it; otherwise, filter it out
                            return valid ? null : "";
                        }
                    };
                    editorField.setFilters(new InputFilter[]{filter});
                    onlyList = true;
                }
            }
        }
        if (!field.getF7Prog().equals("")) {
            editorField.setOnLongClickListener(new OnLongClickListener() {
                String result = "";

                @Override
                public boolean onLongClick(View v) {
                    // The lookup result is fetched once per listener and reused. The request runs
                    // in the background, and the list is shown when a reply arrives. An empty reply
                    // shows no list and causes another fetch on the next long press.
                    if (result.equals("")) {
                        AsyncTask<Void, String, String> request = new AsyncTask<Void, String, String>() {
                            public String cache = "";

                            @Override
                            protected String doInBackground(final Void... ar) {
                                // The request fields are joined with \005: the word lookup, then
                                // system, user and prog as key=value pairs.
                                String req = "lookup\005system=" + DrawerActivity.currentInstance.getSystemId() + "\005user=" + DrawerActivity.currentInstance.getSessionAppName() + "\005prog=" + field.getF7Prog();
                                return ServerClient.requestHtml(req);
                            }

                            @Override
                            protected void onPostExecute(String reply) {
                                result = reply;
                                if (!result.equals("")) {
                                    onLongClick(v);
                                }
                            }
                        };
                        request.execute();
                        return false;
                    }
                    // The reply is a comma-separated list; "A,B,C" shows three rows.
                    String[] values = result.split(",");
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.drawer_list_item, values);
                    ListView listView = new ListView(getContext());
                    listView.setAdapter(adapter);

                    // Set item click listener to handle item selection
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            TextView textview = (TextView) view;
                            String selected = textview.getText().toString();
                            // Handle selected item
                            setPICfieldValue(selected);
                            // Close the dialog
                            dialog.dismiss();
                        }
                    });

                    dialog = AppUtils.createAlertBuilder(getContext()).setView(listView).setTitle("Choose").show();

                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }


        // Set up an onFocusChange listener for the editorField.
        editorField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Set the current field in the PICmobile activity.
                    PICmobileApp.getMainActivity().setCurrentField(editor);
                } else {
                    // Two focus losses 120 ms or less apart (for example at 1000 and 1080 ms, 80
                    // ms apart) count as a quick loss and pull the focus back after 10 ms.
                    if (lastFocusTime != -1) {
                        lastFocusTime = System.currentTimeMillis() - lastFocusTime;
                        if (lastFocusTime <= 120) {
                            // Focus lost again within 120 ms of the last loss: take the focus back shortly
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    v.requestFocus();
                                }
                            }, 10);
                        }
                    }
                    lastFocusTime = System.currentTimeMillis();
                }
            }
        });
        // Runs last because the camera and voice flags are set earlier in this method.
        updateIcon();
    }

    /**
     * Values are URL-decoded as ISO-8859-1 (on failure the raw value is used) and then parsed as
     * HTML at the field's text size.
     */
    @Override
    public void setPICfieldValue(String value) {
        try {
            // Decode the value using ISO-8859-1 encoding
            value = URLDecoder.decode(value, "ISO-8859-1");
        } catch (Exception ex) {
            // Log any decoding exceptions
            Log.d("PICeditor", ex.getMessage());
        }
        editorField.setText(AppUtils.parseHtml(value, editorField.getTextSize()));
    }

    @Override
    public void setVisibility(final int value) {
        super.setVisibility(value);
    }

    @Override
    public String toString() {
        return "PICeditor [editorField=" + editorField + ", labelText=" + labelView + ", picfield=" + picField + "]";
    }

    /**
     * Keeps its own copy of all items in allItems so that each filter pass starts from the full
     * list, not from the previous matches.
     */
    private class SuggestionAdapter extends ArrayAdapter<String> implements Filterable {
        public boolean containsMatch = false;
        List<String> filtered;
        List<String> allItems = new ArrayList<String>();

        public SuggestionAdapter(Context context, int textViewResourceId, List<String> items) {
            super(context, textViewResourceId, items);
            for (String item : items) {
                allItems.add(item);
            }
        }

        @Override
        public String getItem(int position) {
            // Reads only the filtered list, which is null until the first filter pass is published.
            return filtered.get(position);
        }

        @Override
        public int getCount() {
            return filtered.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs on a worker thread, so the matches replace the list that getCount and
                    // getItem read only in publishResults, on the UI thread. A null constraint
                    // leaves the list empty, so no suggestions are shown.
                    List<String> matches = new ArrayList<String>();
                    if (constraint != null) {
                        for (String item : allItems) {

                            if (containsMatch) {
                                // In contains mode, constraint "re" matches both Red and Green; in
                                // prefix mode it matches only Red. Both modes ignore case.
                                if (item.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                    matches.add(item);
                                }
                            } else {
                                if (item.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                                    matches.add(item);
                                }
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    filtered = (List<String>) results.values;
                    // With no matches the adapter is invalidated, which hides the drop-down rather
                    // than showing an empty list.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }

}
