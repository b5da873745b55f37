package dk.belnolor.PICmobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: starts the manifest's launcher activity, runs the main looper while the
 * app's background tasks work, and starts the activities the app asks for.
 */
public final class AppHost {
    /** The controller of the activity started last: rotates or recreates it as the system does. */
    public static ActivityController<? extends Activity> controller;

    private AppHost() {
    }

    /** Starts the launcher activity of the manifest, as the device's launcher would. */
    public static Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main);
    }

    /** Starts the activity that {@code from} last asked for, or returns null when it asked for none. */
    public static Activity startNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    private static Activity start(Class<? extends Activity> cls, Intent intent) {
        controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds (true) or ten seconds pass (false). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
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

    /** Logs on at the stand-in's logon screen (user, password, "Log on") and waits for its menu. */
    public static void logOn(Activity main, String user) {
        List<EditText> editors = new ArrayList<>();
        waitFor(() -> {
            editors.clear();
            collect(main.getWindow().getDecorView(), EditText.class, editors);
            editors.removeIf(editor -> !editor.isShown());
            return texts(main).contains("Password") && editors.size() == 2;
        });
        editors.get(0).setText(user);
        editors.get(1).setText("secret");
        tap(main, "Log on");
        waitFor(() -> texts(main).contains("Modules"));
    }

    /**
     * Clicks the shown text view with this text: a button, or the item of the list or grid that holds it.
     * False when there is none to click.
     */
    public static boolean tap(Activity activity, String text) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), TextView.class, views);
        for (TextView view : views) {
            if (!view.isShown() || !view.getText().toString().equals(text)) {
                continue;
            }
            if (view.performClick()) {
                return true;
            }
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
            }
        }
        return false;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** The texts of the shown text views (labels, editors, buttons), in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The last shown text view (label, editor, button; after the title bar) whose text is {@code text}, or null. */
    public static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The last shown text view in this view tree whose text is {@code text}, or null. */
    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return view instanceof TextView && ((TextView) view).getText().toString().equals(text) ? (TextView) view : null;
    }

    /** On the stand-in's logon screen: types user and password into its two editors and taps "Log on". */
    public static void logOn(Activity activity, String user, String password) {
        waitFor(() -> find(activity, "Log on") != null);
        List<EditText> editors = new ArrayList<>();
        collectEditors(activity.getWindow().getDecorView(), editors);
        editors.get(0).setText(user);
        editors.get(1).setText(password);
        find(activity, "Log on").performClick();
    }

    private static void collectEditors(View view, List<EditText> editors) {
        if (view instanceof EditText && view.isShown()) {
            editors.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectEditors(((ViewGroup) view).getChildAt(i), editors);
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
