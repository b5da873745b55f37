package app.dal;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.text.HtmlCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import dk.belnolor.PICmobile.PICmobileActivity;
import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.services.LocationService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Static helper methods for settings, UI, images and files.
 */
public class AppUtils {

    public enum FallbackType {
        nodata, noConnection, custom
    }

    private final static AtomicInteger requestCounter = new AtomicInteger(1);

    private static final int maroonColor = Color.parseColor("#800000");

    /** The ISO Latin character set. */
    public final static Charset latin1Charset = Charset.forName("ISO-8859-1");

    public static boolean storageAllowed = false;

    /** boolean to store whether the AppUtils has already been initialized or not */
    private static boolean initialized = false;

    /** boolean to control whether or not debug mode is turned on */
    public static boolean debugMode = true;

    /** If true, the application will attempt to enable wake lock */
    public static boolean wakeLockMode = false;

    /** Whether the application should use GPS or not. */
    public static boolean useGps = false;

    /** Whether the application should attempt to use continuous GPS tracking */
    public static boolean continuousGps = false;

    // menu/app related
    /** This member holds the application's version name */
    public static String appVersion = null;

    /** SharedPreferences for general application use */
    public static SharedPreferences appPrefs;

    /** SharedPreferences for user settings */
    public static SharedPreferences settingsPrefs;

    /** Compiled pattern to split a String by tabs */
    public static final Pattern TAB_PATTERN = Pattern.compile("\\t");

    /** Compiled pattern to split a String by pipe character */
    public static final Pattern PIPE_PATTERN = Pattern.compile("\\|");

    private static long lastSaveTime = -1;

    private static long lastToastTime = -1;

    private static long lastGpsTime = -1;

    private static int nextRequestCode = 1;

