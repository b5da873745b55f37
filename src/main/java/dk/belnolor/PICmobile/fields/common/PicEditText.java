package dk.belnolor.PICmobile.fields.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import dk.belnolor.PICmobile.PICmobileApp;

import app.editor.PicEditorView;

/**
 * Text input of an editor field, with suggestions. A tap on the end icon that the owner shows
 * (camera or microphone) starts the barcode scan or the voice input for the owner. The owner may
 * be null (split editors), and then the text input behaves as usual.
 */
public class PicEditText extends AppCompatAutoCompleteTextView {
    public PicEditorView owner;

    public PicEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The end icon lies between the compound padding and the view's right edge.
        if (owner != null && (owner.hasCamera || owner.hasVoice) && isEnabled() && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getCompoundPaddingRight()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (owner.hasCamera) {
                    // The scan result goes to the activity's current field, so this field becomes it.
                    PICmobileApp.getMainActivity().setCurrentField(owner);
                    PICmobileApp.getMainActivity().startBarcodeForField(owner);
                } else {
                    PICmobileApp.getMainActivity().startVoiceInputFor(owner);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
