/*
 * Connects one field view's input widget to the PicField it shows. attachListeners picks the
 * widget by the view's concrete type and installs a text watcher, or a checked listener for
 * switches; either one copies each new value into the field with setValue. The created listener is
 * kept in a field so detachListeners can remove that same instance, while switch listeners are
 * simply cleared with null. bind either refreshes a PicFieldView with the screen item's field or
 * writes a placeholder into a plain TextView.
 */
package app.dal;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.editor.PicEditorView;
import app.editor.FloatWheel;
import app.editor.PicSpinnerView;
import app.editor.PicSwitchView;
import app.editor.SplitEditorView;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

/**
 * Forwards user edits from a field view into its PicField. attach and detach must be called in
 * pairs so a recycled view never writes to the previous item.
 */
public class FieldViewHolder extends RecyclerView.ViewHolder {

    /**
     * Starts as the item view given to the constructor. bind replaces it with the screen item's
     * view when it is neither a PicFieldView nor a TextView, or when it is a PicFieldView but the
     * new view is not.
     */
    private View view;
    /**
     * Only the newest watcher is held, so calling attachListeners twice before detachListeners
     * leaves the earlier watcher with no reference through which it could be removed.
     */
    private TextWatcher textWatcher = null;
    private CompoundButton.OnCheckedChangeListener checkedListener = null;

    public FieldViewHolder(View itemView) {
        super(itemView);
        view = itemView;
    }

    /**
     * Each branch picks the editable TextView and its field by view type. PicSpinnerView and any
     * other view type get no listener here.
     */
    public void attachListeners() {
        TextView view;
        PicField actionItem = null;
        if (this.view instanceof PicEditorView) {
            PicEditorView editorView = (PicEditorView) this.view;
            view = editorView.editorField;
            actionItem = editorView.getPICfield();
        } else if (this.view instanceof PicSwitchView) {
            PicSwitchView switchView = (PicSwitchView) this.view;
            switchView.switchView.setOnCheckedChangeListener(createCheckedListener(switchView.getPICfield()));
            return;
        } else if (this.view instanceof SplitEditorView) {
            SplitEditorView splitView = (SplitEditorView) this.view;
            view = splitView.editorField;
            actionItem = splitView.getPICfield();
        } else if (this.view instanceof FloatWheel) {
            FloatWheel floatWheel = (FloatWheel) this.view;
            view = floatWheel.valueField;
            actionItem = floatWheel.getPICfield();
        } else if (this.view instanceof PicSpinnerView) {
            return;
        } else {
            return;
        }
        // Adds rather than replaces, because a TextView keeps a list of watchers; without the
        // matching detach, a recycled widget would keep writing to the previous field as well as
        // the new one.
        view.addTextChangedListener(createTextWatcher(actionItem));
    }

    public CompoundButton.OnCheckedChangeListener createCheckedListener(final PicField actionItem) {
        checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field stores the switch state as the text "y" or "n".
                actionItem.setValue((isChecked) ? "y" : "n");
            }
        };
        return checkedListener;
    }

    public TextWatcher createTextWatcher(final PicField actionItem) {
        textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This also fires for text set by code, such as setText during binding, so detach
                // before rebinding or the old field receives the new item's text.
                actionItem.setValue("" + s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        };
        return textWatcher;
    }

    /**
     * Mirrors attachListeners branch for branch so that the watcher is removed from the same
     * widget it was added to.
     */
    public void detachListeners() {
        TextView view;
        if (this.view instanceof PicEditorView) {
            view = ((PicEditorView) this.view).editorField;
        } else if (this.view instanceof PicSwitchView) {
            ((PicSwitchView) this.view).switchView.setOnCheckedChangeListener(null);
            return;
        } else if (this.view instanceof SplitEditorView) {
            view = ((SplitEditorView) this.view).editorField;
        } else if (this.view instanceof FloatWheel) {
            view = ((FloatWheel) this.view).valueField;
        } else if (this.view instanceof PicSpinnerView) {
            return;
        } else {
            return;
        }
        view.removeTextChangedListener(textWatcher);
    }

    /**
     * If the held view and the new item's view are both PicFieldViews, the held view is reused:
     * reset clears it and then it takes the new item's field.
     */
    public void bind(PicScreens.ScreenItem field) {
        if (view == null) view = field.getView();
        View viewToBind = field.getView();
        if (view instanceof PicFieldView) {
            if (viewToBind instanceof PicFieldView) {
                ((PicFieldView) view).reset();
                ((PicFieldView) view).setPICfield(field.getField());
                return;
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setText("Uninitialized");
            return;
        }
        view = viewToBind;
    }
}