    public static int getColorCompat(int colorId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return PICmobileApp.instance.getResources().getColor(colorId, null);
        } else {
            return PICmobileApp.instance.getResources().getColor(colorId);
        }
    }

    /**
     * Returns a contrasting text color relative to the color parameter,
     * that is either white or black depending on the luminance of color.
     *
     * @param color The initial color used to determine the return color.
     * @return Contrasting color.
     *
     * @see #luminance(int)
     */
    public static int contrastingTextColor(int color) {
        int l = luminance(color);

        // 130 is the cut-off between light and dark backgrounds. Pure red (luminance ≈ 125)
        // therefore gets white text, and pure green (≈ 211) gets black text.
        if (l < 130) {
            return Color.WHITE;
        } else {
            return Color.BLACK;
        }
    }

    /**
     * Returns a new Instance of the Drawable Object specified by
     * {@code resId}
     *
     * Please use this method instead of context.getResource...
     *
     * @param resId ID of the drawable resource
     * @return Drawable instance.
     *
     * @see AppCompatResources
     */
    public static Drawable loadDrawable(int resId)
    {
        Context context = PICmobileApp.instance;
        return AppCompatResources.getDrawable(context, resId);
    }

    /**
     * Returns the image size of the file.
     *
     * @param imgFile An Instance of the File class
     * @return Pair of integers with information about the width and height of the image.
     */
    public static Pair<Integer, Integer> getImageSize(File imgFile) {
        Pair<Integer, Integer> r = new Pair<>(0, 0);
        try (FileInputStream in = new FileInputStream(imgFile)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header. If decoding fails, the result is (-1, -1); if opening the
            // file throws, it is (0, 0).
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            r = new Pair<>(options.outWidth, options.outHeight);
        } catch (Exception e) {
        }

        return r;
    }

    public static Bitmap decodeSampled(File imgFile, int inSampleSize)
    {
        if(imgFile == null)
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder treats values below 1 as 1 and rounds other values down to a power of 2.
        options.inSampleSize = inSampleSize;

        Bitmap bmp = null;
        try (FileInputStream in = new FileInputStream(imgFile)) {
            bmp = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
        }

        return bmp;
    }

    /**
    * Converts an int in DIP density to pixels (on screen)
    *
    * @param dp    density independent pixels to convert to actual pixels taking into account the resources screen density
    * @return      actual pixels on screen
    */
    public static int dipToScaledPx(int dp)
    {
        return (int)dipToScaledPxFloat(dp);
    }

    /**
     * Converts an float in DIP density to pixels (on screen)
     *
     * @param dp    density independent pixels to convert to actual pixels taking into account the resources screen density
     * @return      actual pixels on screen
     */
    public static float dipToScaledPxFloat(final float dp)
    {
        Resources r = PICmobileApp.instance.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        // The theme multiplier is applied on top of density. Example: 12 dp at density 2.0 with
        // the "large" theme gives 24 * 1.5 = 36 px.
        px = applyFontScale(px);
        return px;
    }

    public static StateListDrawable createPressedStateDrawable(final int normalColor)
    {
        final ColorDrawable normalColorDraw = new ColorDrawable(normalColor);
        final ColorDrawable pressedColorDraw = new ColorDrawable(getColorCompat(R.color.piclogoblue));
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Order matters: StateListDrawable uses the first matching state, so the empty catch-all
        // state must be added last.
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedColorDraw);
        stateListDrawable.addState(new int[] {android.R.attr.state_focused}, pressedColorDraw);
        stateListDrawable.addState(new int[] {}, normalColorDraw);

        return  stateListDrawable;
    }

    /**
     * Reads the theme of the current activity. "large" multiplies by 1.5 and "medium" by 1.25; any
     * other value leaves the size unchanged.
     */
    public static float applyFontScale(float fontSize)
    {
        // Without a current DrawerActivity (e.g. AboutActivity or a service alone) the size stays normal.
        DrawerActivity current = PICmobileApp.instance.getCurrentActivity();
        String theme = (current == null) ? "Normal" : current.theme;
        if(theme.equalsIgnoreCase("large")){
            fontSize *= 1.5f;
        }else if(theme.equalsIgnoreCase("medium")){
            fontSize *= 1.25f;
        }else{
            //small (normal) (not changed)
        }

        return fontSize;
    }

    public static LayerDrawable createInsetLayer(int strokeColor, int stokeSize, int bgColor)
    {
        Drawable[] layers = new Drawable[2];
        layers[0] = new ColorDrawable(bgColor);
        layers[1] = new ColorDrawable(strokeColor);
        LayerDrawable drawable = new LayerDrawable(layers);
        // The stroke layer is inset from the bottom, so the background shows only as a strip
        // stokeSize pixels high along the bottom edge.
        drawable.setLayerInset(1, 0, 0, 0, stokeSize);

        return drawable;
    }

    public static boolean hasCamera()
    {
        try {
            return PICmobileApp.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }catch(Exception ex) {
            return false;
        }
    }

    private static void fadeOutView(final TextView view)
    {
        final Animation outAnimation = new AlphaAnimation(1.0f, 0.0f);
        outAnimation.setDuration(300);
        // Keeps the view transparent after the animation ends; the listener then removes it from
        // the layout.
        outAnimation.setFillAfter(true);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });

        view.startAnimation(outAnimation);
    }

    /**
     * Initializes the preferences and the global settings once.
     *
     * @param context A context
     */
    public static void init(Context context) {
        // Runs only once per process. Later calls with a different context keep the first
        // preferences and settings.
        if (!initialized) {
            appPrefs = context.getSharedPreferences("PICmobile", Context.MODE_PRIVATE);

            settingsPrefs = context.getSharedPreferences("savedSettings",Context.MODE_PRIVATE);
            debugMode = settingsPrefs.getBoolean("Debug", false);
            // settingsPrefs must be assigned before this call, because applyWakeLockSetting reads
            // from it.
            applyWakeLockSetting();

            ServerClient.isBusy = false;
            ServerClient.backupMode = false;

            // Backup and "udv" login modes are reset to off on every start, together with
            // ServerClient.backupMode, so the stored flags match the in-memory state.
            putBoolPref("useBack", false);
            putBoolPref("useUdv", false);

            ServerClient.isOffline = false;
            useGps = settingsPrefs.getBoolean("useGPS", false);

            final String host = settingsPrefs.getString("savedHost", "");
            // An empty saved host means none was stored; in that case the client keeps its default
            // host.
            if(!host.isEmpty()) {
                ServerClient.setHost(host);
            }

            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                appVersion = "Unknown";
                e.printStackTrace();
            }

            initialized = true;
        }
    }

    private static boolean isSettingKey(final String key)
    {
        switch(key) {
            case "useGPS":
            case "useUdv":
            case "useBack":
            case "Debug":
            case "WakeLockMode":
                return true;

            default:
                return false;
        }
    }

    /**
     * Reads the wake lock setting and enables the wake lock if it is set.
     */
    public static void applyWakeLockSetting()
    {
        wakeLockMode = settingsPrefs.getBoolean("WakeLockMode", false);
        if(wakeLockMode) {
            setKeepScreenOn(true);
        }
    }

    /**
     * Removes a global preference.
     *
     * @param entry The key (name) of the entry.
     */
    public static void removePref(final String entry)
    {
        SharedPreferences.Editor e = settingsPrefs.edit();
        e.remove(entry);
        e.apply();
    }

    /**
     * Saves the provided host as a global host preference.
     *
     * @param host The host
     */
    public static void saveHost(final String host)
    {
        putStringPref("savedHost", host);
    }

    private static void putStringPref(final String entry, final String value)
    {
        SharedPreferences.Editor e = settingsPrefs.edit();
        e.putString(entry, value);
        e.apply();
    }

    private static void putBoolPref(final String entry, final boolean value)
    {
        SharedPreferences.Editor e = settingsPrefs.edit();
        e.putBoolean(entry, value);
        e.apply();
    }

    private static void applySpans(int numBold, int numItalic, int numUnderline, int numMonospace, int numSmall, int numColors, int color, SpannableStringBuilder buff)
    {
        if(numMonospace > 0) {
            buff.setSpan(new TypefaceSpan("monospace"), 0, buff.length(), 0);
        }
        if(numBold > 0 && numItalic > 0) {
            buff.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, buff.length(), 0);
        } else if (numBold > 0) {
            buff.setSpan(new StyleSpan(Typeface.BOLD), 0, buff.length(), 0);
        }
        else if(numItalic > 0) {
            buff.setSpan(new StyleSpan(Typeface.ITALIC), 0, buff.length(), 0);
        }
        if(numSmall > 0)
            buff.setSpan(new RelativeSizeSpan(0.8f), 0, buff.length(), 0);

        if(numUnderline > 0) {
            buff.setSpan(new UnderlineSpan(), 0, buff.length(), 0);
        }

        if(numColors > 0) {
            buff.setSpan(new ForegroundColorSpan(color), 0, buff.length(), 0);
        }
    }

    /**
     * Saves a global preference. Known boolean keys are stored as booleans
     * (only for the values true/yes/false/no), all other keys as strings.
     *
     * @param entry A key
     * @param value The value
     * @see #saveHost(String)
     */
    @SuppressWarnings("SameParameterValue")
    public static void saveSetting(final String entry, final String value)
    {
        if(isSettingKey(entry)) {
            boolean b = true;
            // Only true/yes/false/no, ignoring case, are accepted for boolean keys. Any other
            // value is dropped without writing, so the old setting stays.
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
                b = true;
            } else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
                b = false;
            } else {
                return;
            }
            putBoolPref(entry, b);
        } else {
            putStringPref(entry, value);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private static void showFadingText(final TextView view, final String text, final int timeout)
    {
        view.setText(text);

        final Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(300);
        in.setFillAfter(true);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Tick interval of 1 ms; only onFinish does anything.
                CountDownTimer hideTimer = new CountDownTimer(timeout * 1000 + 2500, 1) {
                    @Override
                    public void onFinish() {
                        fadeOutView(view);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                };
                hideTimer.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        view.setVisibility(View.VISIBLE);
        view.startAnimation(in);
    }

    /**
     * If the boolean {@code keepOn} is true it acquires a wake lock and sets the keep screen on flag so that
     * the phone doesn't go to sleep while the app is still running. If the flag is false, it releases the lock
     * and removes the flag so that the app follows the user settings for sleep
     *
     * @param keepOn True to enable WAKE_LOCK
     */
    @SuppressLint("WakelockTimeout")
    public static void setKeepScreenOn(boolean keepOn)
    {
        // A call with true keeps the lock already held (it is called on every create and resume),
        // so a false call releases the one lock there is.
        if (keepOn) {
            PowerManager powerManager = (PowerManager) PICmobileApp.instance.getSystemService(Context.POWER_SERVICE);
            if ((powerManager != null)) {
                // Acquire a partial wake lock
                if (DrawerActivity.keepAwakeLock == null || !DrawerActivity.keepAwakeLock.isHeld()) {
                    DrawerActivity.keepAwakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PICmobile:WakeLockTag");
                    DrawerActivity.keepAwakeLock.acquire();
                }
                PICmobileApp.instance.getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            // The window flag is cleared only when a lock was actually held.
            if (DrawerActivity.keepAwakeLock != null && DrawerActivity.keepAwakeLock.isHeld()) {
                DrawerActivity.keepAwakeLock.release();
                DrawerActivity.keepAwakeLock = null;
                PICmobileApp.instance.getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * This method is used to correctly split a string like:
     * {@code param1=value1,param2=value2,param3=value3}.
     *
     * It will attempt to put the parameters as extras into the intent.
     *
     * @param intent The intent receiving the extras
     * @param extras A comma separated list of key=value pairs
     */
    public static void putExtrasFromString(Intent intent, String extras)
    {
        try {
            for (String pair : extras.split(",")) {
                // A pair without '=' or without a value is skipped, so later pairs and the
                // "system" extra are still added. Keys containing '#' are ignored, and keys are
                // lower-cased.
                String[] subparms = pair.split("=");
                if (subparms.length > 1 && (!subparms[0].contains("#")))
                    intent.putExtra(subparms[0].toLowerCase(Locale.ENGLISH), subparms[1]);
            }
            intent.putExtra("system", DrawerActivity.currentInstance.getSystemId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void savePlayStoreUpdateTime()
    {
        // store the current time
        AppUtils.putStringPref("androidPlayStoreUpdateLater", ""+System.currentTimeMillis());
    }

    public static void toggleDebug() {
        putBoolPref("Debug", !debugMode);

        // Assignment inside the condition: the flag is flipped first, and the branch tests the new
        // value. The preference written just above already holds that same new value.
        if(debugMode = !debugMode) {
            showToast(PICmobileApp.instance, "Debug mode: On", Toast.LENGTH_SHORT);
        } else {
            showToast(PICmobileApp.instance, "Debug mode: Off", Toast.LENGTH_SHORT);
        }
    }

    private static void updateGpsSetting(boolean forceOff)
    {
        SharedPreferences.Editor e = settingsPrefs.edit();
        // true forces GPS off, while false flips the stored value.
        if(forceOff) {
            // disable
            e.putBoolean("useGPS", false);
            useGps = false;
        } else {
            boolean b = !settingsPrefs.getBoolean("useGPS", false);
            e.putBoolean("useGPS", b);
            useGps = b;
        }
        e.apply();
    }

    /**
     * Toggles GPS tracking. This can set the global preference {@code useGps}
     * to either true if it was off, or flip it to false if it was on.
     */
    public static void toggleGpsTracking()
    {
        try {
            if (LocationService.isProviderEnabled(PICmobileApp.instance, LocationManager.GPS_PROVIDER)) {
                updateGpsSetting(false);
                // updateGpsSetting(false) above toggles the stored flag rather than disabling it.
                // useGps therefore now holds the new toggled state.
                if(useGps) {
                    showToast(PICmobileApp.instance, "GPS Tracking on", Toast.LENGTH_SHORT);
                    if (continuousGps) {
                        PICmobileApp.instance.getMainActivity().startLocationTracking("ContinuousGPSTracking", "");
                    } else {
                        PICmobileApp.instance.getMainActivity().startLocationTracking("SingleGPSTracking", "");
                    }
                } else {
                    showToast(PICmobileApp.instance, "GPS Tracking off", Toast.LENGTH_SHORT);
                    if (continuousGps) {
                        PICmobileApp.instance.getMainActivity().stopLocationTracking();
                    }
                }
            } else {
                // The device GPS provider is off, so the app flag is forced off regardless of its
                // previous value.
                updateGpsSetting(true);

                // show a toast saying that GPS is off
                showToast(PICmobileApp.instance, "GPS is not enabled on the phone", Toast.LENGTH_SHORT);
                if (continuousGps) {
                    PICmobileApp.instance.getMainActivity().stopLocationTracking();
                }
            }
        } catch (Exception e)
        {
            // Any failure while starting tracking also leaves the app flag off, so it never
            // reports tracking that is not running.
            updateGpsSetting(true);
            showToast(PICmobileApp.instance, "Enable Tracking failed", Toast.LENGTH_SHORT);
            if(continuousGps) {
                PICmobileApp.instance.getMainActivity().stopLocationTracking();
            }

            e.printStackTrace();
        }
    }

    /**
     * Toggles backup login mode. If the global flag {@code ServerClient#backupMode} is currently false,
     * it will be set to true otherwise it will be flipped to false (=not in backup mode)
     */
    public static void toggleBackupLogin()
    {
        putBoolPref("useBack", !ServerClient.backupMode);
        putBoolPref("useUdv", false);
        ServerClient.isBusy = false;

        // Flips backupMode in place and branches on the new value, matching the "useBack" preference
        // written above. Mode "Off" only changes the flags and does not log out.
        if(ServerClient.backupMode = !ServerClient.backupMode) {
            showToast(PICmobileApp.instance, "Backup Login mode: On", Toast.LENGTH_SHORT);
        } else {
            showToast(PICmobileApp.instance, "Backup Login mode: Off", Toast.LENGTH_SHORT);
        }

        DrawerActivity cActivity = PICmobileApp.instance.getCurrentActivity();
        if(cActivity instanceof PICmobileActivity){
            PICmobileActivity picActivity = (PICmobileActivity)cActivity;
            if(!isLoggedOn())
                picActivity.logon();
        }
    }

    /**
     * True when a screen other than the logon screen is shown; same test as
     * PicScreenDef.buildRequestXml uses to recognise the logon screen.
     */
    private static boolean isLoggedOn()
    {
        PicScreenDef screen = DrawerActivity.currentInstance;
        return screen != null && !(screen.getModuleId().contains("util.logon") || screen.getEcho("SubWin").contains("util/logon"));
    }

    /**
     * Toggles WAKE_LOCK mode. Flips the wake lock setting, applies it and shows the new state in a toast.
     *
     * @see #setKeepScreenOn(boolean)
     */
    public static void toggleKeepScreenOn() {
        putBoolPref("WakeLockMode", !wakeLockMode);
        // Same flip-and-test pattern. The preference is written before the flip, so it and the
        // field end up equal.
        if(wakeLockMode = !wakeLockMode) {
            setKeepScreenOn(true);
            showToast(PICmobileApp.instance, "Keep Screen On: On", Toast.LENGTH_SHORT);
        } else {
            setKeepScreenOn(false);
            showToast(PICmobileApp.instance, "Keep Screen On: Off", Toast.LENGTH_SHORT);
        }
    }

    /**
     * This method saves a bitmap instance as a jpg image to a file and returns the file.
     * Write errors are only printed.
     *
     * @param bitmap The bitmap to save.
     * @param file The file to save the image to.
     *
     * @return The file given as parameter.
     */
    public static File saveBitmapAsJpeg(final Bitmap bitmap, final File file)
    {
        OutputStream stream;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(file));
            // Quality 100 is the maximum JPEG quality. The stream is left open if compress or
            // close throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * This method returns an {@code AlertDialog.Builder} instance based on the current theme.
     *
     * @param context The context
     * @return The builder
     */
    public static AlertDialog.Builder createAlertBuilder(final Context context)
    {
        return new AlertDialog.Builder(getThemedContext(context));
    }

    public static Bitmap createBarcode(final String s, final int width, final int height)
    {
        return encodeBarcode(s, BarcodeFormat.CODE_128, width, height);
    }

    private static Bitmap encodeBarcode(final String s, final BarcodeFormat format, final int width, final int height)
    {
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            // The writer may return a matrix larger than requested when the code needs more
            // pixels, so the bitmap is sized from the matrix, not from width/height.
            BitMatrix bitMatrix = writer.encode(s, format, width, height, null);

            int matrixWidth = bitMatrix.getWidth();
            int matrixHeight = bitMatrix.getHeight();

            // One ARGB value per module pixel, stored row-major at y*width+x. Set modules become
            // black and the rest white.
            int[] pixels = new int[matrixWidth * matrixHeight];

            for (int y = 0; y < matrixHeight; y++) {
                int yOffset = y * matrixWidth;
                for (int x = 0; x < matrixWidth; x++) {
                    pixels[yOffset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

            return bitmap;
        } catch(Exception e) {
            return null;
        }

    }

    public static ContextThemeWrapper getThemedContext(final Context context)
    {
        // Dialog theme comes from the saved "Theme" setting, not from the activity theme used by
        // applyFontScale.
        final String theme = settingsPrefs.getString("Theme", "Normal");

        int resource;
        if(theme.equalsIgnoreCase("Large")){
            resource = R.style.dialogDarkTheme_Large;
        }else if(theme.equalsIgnoreCase("Medium")){
            resource = R.style.dialogDarkTheme_Medium;
        }else{
            // normal is the default
            resource = R.style.dialogDarkTheme;
        }

        return new ContextThemeWrapper(context, resource);

    }

    public static ProgressDialog createProgressDialog(final Context context)
    {
        final ProgressDialog dialog = new ProgressDialog(getThemedContext(context));

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return dialog;
    }

    /**
     * This method creates a 2D barcode in the form of a QR code based on the string it is given.
     * If the barcode could not be created it will return null.
     *
     * @param imgString The string to encode.
     * @param width The width of the QR code.
     * @param height The height of the QR code.
     * @return A QR code or null.
     */
    public static Bitmap createQrCode(final String imgString, final int width, final int height)
    {
        return encodeBarcode(imgString, BarcodeFormat.QR_CODE, width, height);
    }

    /**
     * Displays a new toast.
     *
     * @param context The context the toast is shown in.
     * @param text The text to display in the toast.
     * @param duration The time the the should be displayed, either Toast.LENGTH_SHORT (default) or Toast.LENGTH_LONG
     */
    @SuppressWarnings("TryWithIdenticalCatches")
    public static void showToast(final Context context, final String text, final int duration)
    {
        String localTxt = text;
        try
        {
            // Text is URL-decoded as Latin-1, so '+' turns into a space and %XX escapes are
            // decoded. A malformed '%' sequence (e.g. "50%") leaves the text as it is.
            localTxt = URLDecoder.decode(text, latin1Charset.name());
        }catch (UnsupportedEncodingException ex) {
            // ISO-8859-1 is always supported
        }catch (IllegalArgumentException ex) {
        }

        final Toast toast = Toast.makeText(context, localTxt, duration);

        // From Android R on, toast.getView() returns null for text toasts, so the text size cannot
        // be set that way. An in-layout TextView is faded in instead. A NullPointerException in
        // either path falls back to a plain toast.
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
            try {
                LinearLayout layout = (LinearLayout) toast.getView();
                TextView toastTV = (TextView) layout.getChildAt(0);
                toastTV.setTextSize(applyFontScale(18));
                toast.show();
            }catch (NullPointerException ex) {
                toast.show();
            }
        }else{
            try {
                TextView toastTV = PICmobileApp.instance.getCurrentActivity().findViewById(R.id.custom_toast_textview);
                toastTV.setTextSize(applyFontScale(18));

                // duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG (1) and is used here as
                // seconds. The text stays for 0*1000+2500 = 2.5 s or 3.5 s after the fade-in.
                showFadingText(toastTV, localTxt, duration);
            }catch (NullPointerException ex) {
                toast.show();
            }
        }
    }

    /**
     * Decodes the image file with the largest power of 2 sample size that keeps
     * both dimensions at least as large as the requested ones.
     *
     * @see #decodeSampled(File, int)
     * @param imgFile The image file
     * @param reqWidth The requested minimum width
     * @param reqHeight The requested minimum height
     * @return The decoded bitmap, or null if the file was not found
     */
    public static Bitmap decodeScaledBitmap(File imgFile, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options;

        try {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only the bounds are read here; no pixel memory is allocated. A file that cannot be
            // decoded leaves outWidth/outHeight at -1, so the loop never runs and the sample size
            // stays 1.
            try (FileInputStream in = new FileInputStream(imgFile)) {
                BitmapFactory.decodeStream(in, null, options);
            }

            int width = options.outWidth;
            int height = options.outHeight;
            int sampleSize = 1;

            // Doubles the sample size only while halving again still keeps both dimensions at or
            // above the request. Example: a 4000x3000 image with a 1000x700 request gives 1, 2, 4
            // (1000x750); 8 would give 500x375, so 4 is used.
            while (width / sampleSize / 2 >= reqWidth && height / sampleSize / 2 >= reqHeight) {  // calculate the largest inSampleSize value that is a power of 2 and keeps both
                sampleSize *= 2;                                                     // height and width larger than the requested height and width.
            }

            // Fresh options so inJustDecodeBounds is false again; otherwise the second decode
            // would return null instead of a bitmap.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;

            try (FileInputStream in = new FileInputStream(imgFile)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static SpannableStringBuilder htmlToSpannable(String html)
    {
        return parseHtml(html, dipToScaledPx(12));
    }

    /**
     * This method takes as input a string of HTML code and returns a SpannedStringBuilder
     * with the processed string.
     *
     * @param html HTML text
     *
     * @see SpannableStringBuilder
     * @return A SpannedStringBuilder instance parsed from the initial HTML text
     */
    @SuppressLint("DefaultLocale")
    public static SpannableStringBuilder parseHtml(String html, float originalSize)
    {
        boolean hasMonospace = false;
        boolean hasSmall = false;

        // simple fixes for bad html
        html = html.replace("<br/>", "\n").replace("<br />", "\n");

        // just take care of the unnecessary check here if there is no html
        if(!html.contains("<")) {
            return new SpannableStringBuilder(html);
        }

        int boldCount = 0;
        int italicCount = 0;
        int underlineCount = 0;
        int colorCount = 0;
        int monoSpace = 0;
        int smallCount = 0;
        int color = 0;


        // strip the monospace font tags; monospace is then applied to the whole text
        if(html.contains("face=\"monospace\"")) {
            hasMonospace = true;
            html = html.replace("<font face=\"monospace\" >", "").replace("<font face=\"monospace\">", "").replace("</font></small>", "</small>");
        }

        // With monospace present, the <small> tags are dropped, and a size of 80% of originalSize
        // is applied to the whole text instead.
        if(hasMonospace && html.contains("<small>")) {
            html = html.replace("<small>", "").replace("</small>", "");
            hasSmall = true;
        }

        SpannableStringBuilder buff = new SpannableStringBuilder();
        SpannableStringBuilder str = new SpannableStringBuilder();
        // use a stringbuffer to easily remove characters
        StringBuilder localH = new StringBuilder(html);

        do {
            if (!localH.toString().startsWith("<")) {
                int indexOfNextTag = localH.indexOf("<");
                if (indexOfNextTag < 0)
                    indexOfNextTag = localH.length();
                // append all characters up to the first inline HTML tag
                buff.append(localH.substring(0, indexOfNextTag));
                // remove all characters from the original html
                localH.replace(0, indexOfNextTag, "");
            } else {
                // Tag matching ignores case, so <B> and <b> count the same. Any other tag,
                // including <font> without color, is copied through as literal text one character
                // at a time.
                boolean condition = localH.toString().toLowerCase().startsWith("<b>");
                condition = condition | localH.toString().toLowerCase().startsWith("<i>");
                condition = condition | localH.toString().toLowerCase().startsWith("<u>");
                condition = condition | localH.toString().toLowerCase().startsWith("<font color=");
                condition = condition | localH.toString().toLowerCase().startsWith("<small>");
                condition = condition | localH.toString().toLowerCase().startsWith("<monospace>");
                condition = condition | localH.toString().toLowerCase().startsWith("</b>");
                condition = condition | localH.toString().toLowerCase().startsWith("</i>");
                condition = condition | localH.toString().toLowerCase().startsWith("</u>");
                condition = condition | localH.toString().toLowerCase().startsWith("</font>");
                condition = condition | localH.toString().toLowerCase().startsWith("</small>");
                condition = condition | localH.toString().toLowerCase().startsWith("</monospace>");

                if (condition) {
                    if (localH.toString().toLowerCase().startsWith("<font color=")) {
                        // Maroon is the fallback when the color attribute cannot be found or
                        // parsed. A value without '#' gets one prepended, so "ff0000" is read as
                        // "#ff0000".
                        color = maroonColor;
                        try {
                            int startIndex = localH.indexOf("=\"") + 2;
                            int endIndex = localH.indexOf("\"", startIndex);
                            String tempColor = localH.substring(startIndex, endIndex);
                            if(!tempColor.startsWith("#")) {
                                tempColor = "#" + tempColor;
                            }
                            color = Color.parseColor(tempColor);
                        } catch (Exception e) {
                        }
                    }
                    // add format for previous text segment
                    if (buff.length() > 0)
                    {
                        // The color is the last one parsed. After a nested </font> the text keeps
                        // the inner color, not the outer one.
                        applySpans(boldCount, italicCount, underlineCount, monoSpace, smallCount, colorCount, color, buff);

                        // add buff to main string
                        str.append(buff);

                    }

                    // count opening and closing tags
                    boldCount += (localH.toString().toLowerCase().startsWith("<b>")) ? 1 : 0;
                    italicCount += (localH.toString().toLowerCase().startsWith("<i>")) ? 1 : 0;
                    underlineCount += (localH.toString().toLowerCase().startsWith("<u>")) ? 1 : 0;
                    colorCount += (localH.toString().toLowerCase().startsWith("<font color=")) ? 1 : 0;
                    smallCount += (localH.toString().toLowerCase().startsWith("<small>")) ? 1 : 0;
                    monoSpace += (localH.toString().toLowerCase().startsWith("<monospace>")) ? 1 : 0;

                    boldCount -= (localH.toString().toLowerCase().startsWith("</b>")) ? 1 : 0;
                    italicCount -= (localH.toString().toLowerCase().startsWith("</i>")) ? 1 : 0;
                    underlineCount -= (localH.toString().toLowerCase().startsWith("</u>")) ? 1 : 0;
                    colorCount -= (localH.toString().toLowerCase().startsWith("</font>")) ? 1 : 0;
                    smallCount -= (localH.toString().toLowerCase().startsWith("</small>")) ? 1 : 0;
                    monoSpace -= (localH.toString().toLowerCase().startsWith("</monospace>")) ? 1 : 0;

                    // Replace the inline HTML tag and new buffer
                    localH = localH.replace(0, localH.indexOf(">") + 1, "");

                    buff = new SpannableStringBuilder();
                }
                else {
                    // This is not a supported html tag, so just append the current < char and move to the next character
                    buff.append(localH.substring(0, 1));
                    localH = localH.replace(0, 1, "");
                }
            }
        } while (localH.length() > 0);

        // flush the remaining buffer
        if(buff.length() > 0) {
            applySpans(boldCount, italicCount, underlineCount, monoSpace, smallCount, colorCount, color, buff);
            str.append(buff);
        }

        if(hasMonospace) {
            TextAppearanceSpan monospaceSpan;
            if(hasSmall) {
                monospaceSpan = new TextAppearanceSpan("monospace", Typeface.NORMAL, (int) (originalSize * 0.8f), null, null);
            } else {
                monospaceSpan = new TextAppearanceSpan("monospace", Typeface.NORMAL, (int) originalSize, null, null);
            }

            str.setSpan(monospaceSpan, 0, str.length(), 0);
        }

        return str;
    }

    /**
     * Returns the path of a cached file, or downloads it if it is not cached yet.
     *
     * @param host Prefix for the download request
     * @param args [0] String in the format "SystemId,FileId", [1] Extension to use, if any.
     * @return File path of the cached or downloaded file.
     */
    public static String openOrDownloadFile(String host, String... args)
    {
        // args[0] must be "SystemId,FileId". The file is cached under FileId, and the full args[0]
        // is appended to host for the download.
        String[] fileInfo = args[0].split(",");
        FileCache fileCache;
        if(args.length > 1)
            fileCache = new FileCache(args[1]);
        else
            fileCache = new FileCache("pdf");

        File f = fileCache.getFile(fileInfo[1]);
        if(f == null) {
            return fileCache.fetchFile(host + args[0], fileInfo[1]);
        } else {
            return f.getAbsolutePath();
        }

    }
    public static int dipToPixels(final int dimensionInDp) {
        final float scale
                = PICmobileApp.instance.getResources().getDisplayMetrics().density;
        // Plain density scaling with no theme font factor, unlike dipToScaledPx. Example: 10 dp at
        // density 2.0 gives 20 px.
        return (int) (dimensionInDp * scale);
    }

    /**
     * Returns the file extension for the file at fileName, without any query or escaped part.
     *
     * @param fileName The file to get the extension from
     * @return The extension, starting with the dot.
     */
    public static String getFileExtension(String fileName) {
        // A name without '.' makes lastIndexOf return -1 and substring throw. The '?' and '%'
        // trimming is applied in that order, so ".pdf?x=1" gives ".pdf".
        String rExtension = fileName.substring(fileName.lastIndexOf("."));
        if (rExtension.contains("?")) {
            rExtension = rExtension.substring(0, rExtension.indexOf("?"));
        }
        if (rExtension.contains("%")) {
            rExtension = rExtension.substring(0, rExtension.indexOf("%"));
        }
        return rExtension;
    }

    /**
     * A convenient wrapper for HtmlCompat#fromHtml(String, int), with the FROM_HTML_MODE_LEGACY constant.
     *
     * @see HtmlCompat
     * @param html HTML-formatted string
     * @return A Spanned interface based on the HTML-formatted text.
     */
    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Calculates the perceived brightness of the color given by the color value.
     * The alpha value of the color is ignored.
     *
     * @return The luminance of the color.
     */
    private static int luminance(int color) {
        // Weighted perceived-brightness formula on 0..255 channels; result ranges 0..255. Example:
        // pure red (255,0,0) gives sqrt(255*255*0.241) ≈ 125, pure green gives about 211, and
        // white gives 255 because the weights sum to 1.0.
        return (int) Math.sqrt(
                Color.red(color) * Color.red(color) * .241 +
                Color.green(color) * Color.green(color) * .691 +
                Color.blue(color) * Color.blue(color) * .068);
    }

    /**
     * This method reads the contents of file and returns it as a byte array.
     *
     * @param file The file to read.
     * @return The byte[] with the file content.
     * @throws IOException If an error occurs while reading data from the file.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        final long length = file.length();
        // Files longer than Integer.MAX_VALUE bytes overflow this cast.
        final byte[] fileContent = new byte[(int) length];

        InputStream is = null;
        try {
            is = new FileInputStream(file);
            int n = 0;
            int off = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full or end
            // of file (-1) is reached. A short file then raises an IOException below.
            while (off < fileContent.length && (n = is.read(fileContent, off, fileContent.length - off)) >= 0) {
                off += n;
            }

            if (off < fileContent.length) {
                throw new IOException("Could not completely read file " + file.getName());
            }

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    if(AppUtils.debugMode) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return fileContent;
    }
}
