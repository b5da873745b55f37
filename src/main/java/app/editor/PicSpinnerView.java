/*
 * Shows a field as a labelled drop-down whose entries come from the field's info string, and
 * reports the chosen entry back to the field. setPICfield binds in a fixed order. The label
 * decides whether positions or stored codes are reported, then the items fill the adapter and the
 * parallel values list, and only after that is the field's value looked up and selected. The
 * item-selected listener, installed last, writes the new value into the field and sends the
 * field's event when it has one. selectedIndex is shared by setPICfieldValue and the listener so
 * that selections made in code are not reported as user changes.
 */
package app.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

import app.dal.AppUtils;
import app.dal.DrawerActivity;
import app.dal.PicField;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PicSpinnerView extends LinearLayout implements PicFieldView {
    private final TextView labelView;//label above the spinner
    private Spinner spinner;
    /**
     * Holds the display texts, while values holds the stored code for the same position; setItems
     * adds exactly one entry to each list per token, so both stay index-aligned.
     */
    private ArrayAdapter<String> adapter;
    private ArrayList<String> values = new ArrayList<>();
    /**
     * Set by a label beginning with "#"; the reported value is then the selected position as a
     * decimal string instead of the stored code.
     */
    private boolean indexValues = false;
    /**
     * Last position known to be selected; the listener only acts when the new position differs
     * from it.
     */
    private int selectedIndex;
    private PicField picField;

    public PicSpinnerView(Context context) {
        this(context, null);
    }

    public PicSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setPadding(0, 0, 0, 0);
        this.setOrientation(LinearLayout.VERTICAL);
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);

        labelView = new AppCompatTextView(context, null, R.attr.TextView);
        labelView.setGravity(Gravity.CENTER_VERTICAL);

        adapter = new ArrayAdapter<>(context, R.layout.default_spinner_item, android.R.id.text1);
        adapter.setDropDownViewResource(R.layout.dropdown_item);

        spinner = new AppCompatSpinner(context);
        spinner.setBackground(AppUtils.loadDrawable(R.drawable.custom_spinner));
        spinner.setAdapter(adapter);

        addView(labelView);
        addView(spinner);
    }

    @Override
    public PicField getPICfield() {
        return picField;
    }

    @Override
    public void setPICfield(final PicField field) {
        while (spinner == null)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        this.picField = field;

        setLabel(field.getLabel());
        setItems(field.getInfo());

        setPICfieldValue(field.getValue());
        spinner.setEnabled(field.getEnabled());

        // Installed after the initial value is selected, so binding the field does not itself fire
        // an event.
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> adapterView, View view, final int position, long id) {
                        if (selectedIndex != position) {
                            selectedIndex = position;
                            // getfieldValue reads the spinner's current selection and yields the
                            // position, the stored code or the shown text.
                            field.setValue(getfieldValue());
                            if (!field.getEventId().isEmpty()) {
                                PICmobileApp.instance.getActivity().sendRequest(DrawerActivity.currentInstance.buildRequestXml(
                                        picField, picField.getEventType(), picField.getEventId()));
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    // label
    public void setLabel(String label) {
        // Each label decides anew whether the position is reported (the "#" below).
        indexValues = false;
        if (label == null || label.length() < 1) {
            labelView.setVisibility(GONE);
        } else {
            if (label.startsWith("#")) {
                indexValues = true;
                label = label.substring(1);
            }
            labelView.setVisibility(VISIBLE);
            try {
                // Decoding also turns "+" into a space; if it fails, the undecoded text is shown
                // and the error is logged.
                label = URLDecoder.decode(label, "ISO-8859-1");
            } catch (Exception ignored) {
                Log.d("PICspinner", ignored.getMessage());
            }
            labelView.setText(label);
            spinner.setPrompt(label);
        }
    }

    // values
    public void setItems(String value) {
        adapter.clear();
        values.clear();
        // StringTokenizer skips empty tokens, so "a##b" yields two entries, not three.
        StringTokenizer tok = new StringTokenizer(value, "#");
        String temp;
        while (tok.hasMoreTokens()) {
            temp = tok.nextToken();
            // Each token is "code;text": "1;Red" stores 1 and shows Red, "Red" alone stores and
            // shows Red, and "a;b;c" keeps only a and b.
            String[] parts = temp.split(";");
            if (parts.length > 1) {
                values.add(parts[0]);
                temp = parts[1];
            } else if (temp.contains(";")) {
                temp = temp.replace(";", "");
                values.add(temp);
                temp = "";
            } else {
                values.add(temp);
            }

            try {
                // Only the shown text is decoded; the stored code stays as received.
                temp = URLDecoder.decode(temp, "ISO-8859-1");
            } catch (Exception ignored) {
                Log.d("PICspinner", ignored.getMessage());
            }
            adapter.add(temp);
        }
    }

    private String getfieldValueHelper() {
        String ret = "";
        if (spinner != null && spinner.getSelectedItem() != null) {
            // For items "1;Red#2;Blue" with Blue selected, this reports "1" when indexValues is
            // set and "2" otherwise.
            if (indexValues)
                ret = "" + spinner.getSelectedItemPosition();
            else if (values.size() > 0)
                ret = values.get(spinner.getSelectedItemPosition());
            else
                ret = spinner.getSelectedItem().toString();
        }
        return ret;
    }


    @Override
    public void setPICfieldValue(String value) {
        int index = 0;
        // Matching ignores case and is done against the stored codes, falling back to the shown
        // texts only when there are no codes; no match selects position 0.
        if (values.size() > 0) {
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i).equalsIgnoreCase(value)) {
                    index = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (value.equalsIgnoreCase(adapter.getItem(i))) {
                    index = i;
                    break;
                }
            }
        }
        // Recorded before setSelection so the listener sees the resulting callback as no change
        // and neither writes the field nor sends an event.
        selectedIndex = index;
        spinner.setSelection(index, true);
    }

    @Override
    public void clearContent() {
    }

    public String getfieldValue() {
        return getfieldValueHelper();
    }
}
