package dk.belnolor.PICmobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Menu;
import android.view.View.MeasureSpec;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: starts the manifest's launcher activity, runs the main looper while the
 * app's background tasks work, and starts the activities the app asks for.
 */
public final class AppHost {
    /** The controller of the activity started last: rotates or recreates it as the system does. */
    public static ActivityController<? extends Activity> controller;
    /** The intents started for other apps (no activity of this app), oldest first, until the host takes them. */
    public static final List<Intent> otherApps = new ArrayList<>();

    private AppHost() {
    }

    /** Starts the launcher activity of the manifest, as the device's launcher would. */
    public static Activity launch() throws ClassNotFoundException {
        // A new process on a device: FileProvider keeps the folders of its paths per authority
        // for the process, and each test has new folders.
        try {
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        otherApps.clear();
        // The host is a phone with a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main);
    }

    /**
     * Starts the activity that {@code from} last asked for, or returns null when it asked for none or
     * for another app's (kept in {@link #otherApps}); its permission requests are answered first.
     */
    public static Activity startNext(Activity from) throws ClassNotFoundException {
        answer(from);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            otherApps.add(next);
        }
        if (next == null || next.getComponent() == null) {
            return null;
        }
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Hands the result the module finished with back to the activity that started it, as Android does. */
    public static void returnResult(Activity module, Activity to) {
        shadowOf(to).receiveResult(module.getIntent(), shadowOf(module).getResultCode(), shadowOf(module).getResultIntent());
        idle();
    }

    private static Activity start(Class<? extends Activity> cls, Intent intent) {
        controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        idle();
        answer(activity);
        return activity;
    }

    /**
     * Answers the permission request {@code from} started last, if any, as the system does on this SDK: what
     * the host granted is granted, the rest is denied (a permission the manifest limits to an older SDK is
     * not requested on this SDK, so the host never grants it).
     */
    private static void answer(Activity from) {
        Intent ask = shadowOf(from).peekNextStartedActivity();
        if (ask == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(ask.getAction())) {
            return;
        }
        shadowOf(from).getNextStartedActivity();
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] states = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            states[i] = from.checkSelfPermission(names[i]);
        }
        shadowOf(from).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, states));
        idle();
    }

    /** Runs the main looper until the condition holds (true) or ten seconds pass (false). */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10000);
    }

    /** Runs the main looper until the condition holds (true) or the time passes (false). */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for a moment, for work that posts back from other threads. */
    public static void idle() {
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The texts of the shown text views (labels, editors, buttons), in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Logs on through the logon screen: types the user and a password, taps "Log on", waits for the menu. */
    public static void logOn(Activity activity, String user) {
        // The first start of a test run opens the first TLS connection: allow it more time.
        waitFor(() -> texts(activity).contains("User"), 60000);
        editor(activity, "User").setText(user);
        editor(activity, "Password").setText("secret");
        tap(activity, "Log on");
        waitFor(() -> texts(activity).contains("Form (every field type)"));
    }

    /**
     * Taps the shown view with this text (a button of the screen, scrolling the screen's list to it), or
     * the item of the list or grid that holds it. False when there is none to click.
     */
    public static boolean tap(Activity activity, String text) {
        TextView view = find(activity, text);
        boolean clicked = view != null && view.performClick();
        for (View v = view; !clicked && v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                clicked = list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        idle();
        return clicked;
    }

    /** The editor (text input) of the field with this label. */
    public static EditText editor(Activity activity, String label) {
        ViewGroup field = (ViewGroup) find(activity, label).getParent();
        for (int i = 0; i < field.getChildCount(); i++) {
            if (field.getChildAt(i) instanceof EditText) {
                return (EditText) field.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The shown text view with this text, first in the screen's lists (scrolled until it shows), then
     * anywhere (titles, module views). Null if none.
     */
    public static TextView find(Activity activity, String text) {
        TextView found = null;
        List<RecyclerView> lists = new ArrayList<>();
        collectLists(activity.getWindow().getDecorView(), lists);
        for (RecyclerView list : lists) {
            for (int i = 0; found == null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                found = find(list, text, false);
                list.scrollToPosition(i);
                list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            }
        }
        View decor = activity.getWindow().getDecorView();
        return found != null ? found : find(decor, text, true) != null ? find(decor, text, true) : find(decor, text, false);
    }

    /** The shown text view in this view tree (a dialog's or a row's) whose text is {@code text}, or null. */
    public static TextView find(View view, String text) {
        return find(view, text, false);
    }

    /** Taps the toolbar menu item with this title (bottom menus of the modules included). */
    public static void tapMenu(Activity activity, String title) {
        List<Toolbar> bars = new ArrayList<>();
        collectToolbars(activity.getWindow().getDecorView(), bars);
        for (Toolbar bar : bars) {
            Menu menu = bar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle())) {
                    menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static TextView find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && (view.isClickable() || !clickable)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text, clickable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collectLists(View view, List<RecyclerView> lists) {
        if (view instanceof RecyclerView && view.getVisibility() == View.VISIBLE) {
            lists.add((RecyclerView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectLists(((ViewGroup) view).getChildAt(i), lists);
        }
    }

    private static void collectToolbars(View view, List<Toolbar> bars) {
        if (view instanceof Toolbar) {
            bars.add((Toolbar) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectToolbars(((ViewGroup) view).getChildAt(i), bars);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
