/*
 * Drives the app through a scripted session in one Robolectric test. It grants every permission
 * the app's manifest requests, launches through AppHost, then reads the action file line by line;
 * for each line it calls act, then settle, then show. The controller stack is shared by all of
 * them: settle pushes the activities the app starts and pops the ones it finishes, and top() reads
 * the head, so act and show work on the current activity. walk turns a view tree into Items, which
 * find uses to locate what an action names and show uses to print the screen; frame lays out and
 * draws windows for the screenshots.
 */
package dk.belnolor.PICmobile.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import app.dal.ResponseTask;
import dk.belnolor.PICmobile.PICmobileActivity;
import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

/**
 * The host's part: starts the stand-in server and the launcher activity with the manifest's permissions,
 * then follows the user actions in the file -Dactions names (see README, "Start the app"), printing each
 * screen and writing it to target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    /**
     * The action file used when no actions property is set; the end-state checks run only for this
     * file.
     */
    static final String DEFAULT = "stubs/actions/logon.txt";

    /**
     * The server rule serves the app for the whole test, and the final check reads the requests it
     * recorded.
     */
    @Rule public StandInServer server = new StandInServer();

    /** The started activities, the current last; a controller holds the new instance when the app recreates one. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** One thing the screen shows: kind (title, text, field, button, menu, row, message, intent), label, id, value. */
    private record Item(String kind, String label, String id, Object value, View view, MenuItem menu) {
        @Override
        public String toString() {
            // Prints "kind: label", adding " [id]" and " = value" only when they are set, e.g.
            // "field: Name [f1] = x".
            return kind + ": " + label + (id == null ? "" : " [" + id + "]") + (value == null ? "" : " = " + value);
        }
    }

    @Test
    public void followsActions() throws Exception {
        // The path is read relative to the working directory.
        String file = System.getProperty("actions", DEFAULT);
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions at install level, so the app starts as if the user had already
        // allowed them.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // show writes each PNG here; mkdirs does nothing when the folder already exists.
        new File("target/screens").mkdirs();
        AppHost.launch();
        // AppHost.launch leaves its controller in AppHost.controller; pushing it makes it the head
        // that top() reads.
        stack.push(AppHost.controller);
        // The first settle follows whatever the launcher sends or opens at start, so screen 00
        // shows where the app came to rest.
        settle();
        show(0, "start");
        int n = 0;
        // Blank lines and lines that start with # after trimming are skipped and do not advance n,
        // so the numbers count actions only: the third action line is written to 03.png.
        for (String line : Files.readAllLines(new File(file).toPath())) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                act(line.trim());
                settle();
                show(++n, line.trim());
            }
        }
        if (file.equals(DEFAULT)) { // the launcher's activity sent Logon and the log-on reached the main menu
            // Only the first GetPost request is checked, so the log-on must be the first request
            // of that kind the app sends.
            assertTrue(top() instanceof PICmobileActivity
                    && server.requests("/html/GetPost").get(0).text().contains("<EventId>Logon</EventId>"));
            assertEquals("Main menu", ((Toolbar) top().findViewById(R.id.toolbar)).getTitle().toString());
        }
    }

    private void act(String line) throws Exception {
        // Splits into a verb and the rest; a verb without an argument sees an empty string. The
        // dialog is looked up once here, so the whole action works on the dialog that was showing
        // when it began.
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        Activity a = top();
        View screen = a.getWindow().getDecorView();
        Dialog dialog = dialog();
        switch (w[0]) {
            case "type":
                // The label may itself contain spaces, so each space is tried in turn as the split
                // between label and text. For "type User name tester", "User" is tried first, then
                // "User name"; the first label that names a field wins, and the text is everything
                // after that space.
                for (int i = arg.indexOf(' '); i > 0; i = arg.indexOf(' ', i + 1)) {
                    Item f = find(screen, "field", arg.substring(0, i));
                    if (f != null) {
                        // Focuses the field before changing its text, as typing would.
                        f.view().requestFocus();
                        ((TextView) f.view()).setText(arg.substring(i + 1));
                        return;
                    }
                }
                // Reached when no split names a field, including when the argument has no space at
                // all.
                throw new AssertionError("no field for: " + line);
            case "tap":
            case "menu":
                // A showing dialog is searched first, for any kind but title; the activity's
                // screen is searched only when the dialog has no match, so a dialog button wins
                // over a same-named one behind it.
                Item t = dialog != null ? find(dialog.getWindow().getDecorView(), null, arg) : null;
                click(t != null ? t : find(screen, null, arg), line);
                return;
            case "drawer": // a closed drawer is invisible: the home button opens it
                // The home item is sent only when the drawer shows no match; walk skips views that
                // are not VISIBLE, so an already open drawer is not toggled shut.
                if (find(a.findViewById(R.id.left_drawer), null, arg) == null) {
                    a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                    // Lets the drawer finish opening before it is searched again.
                    settle();
                }
                click(find(a.findViewById(R.id.left_drawer), null, arg), line);
                return;
            case "back":
                // A showing dialog takes the back press instead of the activity.
                if (dialog != null) dialog.onBackPressed(); else a.onBackPressed();
                return;
            case "wait": // real time for the server, looper time for the app's timers
                // For "wait 500", AppHost.waitFor is asked to wait until 500 ms of wall time have
                // passed, giving the server's threads that time. The main looper's clock is then
                // advanced by the same 500 ms, so tasks due by then run.
                long ms = Long.parseLong(arg), end = System.currentTimeMillis() + ms;
                AppHost.waitFor(() -> System.currentTimeMillis() > end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                return;
            default:
                // An unknown verb fails at once instead of being skipped.
                throw new AssertionError("unknown action: " + line);
        }
    }

    /** The first item shown in root of the kind (null: any but the title) with the label or id. */
    private static Item find(View root, String kind, String label) {
        // Walks the whole tree on each call and compares label and id case-insensitively. The
        // first match in layout order wins, so of two buttons with the same label the earlier is
        // pressed; null when nothing matches, which the callers turn into failures.
        for (Item i : walk(root, new ArrayList<>())) {
            if ((kind == null ? !i.kind().equals("title") : kind.equals(i.kind()))
                    && (label.equalsIgnoreCase(i.label()) || label.equalsIgnoreCase(i.id()))) {
                return i;
            }
        }
        return null;
    }

    /** Presses the item: a toolbar item through its menu, a list row through its list. */
    private static void click(Item i, String line) {
        assertNotNull("nothing to " + line, i);
        // A toolbar item's view is the toolbar itself, so the press goes through the toolbar's
        // menu by the item's id.
        if (i.menu() != null) {
            ((Toolbar) i.view()).getMenu().performIdentifierAction(i.menu().getItemId(), 0);
            return;
        }
        View v = i.view();
        // From a text inside a row or button, climbs parents until it reaches a clickable view or
        // a direct child of an AdapterView; up returns null past the root, which the next
        // assertion reports.
        while (v != null && !v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = up(v);
        }
        assertNotNull("cannot press: " + line, v);
        // A row is pressed through its list, so the list's item-click listener receives the row's
        // position and id.
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
    }

    /** Waits for the app's server request, then follows the activities it started or finished. */
    private void settle() throws ClassNotFoundException {
        // Loops until a pass neither starts nor finishes an activity. Each pass handles one start
        // or one finish, so a chain of them is followed step by step.
        while (true) {
            AppHost.idle();
            // Blocks until ResponseTask.idle is set, so the screen is not read while a server
            // request is still in progress.
            AppHost.waitFor(() -> ResponseTask.idle);
            for (int i = 0; i < 10; i++) { // animations run their frames
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // Lays out and draws the current window each time, so views that change during an
                // animation are measured and drawn as each frame would show them.
                frame(top().getWindow().getDecorView(), 0);
            }
            AppHost.idle();
            // A non-null return means the top activity had started another; AppHost.controller
            // then holds the new controller, which is pushed.
            if (AppHost.startNext(top()) != null) {
                stack.push(AppHost.controller);
            } else if (top().isFinishing() && stack.size() > 1) {
                Activity done = stack.pop().get();
                shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            } else {
                return;
            }
        }
    }

    private Activity top() {
        // settle never pops the last controller, so after launch peek is not null here.
        return stack.peek().get();
    }

    /** A password shows as dots. */
    private static String shown(TextView v) {
        String text = v.getText().toString();
        boolean password = v.getTransformationMethod() instanceof PasswordTransformationMethod;
        // One bullet per character, so the printed value shows the length but not the text: "abc"
        // prints as three bullets.
        return password ? "\u2022".repeat(text.length()) : text;
    }

    private static View up(View v) {
        // Null at the top of the tree, where the parent is the view root and not a View.
        return v.getParent() instanceof View ? (View) v.getParent() : null;
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it is showing; otherwise null, so act and
        // show fall back to the activity.
        return d != null && d.isShowing() ? d : null;
    }

    /** Lays out and draws a window (a dialog when wide > 0), as each frame does. */
    private static Bitmap frame(View root, int wide) {
        DisplayMetrics m = root.getResources().getDisplayMetrics();
        // With wide 0 the window is measured to exactly the display size. With wide > 0 the width
        // is exact and the height at most the display's, so a dialog takes only the height it
        // needs.
        root.measure(MeasureSpec.makeMeasureSpec(wide > 0 ? wide : m.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(m.heightPixels, wide > 0 ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // The bitmap has the measured size, so a dialog's shot is no taller than its content.
        Bitmap shot = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        return shot;
    }

    /** Prints what the screen shows and writes it to target/screens/NN.png. */
    private void show(int n, String action) throws Exception {
        Activity a = top();
        // The activity is drawn first; any dialog is painted over it later in the same bitmap.
        Bitmap shot = frame(a.getWindow().getDecorView(), 0);
        // The header reads, e.g., "== 03 tap Save -> PICmobileActivity".
        StringBuilder out = new StringBuilder(String.format("%n== %02d %s -> %s%n", n, action,
                a.getClass().getSimpleName()));
        walk(a.getWindow().getDecorView(), new ArrayList<>()).forEach(i -> out.append(i).append('\n'));
        Dialog dialog = dialog();
        if (dialog != null) {
            // The dialog gets nine tenths of the shot's width: on a 1080-pixel shot it is laid out
            // 972 pixels wide.
            Bitmap d = frame(dialog.getWindow().getDecorView(), shot.getWidth() * 9 / 10);
            Canvas canvas = new Canvas(shot);
            // Darkens the activity with translucent black, then draws the dialog centred on it.
            canvas.drawColor(0x99000000);
            canvas.drawBitmap(d, (shot.getWidth() - d.getWidth()) / 2f, (shot.getHeight() - d.getHeight()) / 2f, null);
            walk(dialog.getWindow().getDecorView(), new ArrayList<>()).forEach(i -> out.append("dialog ").append(i).append('\n'));
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("message: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            // Resets the toasts, so the same message is not printed again after later actions.
            ShadowToast.reset();
        }
        // Each intent sent to another app prints with its action as label, its type as id and its
        // data as value; clearing the list makes each one appear once.
        AppHost.otherApps.forEach(i -> out.append(new Item("intent", i.getAction(), i.getType(), i.getData(), null, null)).append('\n'));
        AppHost.otherApps.clear();
        System.out.print(out);
        try (OutputStream png = new FileOutputStream(String.format("target/screens/%02d.png", n))) {
            // The quality argument has no effect on PNG, which is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /** Collects the shown views in layout order; a text just before an editor or spinner is its label. */
    private static List<Item> walk(View v, List<Item> out) {
        // A view that is invisible or gone is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        // A toolbar yields its title, with the subtitle as value, and its visible menu items. Its
        // child views are not walked, so the title is not listed a second time as text.
        if (v instanceof Toolbar) {
            Toolbar t = (Toolbar) v;
            if (t.getTitle() != null && t.getTitle().length() > 0) {
                out.add(new Item("title", t.getTitle().toString(), null, t.getSubtitle(), t, null));
            }
            for (int i = 0; i < t.getMenu().size(); i++) {
                MenuItem m = t.getMenu().getItem(i);
                if (m.isVisible()) {
                    // Items that must show as action buttons are listed as button and the rest as
                    // menu; click presses both kinds through the menu.
                    String kind = ((MenuItemImpl) m).requiresActionButton() ? "button" : "menu";
                    out.add(new Item(kind, m.getTitle().toString(), null, null, t, m));
                }
            }
        } else if (v instanceof Spinner || v instanceof EditText) {
            // If the previous item is a text, it is removed and becomes this field's label, so a
            // label followed by an editor is one field item. Otherwise the hint is the label, and
            // a spinner gets an empty one.
            boolean labelled = !out.isEmpty() && out.get(out.size() - 1).kind().equals("text");
            String label = labelled ? out.remove(out.size() - 1).label()
                    : v instanceof TextView ? Objects.toString(((TextView) v).getHint(), "") : "";
            View f = v;
            // Climbs to the enclosing PicFieldView to take the app's field id; without one the id
            // stays null.
            while (f != null && !(f instanceof PicFieldView)) {
                f = up(f);
            }
            // A spinner's value is its selected item; an editor's is its shown text, with
            // passwords as bullets.
            Object value = v instanceof Spinner ? ((Spinner) v).getSelectedItem() : shown((TextView) v);
            String id = f == null ? null : ((PicFieldView) f).getPICfield().getId();
            out.add(new Item("field", label, id, value, v, null));
        } else if (v instanceof CompoundButton) {
            String value = ((CompoundButton) v).isChecked() ? "on" : "off";
            // A check box or switch is a field labelled with its own text, whose value is on or
            // off.
            out.add(new Item("field", ((TextView) v).getText().toString(), null, value, v, null));
        } else if (v instanceof TextView && (((TextView) v).length() > 0 || v instanceof Button && v.getId() > 0)) {
            String kind = v instanceof Button ? "button" : v.getId() == R.id.custom_toast_textview ? "message" : "text";
            String text = ((TextView) v).getText().toString(); // an icon button shows its id, e.g. a dialog's button1
            // Only an empty text falls back to the resource entry name; the condition above
            // guarantees such a view is a Button with an id.
            String id = text.isEmpty() ? v.getResources().getResourceEntryName(v.getId()) : null;
            out.add(new Item(kind, text, id, null, v, null));
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // In a list, a child whose items are all texts is merged into one row joined with " |
            // "; "Crane" and "Week 49" become "row: Crane | Week 49". The row's view is the first
            // text, from which click climbs to the row; a child holding a field or button keeps
            // its separate items.
            boolean list = g instanceof RecyclerView || g instanceof AdapterView;
            for (int i = 0; i < g.getChildCount(); i++) {
                int from = out.size();
                walk(g.getChildAt(i), out);
                List<Item> sub = out.subList(from, out.size());
                if (list && !sub.isEmpty() && sub.stream().allMatch(s -> s.kind().equals("text"))) {
                    View first = sub.get(0).view();
                    String row = String.join(" | ", sub.stream().map(s -> s.label()).toArray(String[]::new));
                    // Clearing the subList removes those items from out itself, so the row takes
                    // their place at the end.
                    sub.clear();
                    out.add(new Item("row", row, null, null, first, null));
                }
            }
        }
        return out;
    }
}
