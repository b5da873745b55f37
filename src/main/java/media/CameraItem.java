/*
 * One cell of the camera module's image grid: a local image not yet uploaded, or an image the
 * server holds. For local items `key` is the UUID under which CameraActivity keeps the file; for
 * server items it is the DownloadSrv query string built by ThumbnailLoadTask.
 */
package media;

import android.graphics.Bitmap;

public class CameraItem {

    public String key;
    public boolean local;
    public Bitmap thumbnail;

    public CameraItem(String key, boolean local, Bitmap thumbnail) {
        this.key = key;
        this.local = local;
        this.thumbnail = thumbnail;
    }

    /**
     * Frees the thumbnail's pixels; the item must not be shown afterwards.
     */
    public void recycle() {
        if (thumbnail != null && !thumbnail.isRecycled()) {
            thumbnail.recycle();
        }
        thumbnail = null;
    }
}
