/*
 * Opens the form screen after logon and checks each field type both ways: the value shown from the
 * reply, and the value sent after the user changes it, read back from the "id = value" texts of
 * the Save reply. Fields are found by their PicField id through the activity's viewCache map or,
 * on list screens, by walking the view tree for a PicFieldView bound to that id. Taps go to
 * visible, clickable TextViews with an exact text, after waiting for one to appear, and list
 * dialogs are answered by row position. Several tests drive pickers, dialogs, looper time and
 * Robolectric shadows directly to act as the user would.
 */
package dk.belnolor.PICmobile.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import app.dal.AppUtils;
import app.dal.PicField;
import app.editor.DividerField;
import app.editor.FloatWheel;
import app.editor.PicEditorView;
import app.editor.PicSwitchView;
import app.editor.SplitEditorView;
import dk.belnolor.PICmobile.PICmobileActivity;
import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PICDateTimePicker;
import dk.belnolor.PICmobile.fields.common.PicFieldView;
import dk.belnolor.PICmobile.fields.common.PicWheel;
import dk.belnolor.PICmobile.host.AppHost;
import dk.belnolor.PICmobile.host.StandInServer;
import server.AppServer;

/**
 * The stand-in's form with every field type: each field shows the reply's value, and after the
 * user changes it, Save sends the new value (the stand-in's reply lists "id = value" per field).
 */
@RunWith(RobolectricTestRunner.class)
public class FormFieldsTest {
    @Rule public StandInServer server = new StandInServer();
    /**
     * Set by logOn, and replaced when a test recreates the activity.
     */
    private PICmobileActivity app;

    /** Logs on through the logon screen and opens the form from the menu. */
    private void openForm() throws Exception {
        logOn();
        tap("Form (every field type)");
        // The form counts as ready once e_text has a view in viewCache.
        assertTrue(AppHost.waitFor(() -> field("e_text") != null));
    }

    private void logOn() throws Exception {
        app = (PICmobileActivity) AppHost.launch();
        AppHost.logOn(app, "tester");
    }

    /** Taps Save and checks the stand-in received each "id = value". */
    private void saveAndExpect(String... received) {
        tap("Save");
        // "Event: save" in the reply shows the server handled the Save; each expected line must
        // then be shown exactly.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(app).contains("Event: save")));
        // With no arguments only the save event is checked, which tests use before reading a value
        // with received().
        for (String r : received) {
            assertTrue(r + " in " + AppHost.texts(app), AppHost.texts(app).contains(r));
        }
    }

    private View field(String id) {
        // Linear search by field id that returns null when no view has the id.
        for (Map.Entry<PicField, View> e : app.viewCache.entrySet()) {
            if (e.getKey().getId().equals(id)) {
                return e.getValue();
            }
        }
        return null;
    }

    private EditText editor(String id) {
        View v = field(id);
        // Split editors keep their editor in their own editorField; any other view is cast to
        // PicEditorView, so an id of a non-editor field throws ClassCastException.
        return v instanceof SplitEditorView ? ((SplitEditorView) v).editorField : ((PicEditorView) v).editorField;
    }

    private String text(String id) {
        return editor(id).getText().toString();
    }

    /** Waits for a clickable view showing the text and taps it. */
    private void tap(String text) {
        // The exact, case-sensitive text together with isClickable() keeps labels with the same
        // text from being tapped.
        Predicate<View> button = v -> v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().equals(text);
        assertTrue(text + " in " + AppHost.texts(app), AppHost.waitFor(() -> find(app.getWindow().getDecorView(), button) != null));
        // Searched again rather than reused from the wait, because the lambda keeps no result.
        find(app.getWindow().getDecorView(), button).performClick();
    }

    /** The first shown view in the tree that meets the test. */
    private static View find(View v, Predicate<View> test) {
        // An invisible or gone view hides its whole subtree, so hidden buttons are never returned.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (test.test(v)) {
            return v;
        }
        // Depth-first in child order; the loop condition stops at once for views that are not
        // groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String utc(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Formatting in UTC makes the result independent of the machine's default time zone; the
        // tests compare against UTC clock times.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** The value the stand-in received for the field, from its "id = value" line. */
    private String received(String id) {
        for (String t : AppHost.texts(app)) {
            if (t.startsWith(id + " = ")) {
                // Cuts off the id and the three characters of " = ", so "dt_time = 1234" gives
                // "1234".
                return t.substring(id.length() + 3);
            }
        }
        // null when the reply lists no such field, as for the spacer.
        return null;
    }

