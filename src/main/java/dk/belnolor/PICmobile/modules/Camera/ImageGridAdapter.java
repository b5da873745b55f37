/*
 * Grid adapter that shows each `CameraItem` as a square thumbnail cell. It holds the caller's list
 * itself, not a copy, so `CameraActivity` edits `items` and then installs a fresh adapter through
 * `refreshGrid`. Local images get a different background drawable from images already on the
 * server.
 */
package dk.belnolor.PICmobile.modules.Camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import dk.belnolor.PICmobile.R;

import app.dal.AppUtils;

import java.util.ArrayList;

import media.CameraItem;

class ImageGridAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<CameraItem> items = new ArrayList<>();
    private int thumbnailSize;
    private int padding;

    ImageGridAdapter(Context context, ArrayList<CameraItem> items) {
        this.items = items;
        this.context = context;
        this.thumbnailSize = AppUtils.dipToScaledPx(100);
        this.padding = AppUtils.dipToScaledPx(1);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so the id is not meaningful and the grid's click handlers
        // look items up by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A new view gets padding, a fixed 100dp square size and FIT_CENTER only once. Recycled
        // views keep these and only receive the new tag, bitmap and background.
        if (convertView == null) {
            imageView = new AppCompatImageView(context);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            imageView = (ImageView) convertView;
        }
        CameraItem item = items.get(position);
        imageView.setTag(item.key);
        imageView.setImageBitmap(item.thumbnail);
        int idResource = item.local ? R.drawable.imageitemnew : R.drawable.imageitem;
        imageView.setBackgroundResource(idResource);

        return imageView;
    }
}
