/*
 * Fills image views with pictures named by grid items, reading them from a FileCache when present
 * and otherwise fetching them from the server path first. loadImage tags the view and starts one
 * of two AsyncTasks. Both decode a bitmap scaled to the loader's width and height in the
 * background, then set it on the main thread only if the view still exists and still carries the
 * same tag. The cache is static, so every loader shares the same "gridimages" store.
 */
package dk.belnolor.PICmobile.modules.Grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import dk.belnolor.PICmobile.R;

import app.dal.FileCache;

import java.lang.ref.WeakReference;

public class ImageLoader {
	/**
	 * Created by the first constructor call and reused after that; the static tasks read it
	 * directly.
	 */
	private static FileCache imageCache;
	private String imagesPath;
	private int width;
	private int height;
	public Context context;
	
	ImageLoader(Context context, String imagesPath, int width, int height) {
		this.context = context;
		this.imagesPath = imagesPath;
		this.width = width;
		this.height = height;
		
		if(imageCache == null)
			imageCache = new FileCache("gridimages");
	}
	
	void loadImage(String imageName, ImageView imageView) {
		// Reset to the placeholder first so a recycled view never shows a previous item's picture,
		// and null or empty names keep it. The tag names the file the view now waits for, so a
		// load started for an earlier item leaves the view alone.
		imageView.setImageResource(R.drawable.blank_icon);
		imageView.setTag(null);
		
		if(imageName != null && imageName.length() != 0) {
			// Item images are stored and requested as PNG, so "logo" becomes "logo.png".
			String filename = imageName + ".png";
			imageView.setTag(filename);
			
			if(imageCache.hasCachedFile(filename)) {
				CachedImageTask task = new CachedImageTask(imageView, filename, width, height);
				task.execute();
			} else {
				DownloadImageTask task = new DownloadImageTask(imageView, imagesPath, filename, width, height);
				task.execute();
			}
		}
	}
	
	static class CachedImageTask extends AsyncTask<Integer, Void, Bitmap> {
		/**
		 * Weak so that a pending read does not keep a discarded view alive; a collected view
		 * simply skips the update.
		 */
		private final WeakReference<ImageView> imageRef;
		private String fileName;
		private int width;
		private int height;
		
		CachedImageTask(ImageView imageView, String fileName, int width, int height) {
			imageRef = new WeakReference<>(imageView);
			this.fileName = fileName;
			this.width = width;
			this.height = height;
		}
		
		@Override
		protected Bitmap doInBackground(Integer... params) {
			return imageCache.readScaledBitmap(fileName, width, height);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null) {
				ImageView imageView = imageRef.get();
				if(imageView != null && fileName.equals(imageView.getTag()))
					imageView.setImageBitmap(result);
			}
		}
	}
	
	static class DownloadImageTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<ImageView> imageRef;
		private String serverPath;
		private String fileName;
		private int width;
		private int height;
		
		DownloadImageTask(ImageView imageView, String serverPath, String fileName, int width, int height) {
			imageRef = new WeakReference<>(imageView);
			this.serverPath = serverPath;
			this.fileName = fileName;
			this.width = width;
			this.height = height;
		}
		
		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap b;
			
			// A null from fetchAndSave is treated as a failed download, so the placeholder stays
			// in place.
			if(imageCache.fetchAndSave(serverPath, fileName) != null) {
				b = imageCache.readScaledBitmap(fileName, width, height);
			} else {
				b = null;
			}
			
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if(result != null) {
				ImageView imageView = imageRef.get();
				if(imageView != null && fileName.equals(imageView.getTag()))
					imageView.setImageBitmap(result);
			}
		}
	}
}