    /** Picks the row at the position in the list of the dialog shown last; returns its text. */
    private String choose(int position) {
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog d = ShadowDialog.getLatestDialog();
        // Idling lets the dialog's list lay out its rows before they are read.
        AppHost.idle();
        ListView list = (ListView) find(d.getWindow().getDecorView(), v -> v instanceof ListView);
        // position is a child index, so it must be one of the rows already laid out.
        TextView row = (TextView) list.getChildAt(position);
        list.performItemClick(row, position, position);
        return row.getText().toString();
    }

    private void tapEndIcon(EditText e) {
        long t = SystemClock.uptimeMillis();
        // Two pixels in from the right edge hits the editor's end icon; y 5 is near its top.
        float x = e.getWidth() - 2;
        e.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // DOWN and then UP 50 ms later at the same point make a tap.
        e.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void editorInputModes() throws Exception {
        openForm();
        String[] ids = {"e_text", "e_multi", "e_pass", "e_num", "e_int", "e_isig", "e_dec", "e_dsig", "e_nosug"};
        String[] shown = {"Hello", "Line one", "", "42", "7", "-7", "3.14", "-2.5", ""};
        int number = InputType.TYPE_CLASS_NUMBER;
        // -1 marks fields whose input type is not checked. For the rest, the input type masked by
        // the expected bits must equal those bits; e_isig, for example, needs both CLASS_NUMBER
        // and FLAG_SIGNED.
        int[] types = {-1, -1, InputType.TYPE_TEXT_VARIATION_PASSWORD, number, number, number | InputType.TYPE_NUMBER_FLAG_SIGNED,
                number | InputType.TYPE_NUMBER_FLAG_DECIMAL, number | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS};
        String[] typed = {"World", "Line two", "s3cret", "43", "8", "-8", "2.71", "-0.5", "plain"};
        String[] expected = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], shown[i], text(ids[i]));
            if (types[i] != -1) {
                assertEquals(ids[i], types[i], editor(ids[i]).getInputType() & types[i]);
            }
            editor(ids[i]).setText(typed[i]);
            // The password may go encoded (PicScreenDef.tabElementXml), so only its arrival is checked.
            expected[i] = ids[i] + (ids[i].equals("e_pass") ? " = " : " = " + typed[i]);
        }
        assertTrue((editor("e_multi").getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        assertTrue(editor("e_pass").getTransformationMethod() instanceof PasswordTransformationMethod);
        // The locked field is disabled and keeps its reply value.
        assertFalse(editor("e_locked").isEnabled());
        assertEquals("Read only", text("e_locked"));
        saveAndExpect();
        for (String r : expected) {
            // Expected lines ending in " = " (the password) only need a prefix match; every other
            // line must match exactly.
            assertTrue(r, AppHost.texts(app).stream().anyMatch(t -> t.startsWith(r) && (r.endsWith(" = ") || t.equals(r))));
        }
    }

    @Test
    public void micIconStartsVoiceInputIntoEditor() throws Exception {
        openForm();
        tapEndIcon(editor("e_voice"));
        // Tapping the icon starts speech recognition for a result.
        Intent voice = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        ArrayList<String> said = new ArrayList<>();
        said.add("two pallets");
        // The recognised phrase is fed back as the activity result, and the field takes it as its
        // value for Save.
        shadowOf(app).receiveResult(voice, PICmobileActivity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
        saveAndExpect("e_voice = two pallets");
    }

    @Test
    public void externalScannerSendsOnceLongEnough() throws Exception {
        openForm();
        editor("e_scan").setText("PIC-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Five characters stay unsent even after 10 ms of looper time.
        assertTrue(server.requests("/html/GetPost").stream().noneMatch(r -> r.text().contains("<EventId>scan<")));
        editor("e_scan").setText("PIC-10");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Six characters are enough to send the scan event, with the field id and value.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(app).contains("Event: scan")));
        assertTrue(AppHost.texts(app).contains("Field: e_scan"));
        assertTrue(AppHost.texts(app).contains("e_scan = PIC-10"));
    }

    @Test
    public void datalistSuggestsMatchingColours() throws Exception {
        openForm();
        AutoCompleteTextView e = (AutoCompleteTextView) editor("e_list");
        e.requestFocus();
        e.setText("blu");
        AppHost.idle();
        // "blu" matches two colours, the second being Light blue.
        assertEquals(2, e.getAdapter().getCount());
        assertEquals("Light blue", e.getAdapter().getItem(1));
        // Robolectric reports the window hidden, so the list is opened here as the view would.
        e.showDropDown();
        // Committing completion 1 puts its text into the editor, as picking from the drop-down
        // would.
        e.onCommitCompletion(new CompletionInfo(1, 1, "Light blue"));
        assertEquals("Light blue", e.getText().toString());
        saveAndExpect("e_list = Light blue");
    }

    @Test
    public void longPressListsLookupChoices() throws Exception {
        openForm();
        // a recreated screen, which has sent no request of its own yet, gets its lookup too
        app = (PICmobileActivity) AppHost.controller.recreate().get();
        AppHost.idle();
        // A long press asks for the field's lookup list.
        editor("e_f7").performLongClick();
        // The list waits for the lookup's reply off the main thread.
        assertEquals(null, ShadowDialog.getLatestDialog());
        // choose waits for the dialog to appear; row 2 is Blue.
        assertEquals("Blue", choose(2));
        assertEquals("Blue", text("e_f7"));
        saveAndExpect("e_f7 = Blue");
    }

    @Test
    public void splitEditorLooksUpDescriptions() throws Exception {
        openForm();
        assertEquals("DK", text("s_country"));
        // Typing a code starts a lookup for its description.
        editor("s_country").setText("SE");
        // The description waits for the lookup's reply off the main thread.
        assertFalse(AppHost.texts(app).contains("Sweden"));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(app).contains("Sweden")));
        editor("s_country").setText("EU"); // a code with an empty description
        editor("s_country").setText("SE");
        // Back to SE, the description is shown with no wait.
        assertTrue(AppHost.texts(app).contains("Sweden"));
        editor("s_city").performLongClick();
        // City rows show code and name on two lines; choosing one puts the code in the field and
        // its name beside it.
        assertEquals("GOT\nGothenburg", choose(1));
        assertTrue(AppHost.texts(app).contains("Gothenburg"));
        // The street's lookup gets the country and then the city, as f7fields names them.
        editor("s_street").setText("AVE");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(app).contains("Avenyn")));
        // Save while offline sends nothing; the read-only field keeps its code for the next Save
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network this Save sends nothing; the later Save must still carry all
        // three codes, s_port's included.
        shadowOf(network).setActiveNetworkInfo(null);
        tap("Save");
        shadowOf(network).setActiveNetworkInfo(online);
        saveAndExpect("s_country = SE", "s_city = GOT", "s_port = CPH");
    }

    @Test
    public void hashButtonSendsItsBlock() throws Exception {
        openForm();
        // The button sends only its block's fields: quantity and weight, without e_text.
        tap("Send quantity and weight");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(app).contains("Event: check")));
        assertTrue(AppHost.texts(app).contains("wh_qty = 5"));
        assertTrue(AppHost.texts(app).contains("fw_weight = 2.50"));
        assertFalse(AppHost.texts(app).contains("e_text = Hello"));
    }

    @Test
    public void spinnerSendsChosenKey() throws Exception {
        openForm();
        // The Spinner is the field view's second child.
        Spinner spinner = (Spinner) ((ViewGroup) field("sp_size")).getChildAt(1);
        assertEquals("Medium", spinner.getSelectedItem());
        // Position 2 sends its key, L, not its shown label.
        spinner.setSelection(2);
        saveAndExpect("sp_size = L");
    }

    @Test
    public void logonSpinnerPicksSystemAndHost() throws Exception {
        logOn();
        tap("Choose system");
        assertTrue(AppHost.waitFor(() -> field("system") != null));
        Spinner spinner = (Spinner) ((ViewGroup) field("system")).getChildAt(1);
        // The first system is shown with its host in parentheses.
        assertEquals("Demo (127.0.0.1)", spinner.getSelectedItem());
        spinner.setSelection(1);
        // A second server on port 443 must receive the logon carrying the TEST system id, so the
        // chosen entry switched both system and host.
        AppServer chosen = AppServer.start(443);
        try {
            tap("Log on");
            assertTrue(AppHost.waitFor(() -> field("b_form") != null));
            assertTrue(chosen.requests("/html/GetPost").get(0).text().contains("<SystemId>TEST</SystemId>"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port in use.
            chosen.stop();
        }
    }

    @Test
    public void switchSendsYesOrNo() throws Exception {
        openForm();
        PicSwitchView sw = (PicSwitchView) field("sw_urgent");
        assertTrue(sw.switchView.isChecked());
        sw.switchView.performClick();
        // Switching from on to off sends n.
        saveAndExpect("sw_urgent = n");
    }

    @Test
    public void radioboxSendsCheckedValue() throws Exception {
        openForm();
        // The radio group is the field's second child; at start its child 1 is checked.
        ViewGroup group = (ViewGroup) ((ViewGroup) field("rb_ship")).getChildAt(1);
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
        assertEquals("Rail", ((RadioButton) group.getChildAt(3)).getText().toString());
        // Clicking child 2 sends that button's value, air.
        group.getChildAt(2).performClick();
        saveAndExpect("rb_ship = air");
    }

    @Test
    public void wheelSendsTurnedNumber() throws Exception {
        openForm();
        PicWheel wheel = (PicWheel) ((ViewGroup) field("wh_qty")).getChildAt(1);
        assertEquals(5, wheel.getCurrent());
        // A turn by one step, as NumberPicker reports it (Robolectric's shadow holds the listener).
        wheel.setValue(wheel.getValue() + 1);
        // NumberPicker.setValue does not call the change listener, so the turn from 5 to 6 is
        // reported by hand; the field's value then becomes 6.
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, 5, 6);
        assertEquals("6", wheel.owner.getPICfield().getValue());
        saveAndExpect("wh_qty = 6");
    }

    @Test
    public void floatWheelStepsByIncrement() throws Exception {
        openForm();
        FloatWheel wheel = (FloatWheel) field("fw_weight");
        assertEquals("2.50", wheel.valueField.getText().toString());
        // + steps by the increment: 2.50 becomes 3.00, so one step is 0.50.
        tap("+");
        assertEquals("3.00", wheel.valueField.getText().toString());
        // A lone minus sign holds no number yet: the step starts from the minimum.
        wheel.valueField.setText("-");
        tap("+");
        assertEquals("0.50", wheel.valueField.getText().toString());
        // The weight is sent with the two decimals it is shown with.
        saveAndExpect("fw_weight = 0.50");
    }

    @Test
    public void dateFieldPicksDay() throws Exception {
        openForm();
        View date = field("dt_date");
        assertTrue(AppHost.texts(app).contains("15/06/2024"));
        ((ViewGroup) date).getChildAt(1).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 0 is January.
        d.updateDate(2025, 0, 31);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(app).contains("31/01/2025")));
        // The day is sent as epoch milliseconds; 1738281600000 is a whole multiple of 86,400,000,
        // so it is a midnight in UTC.
        saveAndExpect("dt_date = 1738281600000");
    }

    @Test
    public void timeFieldPicksClockTime() throws Exception {
        openForm();
        assertTrue(AppHost.texts(app).contains("08:00"));
        ((ViewGroup) field("dt_time")).getChildAt(1).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(17, 45);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(app).contains("17:45")));
        saveAndExpect();
        // Only the clock part of the received milliseconds is compared, read in UTC.
        assertEquals("17:45:00.000", utc("HH:mm:ss.SSS", Long.parseLong(received("dt_time"))));
    }

    @Test
    public void dateTimeFieldPicksDayAndTime() throws Exception {
        openForm();
        assertTrue(AppHost.texts(app).contains("15/06/2024 08:00"));
        assertTrue(AppHost.texts(app).contains("Date and time"));
        ((ViewGroup) field("dt_at")).getChildAt(1).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((PICDateTimePicker) d.findViewById(R.id.datetime_picker_activity_datetime_picker)).updateDateTime(2025, 0, 31, 17, 45);
        // The set button writes the picked day and time into the field.
        d.findViewById(R.id.datetimepickersetbutton).performClick();
        assertTrue(AppHost.texts(app).contains("31/01/2025 17:45"));
        saveAndExpect();
        assertEquals("2025-01-31 17:45:00.000", utc("yyyy-MM-dd HH:mm:ss.SSS", Long.parseLong(received("dt_at"))));
    }

    @Test
    public void labelShowsStyledText() throws Exception {
        openForm();
        TextView label = (TextView) field("l_note");
        assertEquals("Labels are read only", label.getText().toString());
        // One StyleSpan means part of the label's text is styled from the reply.
        assertEquals(1, ((Spanned) label.getText()).getSpans(0, label.length(), StyleSpan.class).length);
        assertEquals(0xFF1565C0, label.getCurrentTextColor());
    }

    @Test
    public void imageShowsIconAndSendsTap() throws Exception {
        openForm();
        ImageView image = (ImageView) ((ViewGroup) field("i_logo")).getChildAt(0);
        // The drawable is polled for rather than read at once.
        assertTrue(AppHost.waitFor(() -> image.getDrawable() != null));
        tap("Tap the image");
        assertTrue(AppHost.waitFor(() -> AppHost.texts(app).contains("Event: image")));
        assertTrue(AppHost.texts(app).contains("Field: i_logo"));
    }

    @Test
    public void dividersShowTextAndPulse() throws Exception {
        openForm();
        assertTrue(AppHost.texts(app).containsAll(Arrays.asList("Editors", "Choices", "Dates", "Shown only")));
        assertEquals(null, field("d_editors").getBackground());
        // Robolectric plays the pulse (capped at one repeat) while the screen is drawn: it has
        // coloured the bands without a colour of their own and come back to where it started.
        assertEquals(0xFFFFFFE7, background("d_show"));
        assertEquals(0xFFFFFFE7, background("d_dates"));
        assertEquals(0xFFFFE0B2, background("d_choices"));
        // Bound again, a band pulses once; off the screen it pulses no more, back on it pulses again.
        DividerField show = (DividerField) field("d_show");
        ViewGroup screen = (ViewGroup) show.getParent();
        // AnimationHandler counts running animations across the whole app, so the checks compare
        // against this starting count.
        int running = AnimationHandler.getAnimationCount();
        show.setPICfield(show.getPICfield());
        // Two binds in a row start one pulse, not two.
        show.setPICfield(show.getPICfield());
        assertEquals(running + 1, AnimationHandler.getAnimationCount());
        screen.removeView(show);
        // Taking the band off the screen stops its pulse.
        assertEquals(running, AnimationHandler.getAnimationCount());
        screen.addView(show);
        // Putting it back starts the pulse again.
        assertEquals(running + 1, AnimationHandler.getAnimationCount());
    }

    private int background(String id) {
        android.graphics.drawable.Drawable d = field(id).getBackground();
        // No background counts as 0, so a band without a colour fails the colour check instead of
        // throwing.
        return d == null ? 0 : ((ColorDrawable) d).getColor();
    }

    @Test
    public void spaceIsPaddingAndNotSent() throws Exception {
        openForm();
        View space = field("sp_1");
        // A spacer is shown as dipToScaledPx(12) of top padding.
        assertEquals(AppUtils.dipToScaledPx(12), space.getPaddingTop());
        saveAndExpect();
        // The spacer has no line in the reply, so it was not sent.
        assertEquals(null, received("sp_1"));
    }

    @Test
    public void unknownTypeShowsItsId() throws Exception {
        openForm();
        // An unknown type shows its id as text but still sends its value, 77.
        assertEquals("u_gauge", ((TextView) field("u_gauge")).getText().toString());
        saveAndExpect("u_gauge = 77");
    }

    @Test
    public void listScreenFieldsSendUserValues() throws Exception {
        openForm();
        // This list screen's fields are not in viewCache, so listField searches the view tree for
        // them.
        tap("Fields in a list");
        assertTrue(AppHost.waitFor(() -> listField("le_note") != null));
        PicEditorView note = (PicEditorView) listField("le_note");
        assertEquals("Hello", note.editorField.getText().toString());
        note.editorField.setText("Bye");
        ((PicSwitchView) listField("lsw_done")).switchView.performClick();
        saveAndExpect("le_note = Bye", "lsw_done = y");
    }

    /** The field view of a list screen (not in viewCache) bound to the field. */
    private View listField(String id) {
        // Only visible views already bound to a field can match, so rows not yet bound are
        // skipped.
        return find(app.getWindow().getDecorView(), v -> v instanceof PicFieldView
                && ((PicFieldView) v).getPICfield() != null && ((PicFieldView) v).getPICfield().getId().equals(id));
    }
}
