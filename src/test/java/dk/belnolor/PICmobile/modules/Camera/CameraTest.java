/*
 * Tests the camera and gallery screens opened from the main menu after a log-on: taking and
 * choosing photos into the grid, uploading them to /filestore/UploadSrv, shrinking a large one,
 * opening server and local images in a viewer, and deleting one by long press. The test plays the
 * camera and picker apps itself: it reads the next started intent, writes or pads a JPEG where the
 * intent points, and returns the result. open, choose, grid, item, file and jpeg are the shared
 * steps; file maps the app's content URIs back to cache files, so the test can write into them and
 * compare their bytes.
 */
package dk.belnolor.PICmobile.modules.Camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.imageio.ImageIO;

import app.dal.ServerClient;
import dk.belnolor.PICmobile.R;
import dk.belnolor.PICmobile.host.AppHost;
import dk.belnolor.PICmobile.host.StandInServer;
import media.CameraItem;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Rule public StandInServer server = new StandInServer();
    private Activity main;

    @Before
    public void logOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: an empty file decodes to null
        main = AppHost.launch();
        AppHost.logOn(main, "tester");
    }

    @Test
    public void takeUploadAndListAgain() throws Exception {
        CameraActivity camera = open("Camera");
        // the camera app left its file empty: no cell, nothing to upload
        AppHost.tapMenu(camera, "Take");
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(0, grid(camera).getCount());
        AppHost.tapMenu(camera, "Take");
        IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Writes the photo to the file behind EXTRA_OUTPUT before returning OK, so the app finds
        // real image data.
        Files.write(file(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), jpeg());
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(1, grid(camera).getCount());

        AppHost.tapMenu(camera, "Upload");
        assertTrue(AppHost.waitFor(camera::isFinishing));
        // The trailing & makes sure the username is exactly tester and not a longer name that
        // starts with it.
        assertTrue(server.requests("/filestore/UploadSrv").get(0).uri.contains("notekey=N1001&username=tester&"));
        AppHost.returnResult(camera, main);
        // waitFor polls, because the event text appears only after the app has handled the result.
        assertTrue(AppHost.waitFor(() -> AppHost.texts(main).contains("Event: CameraFinishOK")));

        AppHost.tap(main, "Main menu");
        CameraActivity gallery = open("Gallery");
        assertTrue(AppHost.waitFor(() -> grid(gallery).getCount() == 1));
        // In the gallery, the uploaded photo comes back from the server, so its item is not local.
        assertFalse(item(gallery, 0).local);
    }

    @Test
    public void largeImageIsUploadedReduced() throws Exception {
        CameraActivity camera = open("Camera");
        // 6 << 20 is 6 MiB; with a picked file that large, Upload shows a dialog whose positive
        // button is then pressed.
        choose(camera, 6 << 20);
        AppHost.tapMenu(camera, "Upload");
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(camera::isFinishing));
        // 1 << 20 is 1 MiB; the body sent must be smaller, so it cannot be the padded file itself.
        assertTrue(server.requests("/filestore/UploadSrv").get(0).body.length < (1 << 20));
    }

    @Test
    public void galleryShowsAndOpensServerImages() throws Exception {
        byte[] photo = jpeg();
        // Uploads through the app's ServerClient directly, so the gallery has one server image
        // without going through the camera screen.
        ServerClient.postBinaryString(ServerClient.selectHost() + "/filestore/UploadSrv?notekey=N1001&username=tester&timestamp=1&filetype=jpg", photo);
        CameraActivity gallery = open("Gallery");
        assertTrue(AppHost.waitFor(() -> grid(gallery).getCount() == 1));
        // The gallery's bottom toolbar must hold a single item.
        assertEquals(1, ((androidx.appcompat.widget.Toolbar) gallery.findViewById(R.id.toolbar_bottom)).getMenu().size());

        // Passes a null view, so the click must be handled from the position alone.
        grid(gallery).performItemClick(null, 0, 0);
        assertTrue(AppHost.waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null));
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        // The viewer's URI must point at a cache file holding exactly the uploaded bytes.
        assertArrayEquals(photo, Files.readAllBytes(file(view.getData()).toPath()));
    }

    @Test
    public void chooseAndOpenLocalImage() throws Exception {
        CameraActivity camera = open("Camera");
        // Size 0 keeps the JPEG as written, since Math.max makes the padding empty.
        choose(camera, 0);
        assertTrue(item(camera, 0).local);

        grid(camera).performItemClick(null, 0, 0);
        Intent view = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // imageFiles is read from the activity to find the local copy of the pick, which the
        // viewer's URI must point at.
        File picked = camera.imageFiles.values().iterator().next();
        assertEquals(picked, file(view.getData()));

        // Back: nothing is sent and the camera folder is cleared.
        AppHost.tapMenu(camera, "Back");
        AppHost.returnResult(camera, main);
        assertFalse(picked.exists());
        assertFalse(server.lastAppRequest().contains("CameraFinishOK"));
    }

    @Test
    public void longPressDeletesLocalImage() throws Exception {
        CameraActivity camera = open("Camera");
        choose(camera, 0);
        File file = camera.imageFiles.values().iterator().next();

        // Calls the long-click listener directly; it must return true to show it handled the
        // press.
        assertTrue(grid(camera).getOnItemLongClickListener().onItemLongClick(grid(camera), null, 0, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirm button before the grid is counted.
        AppHost.idle();
        assertEquals(0, grid(camera).getCount());
        assertFalse(file.exists());
    }

    private CameraActivity open(String button) throws Exception {
        AppHost.tap(main, button);
        assertTrue(AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        // Both buttons must start CameraActivity for result with request code 2; the cast fails
        // otherwise.
        assertEquals(2, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        return (CameraActivity) AppHost.startNext(main);
    }


    /** Picks a photo in the picker app, its file padded to the given size. */
    private void choose(CameraActivity camera, int size) throws Exception {
        AppHost.tapMenu(camera, "Choose");
        IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.getAction());
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), jpeg());
        // Appends zeros up to the given size; when the JPEG is already larger, nothing is
        // appended. picked.length() is read after the first write.
        Files.write(picked.toPath(), new byte[Math.max(0, size - (int) picked.length())], StandardOpenOption.APPEND);
        // The pick result carries a file URI of the temporary file as its data.
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(1, grid(camera).getCount());
    }

    private static GridView grid(Activity camera) {
        return camera.findViewById(R.id.content_grid);
    }

    private static CameraItem item(Activity camera, int position) {
        return (CameraItem) grid(camera).getAdapter().getItem(position);
    }

    /** The file behind a content URI of the app's FileProvider ("cache" path: the cache folder). */
    private static File file(Uri uri) {
        // Strips the leading "/cache/" from the URI path, so a path of /cache/a/b.jpg maps to
        // a/b.jpg under the cache folder.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getPath().substring("/cache/".length()));
    }

    /** A small photo. */
    private static byte[] jpeg() throws Exception {
        // A 64x48 RGB image with a filled rectangle, small but a real JPEG that decodes.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(8, 8, 32, 24);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
