package dk.belnolor.PICmobile;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.belnolor.PICmobile.host.AppHost;
import dk.belnolor.PICmobile.host.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule public StandInServer server = new StandInServer();

    @Test
    public void launcherLogsOn() throws Exception {
        Activity activity = AppHost.launch();
        assertTrue(activity instanceof PICmobileActivity);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(activity).contains("User")));
        assertTrue(server.lastAppRequest().contains("<EventId>Logon</EventId>"));
    }
}
