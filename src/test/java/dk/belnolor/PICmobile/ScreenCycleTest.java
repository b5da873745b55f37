/*
 * Checks the round trip between the server and the main activity. Each reply becomes a screen
 * (form, columns, list), and taps, long presses, swipes, dialog buttons, bottom-bar items and Back
 * send events that the tests read back from the server's last request and from the next screen.
 * reply() ties an action to its answer: it records the request count, runs the action, then waits
 * until the count has grown and ResponseTask.idle is true, so assertions run only after the reply
 * is shown. Further tests cover commands that start other activities or use system services,
 * messages, dialogs, sound, timers, PDF download, error replies, and state kept through rotation
 * and recreation.
 */
package dk.belnolor.PICmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import app.dal.AppUtils;
import app.dal.FileCache;
import app.dal.ResponseTask;
import app.dal.ServerClient;
import app.dal.StickyHeaderDecoration;
import app.editor.PicTableRowView;
import dk.belnolor.PICmobile.host.AppHost;
import dk.belnolor.PICmobile.host.StandInServer;

/** Issue 4: server replies become screens and lists, user events go back to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCycleTest {
    /**
     * Its requests("/html/GetPost") list is what reply() counts.
     */
    @Rule public StandInServer server = new StandInServer();

    /**
     * Set by logOnToMenu and reassigned after each recreate, so the helpers always read the
     * current activity.
     */
    private PICmobileActivity app;

    /** Logs on and waits for the stand-in's main menu. */
    private void logOnToMenu() throws Exception {
        app = (PICmobileActivity) AppHost.launch();
        AppHost.logOn(app, "anna");
        // The main menu is the first screen after logon, and every test starts from it.
        assertTrue(AppHost.waitFor(() -> shows("Main menu")));
    }

    private boolean shows(String text) {
        return AppHost.texts(app).contains(text);
    }

    /** Taps the shown view with this text (or the table row around it) and waits for the reply. */
    private void tap(String text) {
        View view = AppHost.find(app, text);
        // A text that is not shown fails with the list of all shown texts.
        assertNotNull(text + " in " + AppHost.texts(app), view);
        // The click goes to the enclosing PicTableRowView when there is one, and to the found view
        // otherwise, and then waits for the reply.
        reply(() -> row(view).performClick());
    }

    /** Does what the user does and waits until the app has sent a request and handled its reply. */
    private void reply(Runnable action) {
        // Counting before the action lets the wait tell this request from earlier ones; an action
        // that sends nothing makes the wait return false and the assertion fail.
        int before = server.requests("/html/GetPost").size();
        action.run();
        // Both conditions are needed, since a request having arrived does not mean its reply has
        // been handled, which ResponseTask.idle reports.
        assertTrue(AppHost.waitFor(() -> server.requests("/html/GetPost").size() > before && ResponseTask.idle));
        AppHost.idle();
    }

    private static View row(View view) {
        View row = view;
        // Climbs parents until it reaches a PicTableRowView or the top of the tree, where
        // getParent() returns something that is not a View and the loop ends.
        while (row.getParent() instanceof View && !(row instanceof PicTableRowView)) {
            row = (View) row.getParent();
        }
        // If the climb reached the top without finding a row, the original view is returned, not
        // the topmost one.
        return row instanceof PicTableRowView ? row : view;
    }

    private Toolbar bottomBar() {
        return app.findViewById(R.id.toolbar_bottom);
    }

    /** Taps the bottom bar's item (button or Default menu entry) with this title. */
    private void tapBottom(String title) {
        for (int i = 0; i < bottomBar().getMenu().size(); i++) {
            // contentEquals compares against the title as a CharSequence, so titles that are not
            // String instances still match.
            if (title.contentEquals(bottomBar().getMenu().getItem(i).getTitle())) {
                int id = bottomBar().getMenu().getItem(i).getItemId();
                // performIdentifierAction runs the item's action by its id, and reply() waits for
                // the request it causes.
                reply(() -> bottomBar().getMenu().performIdentifierAction(id, 0));
                return;
            }
        }
        // When no item has this title, the title is the failure message.
        throw new AssertionError(title);
    }

    private String titles(Toolbar bar) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bar.getMenu().size(); i++) {
            // Each title is followed by a semicolon, so the last one ends with one too, for
            // example "Back;Log out;".
            b.append(bar.getMenu().getItem(i).getTitle()).append(';');
        }
        return b.toString();
    }

    /** The text of the app's in-layout toast. */
    private String toast() {
        return ((TextView) app.findViewById(R.id.custom_toast_textview)).getText().toString();
    }

    private String sent() {
        return server.lastAppRequest();
    }

    @Test
    public void replyIsShownAsScreen() throws Exception {
        // The landscape qualifier is set before launch, so the activity starts in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        logOnToMenu();
        tap("Form (every field type)");
        // The first shown text is the screen title.
        assertEquals("Form", AppHost.texts(app).get(0));
        assertTrue(shows("Every field type"));
        // The reply's background colour, compared as an opaque ARGB int.
        assertEquals(0xFFFAFAFA, ((ColorDrawable) app.rootLayout.getBackground()).getColor());
        assertEquals("Order 1001\nFill in and save", app.topText.getText().toString());
        // A one-column screen hides the second pane and puts all its fields in split1; more than
        // 20 children covers every field type of the form.
        assertEquals(View.GONE, app.split2.getVisibility());
        assertTrue(app.split1.getChildCount() > 20);
        // Bottom-bar titles in menu order for this screen.
        assertEquals("Back;Log out;", titles(bottomBar()));
        tapBottom("Back");
        assertTrue(shows("Main menu"));

        tap("Two columns");
        assertTrue(shows("Columns") && shows("Week") && shows("51"));
        // The columns screen brings its own divider colour.
        assertEquals(0xFFC62828, app.dividerColor);
        assertEquals(2, app.split1.getChildCount());
        assertEquals(2, app.split2.getChildCount());
        assertEquals(View.VISIBLE, app.split2.getVisibility());
        assertEquals("Back;Previous;Next;refresh;Help;", titles(bottomBar()));
        // Help, at index 4, must go to the overflow, while Next, at index 2, stays on the bar.
        assertTrue(((MenuItemImpl) bottomBar().getMenu().getItem(4)).requiresOverflow());
        assertFalse(((MenuItemImpl) bottomBar().getMenu().getItem(2)).requiresOverflow());
        SearchView search = app.findViewById(R.id.searchView);
        assertEquals(View.VISIBLE, search.getVisibility());
        tapBottom("Next");
        // Next sends the #next event, and its reply is the second page.
        assertTrue(sent().contains("<EventId>#next</EventId>"));
        assertTrue(shows("Page 2"));
    }

    @Test
    public void listRowsSendTheirEvents() throws Exception {
        logOnToMenu();
        tap("List (rows, menus, filter)");
        assertTrue(shows("Open orders") && shows("Customer") && shows("Acme") && shows("Truckers"));
        // The sticky-header decoration must sit at index 1, so one other decoration comes before
        // it.
        assertTrue(app.recyclerView.getItemDecorationAt(1) instanceof StickyHeaderDecoration);

        SearchView search = app.findViewById(R.id.searchView);
        // Only idled, not waited on as a reply. The lowercase query matches a capitalised row name
        // and hides the others, while "Drafts" stays shown.
        search.setQuery("glob", false);
        AppHost.idle();
        assertTrue(shows("Globex") && !shows("Acme") && shows("Drafts"));
        // Clearing the query brings every row back before rows are looked up by text.
        search.setQuery("", false);
        AppHost.idle();

        View tabln = row(AppHost.find(app, "Globex"));
        // A short tap on this row only marks it: its field value becomes y and no reply is waited
        // for. The long press then sends the mark event.
        tabln.performClick();
        assertEquals("y", ((PicTableRowView) tabln).getPICfield().getValue());
        reply(tabln::performLongClick);
        assertTrue(sent().contains("<EventId>mark</EventId>"));
        assertTrue(shows("Event: mark"));

        tap("Main menu");
        tap("List (rows, menus, filter)");
        // A plain tap on a different row sends open with that row's field id R1.
        tap("Acme");
        assertTrue(shows("Event: open") && shows("Field: R1"));

        tap("Main menu");
        tap("List (rows, menus, filter)");
        // This row opens a menu dialog on tap instead of sending at once, so only idle is needed
        // before reading the dialog.
        row(AppHost.find(app, "Initech")).performClick();
        AppHost.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        View delete = AppHost.find(menu.getWindow().getDecorView(), "Delete");
        ListView items = (ListView) delete.getParent();
        // Clicking Delete through its ListView sends that item's event, 11, together with row R3.
        reply(() -> items.performItemClick(delete, items.getPositionForView(delete), 0));
        assertTrue(shows("Event: 11") && shows("Field: R3"));

        tap("Main menu");
        tap("List (rows, menus, filter)");
        View swiped = row(AppHost.find(app, "Umbrella"));
        // A swipe across 90% of the row's width sends swipedone for row R4.
        reply(() -> swipe(swiped, swiped.getWidth() * 0.9f));
        assertTrue(shows("Event: swipedone") && shows("Field: R4"));
    }

    /** Drags the row sideways by dx, as a finger does, and lets the swipe animation end. */
    private void swipe(View row, float dx) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        int[] list = new int[2];
        app.recyclerView.getLocationInWindow(list);
        // The events go to the RecyclerView, so coordinates are relative to it: the row's window
        // position minus the list's, 10 px in from the row's left edge and at half its height.
        float x = at[0] - list[0] + 10, y = at[1] - list[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        app.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dx/10 each, 10 ms apart, so the drag is a gradual finger movement; for
        // example, a dx of 900 moves 90 px per event.
        for (int i = 1; i <= 10; i++) {
            app.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        // UP at 110 ms ends the gesture at x + dx, one step after the last move.
        app.recyclerView.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        // One second of main-looper time lets the swipe's settle animation finish and its callback
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void enteredValuesGoBackAndTheReplyReplacesTheScreen() throws Exception {
        logOnToMenu();
        tap("Form (every field type)");
        // The typed text goes out with Save, and the reply lists the field values received.
        editor("Text").setText("Bonjour");
        tap("Save");
        assertTrue(sent().contains("<EventId>save</EventId>") && sent().contains("Bonjour"));
        assertTrue(shows("Received") && shows("e_text = Bonjour"));

        // The system Back is sent as the back event, and its reply returns to the main menu.
        reply(app::onBackPressed);
        assertTrue(sent().contains("<EventId>back</EventId>"));
        assertTrue(shows("Main menu"));
    }

    @Test
    public void commandsRun() throws Exception {
        logOnToMenu();
        tap("Open maps");
        // The maps command starts an activity whose data URL carries the encoded destination;
        // without an address, daddr is simply empty.
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals("https://maps.google.com/maps?daddr=Amaliegade%201%2C1256%20Copenhagen&mode=driving", maps.getDataString());
        tap("Maps without address");
        assertEquals("https://maps.google.com/maps?daddr=&mode=driving", shadowOf(app).getNextStartedActivity().getDataString());
        tap("Speak text");
        // Speaking starts with the text-to-speech engine's data check activity.
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(app).getNextStartedActivity().getAction());
        tap("Voice command");
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(app).getNextStartedActivity().getAction());
        tap("Copy to clipboard");
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The command's text becomes the primary clip.
        assertEquals("PIC-1001", clip.getPrimaryClip().getItemAt(0).getText().toString());
        tap("Change setting");
        // Change setting writes the useGPS preference.
        assertTrue(AppUtils.settingsPrefs.getBoolean("useGPS", false));
        tap("Local reload");
        tap("Load menu");
        assertTrue(sent().contains("<EventId>load</EventId>") && shows("Main menu"));
        tap("Request URL");
        // The reply to Request URL shows the fetched text after the URLAns# prefix.
        assertTrue(shows("Event: URLAns#hello from demo"));
        tap("Main menu");
        tap("Load login");
        // Load login sends a fresh Logon event and shows the logon screen again; logging on
        // returns to the menu.
        assertTrue(sent().contains("<EventId>Logon</EventId>") && shows("Password"));
        AppHost.logOn(app, "anna");
        assertTrue(AppHost.waitFor(() -> shows("Main menu")));
        tap("Quit");
        assertTrue(app.isFinishing());
    }

    @Test
    public void messagesDialogsTimerAndAlerts() throws Exception {
        logOnToMenu();
        tap("Short toast");
        // The short toast is shown in the layout's own toast view.
        assertEquals("Saved by the stand-in", toast());
        tap("Main menu");
        tap("Message dialog");
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotNull(AppHost.find(info.getWindow().getDecorView(), "A message from the stand-in"));
        info.dismiss();
        tap("Main menu");
        tap("Message with a command");
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A message with a command also runs the command, so the clipboard gets a new value.
        assertEquals("PIC-1002", clip.getPrimaryClip().getItemAt(0).getText().toString());

        tap("Main menu");
        tap("Dialog with buttons");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button's text comes from the reply, and the negative button sends dlgno.
        assertEquals("Later", dialog.getButton(Dialog.BUTTON_NEUTRAL).getText().toString());
        reply(() -> dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick());
        assertTrue(shows("Event: dlgno"));

        tap("Main menu");
        // Robolectric's MediaPlayer needs media info before a source can be prepared: a length of
        // 200 ms and no preparation delay for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        tap("Vibrate and sound");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        tap("Main menu");
        tap("Sound file");
        // The sound is fetched from the server's audio path and cached in the audio FileCache
        // directory.
        assertFalse(server.requests("/audio/beep.wav").isEmpty());
        assertTrue(new File(new FileCache("audio").getDirPath(), "beep.wav").exists());
        // a sound file the player cannot open is not played, and the screen still shows
        tap("Main menu");
        Uri beep = Uri.fromFile(new File(new FileCache("audio").getDirPath(), "beep.wav"));
        // The cached file now throws IOException when set as a data source, and every new player
        // fails on a call made in a wrong state. Playing a file that did not open would therefore
        // fail the test.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, beep), new IOException("corrupt"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
        tap("Sound file");
        assertTrue(shows("Playing beep.wav"));

        tap("Main menu");
        tap("Event timer");
        assertTrue(shows("timer number 1"));
        // Three seconds of main-looper time fire the timer, whose event is the request reply()
        // waits for.
        reply(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)));
        assertTrue(shows("tick number 1"));
    }

    @Test
    public void openPdfDownloadsAndOpensTheFile() throws Exception {
        logOnToMenu();
        tap("PDF");
        Intent[] view = new Intent[1];
        // The view intent is started only after the download, so it is polled for; the one-slot
        // array carries the intent out of the lambda.
        assertTrue(AppHost.waitFor(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(view[0].getAction())));
        assertEquals("application/pdf", view[0].getType());
        // The viewer gets a content URI, not a file URI.
        assertEquals("content", view[0].getData().getScheme());
        assertTrue(new File(new FileCache("pdf").getDirPath(), "manual.pdf").exists());
    }

    @Test
    public void errorRepliesShowAMessageAndKeepTheScreen() throws Exception {
        logOnToMenu();
        tap("Error reply");
        // An error reply shows the No_Data string and leaves the current screen in place.
        assertEquals(app.getString(R.string.No_Data), toast());
        assertTrue(shows("Main menu"));
        tap("Missing PDF");
        // The message comes after the failed download, so it is waited for; no file is left in the
        // cache.
        assertTrue(AppHost.waitFor(() -> "No file available".equals(toast())));
        assertFalse(new File(new FileCache("pdf").getDirPath(), "missing.pdf").exists());
        assertTrue(shows("Main menu"));

        // a host test against a host that does not answer leaves the next request alone
        int closed;
        // A socket bound to port 0 gets a free port, and once it is closed nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // No host answers, so none is picked.
        assertEquals("", ServerClient.pickAvailableHost(new String[]{"https://localhost:" + closed}));
        // The failed pick leaves currentHost as it was, so the echo still reaches the server.
        assertEquals("ok from nobody", ServerClient.postText(ServerClient.currentHost + "/html/echo", "ok"));

        // a request cancelled on its way leaves the screen touchable and not loading
        AppHost.find(app, "Error reply").performClick();
        app.requestTask.cancel(true);
        assertTrue(AppHost.waitFor(() -> ResponseTask.idle));
        // After the cancel, the window must no longer block touches and the progress bar must be
        // gone.
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(View.GONE, app.findViewById(R.id.myProgress).getVisibility());
    }

    @Test
    public void screenSurvivesRotationAndRecreation() throws Exception {
        logOnToMenu();
        tap("Form (every field type)");
        EditText text = editor("Text");
        text.setText("Typed");
        RuntimeEnvironment.setQualifiers("+land");
        // The same EditText instance after the change shows the views were kept, not rebuilt.
        AppHost.controller.configurationChange();
        assertEquals("Typed", ((TextView) AppHost.find(app, "Typed")).getText().toString());
        assertTrue(AppHost.find(app, "Typed") == text);

        // A full recreate builds a new activity, which restores the form with its title first and
        // the typed text kept.
        app = (PICmobileActivity) AppHost.controller.recreate().get();
        AppHost.idle();
        assertEquals("Form", AppHost.texts(app).get(0));
        assertTrue(shows("Typed"));
        // the restored screen's file is removed, so a later read finds nothing
        assertNull(new FileCache("").getObject("screenDef"));
        // the list's action header row, saved with the screen, shows once after a recreate
        tapBottom("Back");
        tap("List (rows, menus, filter)");
        app = (PICmobileActivity) AppHost.controller.recreate().get();
        AppHost.idle();
        // Counting exact matches catches the header row being added twice on restore.
        assertEquals(1, AppHost.texts(app).stream().filter("Open orders"::equals).count());
    }

    @Test
    public void savedOnPhoneFieldKeepsItsValue() throws Exception {
        logOnToMenu();
        tap("Form (every field type)");
        editor("Kept on the phone").setText("Kept");
        tapBottom("Back");
        // Back sends nothing for this field.
        assertFalse(sent().contains("Kept"));
        tap("Form (every field type)");
        // The value comes back from the phone, not from the server.
        assertEquals("Kept", editor("Kept on the phone").getText().toString());
    }

    /** The editor beside the label. */
    private EditText editor(String label) {
        // The label's parent is the field row, whose second child is the editor; a label that is
        // not shown makes find return nothing and this line throw.
        android.view.ViewGroup field = (android.view.ViewGroup) AppHost.find(app, label).getParent();
        return (EditText) field.getChildAt(1);
    }
}
