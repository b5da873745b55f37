package dk.belnolor.PICmobile;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.Executor;

import app.dal.DrawerActivity;

/**
 * Application object: keeps the process-wide context and tracks the current screen and the main
 * (PICmobileActivity) screen for code that has no activity at hand.
 */
public class PICmobileApp extends Application {
    public static PICmobileApp instance;
    public static Context appContext;
    private DrawerActivity currentActivity;
    private static PICmobileActivity mainActivity;
    private Executor executor;
    private final Config config = new Config();

    /**
     * Font size of the current screen, "Normal", "Medium" or "Large" as the "Theme" setting.
     */
    public static class Config {
        public String fontSize = "Normal";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
    }

    /**
     * The activity last created or resumed; null after it is destroyed. A PICmobileActivity is
     * also kept as the main activity.
     */
    public DrawerActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(DrawerActivity activity) {
        currentActivity = activity;
        if (activity instanceof PICmobileActivity) {
            mainActivity = (PICmobileActivity) activity;
        }
    }

    public static PICmobileActivity getMainActivity() {
        return mainActivity;
    }

    public PICmobileActivity getActivity() {
        return mainActivity;
    }

    public DrawerActivity getDrawerActivity() {
        return currentActivity;
    }

    public Config getConfig() {
        if (currentActivity != null && currentActivity.theme != null) {
            config.fontSize = currentActivity.theme;
        }
        return config;
    }

    public Context getAppContext() {
        return this;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * Called on the request thread before every server request; nothing needs doing here.
     */
    public void onServerRequest() {
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }
}
