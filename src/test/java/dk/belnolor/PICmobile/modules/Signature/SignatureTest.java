/*
 * Checks the signature module end to end. After logon the main screen starts SignatureActivity,
 * and the test draws a stroke, clears it and sees Save refused. It then draws again and saves,
 * which uploads one file and finishes the activity, and the result handed back makes the app post
 * SignatureOK.
 */
package dk.belnolor.PICmobile.modules.Signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.host.AppHost;
import dk.belnolor.PICmobile.host.StandInServer;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    @Rule public StandInServer server = new StandInServer();

    @Test
    public void drawnSignatureIsUploaded() throws Exception {
        // AppHost answers permission requests with only what the host granted, so this must
        // precede launch for the camera request to succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity main = AppHost.launch();
        AppHost.logOn(main, "tester");
        AppHost.tap(main, "Signature");
        assertTrue(AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Activity signing = AppHost.startNext(main);
        assertTrue(signing instanceof SignatureActivity);

        View area = signing.findViewById(R.id.content_image);
        Runnable sign = () -> {
            long now = SystemClock.uptimeMillis();
            // Down, move and up with rising event times make one continuous stroke across the
            // signing area.
            area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 40, 0));
            area.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 120, 80, 0));
            area.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200, 30, 0));
        };
        sign.run();
        // after Clear, Save is refused until the user draws again
        AppHost.tapMenu(signing, "Clear");
        AppHost.tapMenu(signing, "Save");
        assertEquals("Please sign first", ((TextView) signing.findViewById(R.id.custom_toast_textview)).getText().toString());
        sign.run();
        AppHost.tapMenu(signing, "Save");
        // Save finishes the activity only after its upload, so the test waits rather than checking
        // at once.
        assertTrue(AppHost.waitFor(signing::isFinishing));

        List<AppServer.Request> uploads = server.requests("/filestore/UploadSrv");
        // One drawn signature gives exactly one upload, whose query carries the note key and the
        // user name and whose body is not empty.
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).uri.contains("notekey=N1001&username=tester&"));
        assertTrue(uploads.get(0).body.length > 0);
        // Hands the result to the main screen and idles so the app can send its event.
        AppHost.returnResult(signing, main);
        assertTrue(AppHost.waitFor(() -> server.lastAppRequest().contains("<EventId>SignatureOK</EventId>")));
    }
}
