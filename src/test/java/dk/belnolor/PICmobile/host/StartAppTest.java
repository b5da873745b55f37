package dk.belnolor.PICmobile.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

import app.dal.ResponseTask;
import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.fields.common.PicFieldView;

/**
 * Starts the app as its host: the stand-in server, the permissions the manifest asks for, the launcher
 * activity; then follows the user actions in the file named by -Dactions (one a line, '#' starts a comment):
 * {@code type <field label or id> <text>}, {@code tap <text>} (button, row, toolbar item or dialog button),
 * {@code menu <title>}, {@code drawer <label>}, {@code back}, {@code wait <ms>}. After each action it prints
 * what the current activity (and a showing dialog) shows and writes target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    static final String DEFAULT = "stubs/actions/logon.txt";

    @Rule public StandInServer server = new StandInServer();

    private final Deque<Activity> stack = new ArrayDeque<>();
    private int toasts;

    /** One thing the screen shows: kind (title, text, field, button, menu, row, drawer, message), label, value. */
    private static final class Item {
        final String kind, label, value;
        final View view;
        final MenuItem menu;
        final Toolbar bar;
        String id;

        Item(String kind, String label, String value, View view, MenuItem menu, Toolbar bar) {
            this.kind = kind; this.label = label; this.value = value; this.view = view; this.menu = menu; this.bar = bar;
        }

        @Override
        public String toString() {
            return kind + ": " + label + (id == null ? "" : " [" + id + "]") + (value == null ? "" : " = " + value);
        }
    }

    @Test
    public void followsActions() throws Exception {
        String file = System.getProperty("actions", DEFAULT);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String[] asked = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        File dir = new File("target/screens");
        dir.mkdirs();
        stack.push(AppHost.launch());
        settle();
        show(0, "start");
        int n = 0;
        for (String line : Files.readAllLines(new File(file).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            act(line);
            settle();
            show(++n, line);
        }
        if (file.equals(DEFAULT)) {
            assertEquals("Main menu", ((Toolbar) stack.peek().findViewById(R.id.toolbar)).getTitle().toString());
        }
    }

    private void act(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        Activity a = stack.peek();
        Dialog dialog = dialog();
        switch (w[0]) {
            case "type":
                for (int i = arg.indexOf(' '); i > 0; i = arg.indexOf(' ', i + 1)) {
                    Item f = find(items(a), "field", arg.substring(0, i));
                    if (f != null) {
                        f.view.requestFocus();
                        ((TextView) f.view).setText(arg.substring(i + 1));
                        return;
                    }
                }
                throw new AssertionError("no field for: " + line);
            case "tap":
                Item t = dialog != null ? find(items(dialog.getWindow().getDecorView()), null, arg) : null;
                click(t != null ? t : find(items(a), null, arg), line);
                return;
            case "menu":
                click(find(items(a), "menu", arg), line);
                return;
            case "drawer":
                if (find(items(a), "drawer", arg) == null) {
                    a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                    settle();
                }
                click(find(items(a), "drawer", arg), line);
                return;
            case "back":
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    a.onBackPressed();
                }
                return;
            case "wait":
                long end = System.currentTimeMillis() + Long.parseLong(arg);
                AppHost.waitFor(() -> System.currentTimeMillis() > end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
                return;
            default:
                throw new AssertionError("unknown action: " + line);
        }
    }

    private static Item find(List<Item> items, String kind, String label) {
        for (Item i : items) {
            boolean ofKind = kind == null ? !i.kind.equals("title") : kind.equals(i.kind) || kind.equals("menu") && i.menu != null;
            if (ofKind && (label.equalsIgnoreCase(i.label) || label.equalsIgnoreCase(i.id))) {
                return i;
            }
        }
        return null;
    }

    /** Presses the item as a finger would: a toolbar item through its menu, a list row through its list. */
    private static void click(Item i, String line) {
        assertNotNull("nothing to " + line, i);
        if (i.menu != null) {
            i.bar.getMenu().performIdentifierAction(i.menu.getItemId(), 0);
            return;
        }
        View v = i.view;
        while (v != null && !v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        assertNotNull("cannot press: " + line, v);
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
        while (true) {
            AppHost.idle();
            AppHost.waitFor(() -> ResponseTask.idle);
            for (int i = 0; i < 10; i++) { // animations run their frames
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                frame(stack.peek());
            }
            AppHost.idle();
            Activity next = AppHost.startNext(stack.peek());
            if (next != null) {
                stack.push(next);
            } else if (stack.peek().isFinishing() && stack.size() > 1) {
                Activity done = stack.pop();
                shadowOf(stack.peek()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            } else {
                return;
            }
        }
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Lays out and draws the activity's window, as the device does for each frame. */
    private static Bitmap frame(Activity a) {
        View decor = a.getWindow().getDecorView();
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        return shot;
    }

    /** Prints what the screen shows and writes it to target/screens/NN.png. */
    private void show(int n, String action) throws Exception {
        Activity a = stack.peek();
        Bitmap shot = frame(a);
        Canvas canvas = new Canvas(shot);
        int w = shot.getWidth(), h = shot.getHeight();
        StringBuilder out = new StringBuilder(String.format("%n== %02d %s -> %s%n", n, action, a.getClass().getSimpleName()));
        for (Item i : items(a)) {
            out.append(i).append('\n');
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            d.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.translate((w - d.getMeasuredWidth()) / 2f, (h - d.getMeasuredHeight()) / 2f);
            d.draw(canvas);
            for (Item i : items(d)) {
                out.append("dialog ").append(i).append('\n');
            }
        }
        List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        if (shown.size() > toasts) {
            out.append("message: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        toasts = shown.size();
        System.out.print(out);
        try (OutputStream png = new FileOutputStream(String.format("target/screens/%02d.png", n))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static List<Item> items(Activity a) {
        return items(a.getWindow().getDecorView());
    }

    private static List<Item> items(View root) {
        List<Item> out = new ArrayList<>();
        walk(root, out, false);
        return out;
    }

    private static void walk(View v, List<Item> out, boolean drawer) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof Toolbar) {
            Toolbar t = (Toolbar) v;
            if (t.getTitle() != null && t.getTitle().length() > 0) {
                out.add(new Item("title", t.getTitle().toString(), t.getSubtitle() == null ? null : t.getSubtitle().toString(), t, null, t));
            }
            for (int i = 0; i < t.getMenu().size(); i++) {
                MenuItem m = t.getMenu().getItem(i);
                if (m.isVisible()) {
                    out.add(new Item(((MenuItemImpl) m).requiresActionButton() ? "button" : "menu", m.getTitle().toString(), null, t, m, t));
                }
            }
        } else if (v instanceof Spinner || v instanceof EditText) {
            Item label = !out.isEmpty() && out.get(out.size() - 1).kind.equals("text") ? out.remove(out.size() - 1) : null;
            String value = v instanceof Spinner ? String.valueOf(((Spinner) v).getSelectedItem()) : ((TextView) v).getText().toString();
            Item field = new Item("field", label != null ? label.label : String.valueOf(((TextView) v).getHint()), value, v, null, null);
            out.add(field);
            View f = v;
            while (f != null && !(f instanceof PicFieldView)) {
                f = f.getParent() instanceof View ? (View) f.getParent() : null;
            }
            if (f != null) {
                field.id = ((PicFieldView) f).getPICfield().getId();
            }
        } else if (v instanceof CompoundButton) {
            out.add(new Item("field", ((TextView) v).getText().toString(), ((CompoundButton) v).isChecked() ? "on" : "off", v, null, null));
        } else if (v instanceof Button && ((TextView) v).getText().length() == 0 && v.getId() > 0) {
            Item b = new Item("button", "", null, v, null, null);
            b.id = v.getResources().getResourceEntryName(v.getId());
            out.add(b);
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String kind = drawer ? "drawer" : v instanceof Button ? "button" : v.getId() == R.id.custom_toast_textview ? "message" : "text";
            out.add(new Item(kind, ((TextView) v).getText().toString(), null, v, null, null));
        } else if (v instanceof DrawerLayout) {
            DrawerLayout d = (DrawerLayout) v;
            for (int i = 0; i < d.getChildCount(); i++) {
                if (i == 0 || d.isDrawerOpen(d.getChildAt(i))) {
                    walk(d.getChildAt(i), out, i > 0);
                }
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            boolean list = !drawer && (g instanceof RecyclerView || g instanceof AdapterView);
            for (int i = 0; i < g.getChildCount(); i++) {
                int from = out.size();
                walk(g.getChildAt(i), out, drawer);
                List<Item> sub = out.subList(from, out.size());
                if (list && !sub.isEmpty() && sub.stream().allMatch(s -> s.kind.equals("text"))) {
                    StringBuilder row = new StringBuilder();
                    sub.forEach(s -> row.append(row.length() > 0 ? " | " : "").append(s.label));
                    View first = sub.get(0).view;
                    sub.clear();
                    out.add(new Item("row", row.toString(), null, first, null, null));
                }
            }
        }
    }
}
