/*
 * Caches images and serialized objects in two tiers: a byte-array LRU memory cache shared by every
 * instance, and a per-instance directory in external cache storage, or in internal cache storage
 * when external is not usable. Writes go through writeFile, which fills memory on request and
 * touches disk only while AppUtils.storageAllowed is set; reads check memory before disk. An image
 * missing from both tiers is fetched from the selected server through ServerClient on an
 * AsyncTask, stored in both tiers and shown in the given ImageView. Bitmaps are decoded in two
 * passes, first for bounds and then with a power-of-two sample size matched to the screen width or
 * to a caller's size.
 */
package app.dal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import dk.belnolor.PICmobile.PICmobileApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * FileCache
 * Used for requesting the images from the Server,
 * cached in memory and in local files
 *
 * Provide setters and getters
 *     for images and Serializable objects
 */

public class FileCache {
    /**
     * Static, so every instance shares one cache, which the first constructor call creates.
     * Entries are keyed by file name alone, so equal names in different subfolders share one
     * entry. The budget is counted in KiB.
     */
    private static LruCache<String, byte[]> memoryCache;
    /**
     * Directory for this instance's files, fixed in the constructor and used by every read, write
     * and delete below.
     */
    private File cacheDir;
    
    public FileCache(String subFolder) {
        if (memoryCache == null) {
            // The budget is one eighth of the maximum heap in KiB; for a 256 MiB heap that is
            // 262144 / 8 = 32768 KiB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            final int cacheSize = maxMemory / 8;

            memoryCache = new LruCache<String, byte[]>(cacheSize) {
                @Override
                protected int sizeOf(String key, byte[] bitmap) {
                    // Entries are weighed in whole KiB to match the budget, so an array under 1024
                    // bytes weighs 0 and does not count toward eviction.
                    return bitmap.length / 1024;
                }
            };
        }


        String storageLocation = null;

        // External cache storage is used only when media is mounted and the app returns a
        // directory for it; otherwise the internal cache directory is the fallback.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = PICmobileApp.instance.getExternalCacheDir();

            if (externalDir != null) {
                storageLocation = externalDir.getPath();
            }
        }

        if (storageLocation == null) {
            storageLocation = PICmobileApp.instance.getCacheDir().getPath();
        }

        // The layout is the cache root, then a fixed top folder, then subFolder, so instances with
        // different subfolders keep separate files.
        cacheDir = new File(storageLocation + File.separator + "PICmobile" + File.separator + subFolder);

        if (!cacheDir.exists()) {
            // A failed mkdirs is only logged; later disk writes into the missing directory then
            // fail inside writeFile and return an empty path.
            if(!cacheDir.mkdirs()) {
                Log.d("FileCache", "Unable to create directories");
            }
        }
    }
    
    /**
     * Null bitmaps are ignored. A bitmap wider than the view turns on adjustViewBounds so the view
     * can resize to the image's aspect ratio; before layout the view width is 0, so any bitmap
     * counts as wider. The view is changed directly, so this runs on the main thread.
     */
    private static void showBitmap(Bitmap bm, ImageView hostObj) {
        if (bm == null) {
            return;
        }

        if (bm.getWidth() > hostObj.getWidth()) {
            hostObj.setAdjustViewBounds(true);
        }

        hostObj.setImageBitmap(bm);
    }
    
    /**
     * The target width is the display width in pixels. When no WindowManager is available it falls
     * back to the image's own width, which gives a sample size of 1. Height is passed as 0, so
     * only width limits the result.
     */
    private static int calcSampleSize(BitmapFactory.Options bfo) {
        int realWidth = bfo.outWidth;

        WindowManager windowManager =
            (WindowManager) PICmobileApp.instance.getSystemService(Context.WINDOW_SERVICE);

        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();

            Point pt = new Point();

            display.getSize(pt);
            realWidth = pt.x;
        }

        return computeSampleSize(bfo, realWidth, 0);
    }
    
    private static int computeSampleSize(BitmapFactory.Options bfo, int reqWidth, int reqHeight) {
        final int height = bfo.outHeight;
        final int width = bfo.outWidth;
        int inSampleSize = 1;

        // With reqHeight 0 any positive height enters this branch, and height / 0 is float
        // infinity, which Math.round turns into Integer.MAX_VALUE, so the width ratio always wins
        // the min below.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            // Rounds the smaller ratio down to a power of two. A 2000-pixel-wide image on a
            // 1080-pixel screen gives round(1.85) = 2, log2(2) = 1, sample 2; a ratio of 3 gives
            // log2(3) = 1.58, truncated to 1, sample 2. An image under half the target width gives
            // ratio 0, log(0) is negative infinity and the result is 0, which BitmapFactory treats
            // like 1.
            inSampleSize = (int) (Math.pow(2, (int) (Math.log((Math.min(heightRatio, widthRatio))) / Math.log(2))));
        }

        return inSampleSize;
    }
    
    /**
     * The download and both cache writes run in doInBackground, off the main thread; decoding and
     * showing run in onPostExecute on the main thread. fileLoc is the cached file and path is its
     * directory.
     */
    private static void loadIconAsync(final String imageName, File fileLoc, File path, ImageView iv) {
        new AsyncTask<Void, byte[], byte[]>() {
            @Override
            protected byte[] doInBackground(Void... params) {
                byte[] data = null;

                try {
                    // Requests the icon under the server's /images/mobile/icons/ path; a
                    // connection failure comes back as null from fetchBytes. A successful download
                    // goes to memory and, when storage is allowed, to disk.
                    data = ServerClient.fetchBytes(
                        ServerClient.selectHost() + "/images/mobile/icons/" + imageName);

                    if (data != null) {
                        saveFile(imageName, data, path);
                    }
                } catch (Exception ex) {
                    Log.e("FileCache", "Error", ex);
                }

                return data;
            }

            @Override
            protected void onPostExecute(byte[] data) {
                Bitmap bm = null;

                // When the download gave nothing, a copy already on disk is decoded instead; if
                // neither exists or decoding fails, the view is left unchanged.
                if (data == null && fileLoc.exists()) {
                    bm = decodeFile(fileLoc.getAbsolutePath());
                } else if (data != null) {
                    bm = decodeBytes(data);
                }

                if (bm != null) {
                    showBitmap(bm, iv);
                }
            }
        }.execute();
    }
    
    /**
     * The first pass reads only the dimensions into bfo without allocating pixels; the second
     * decodes with the sample size they yield. Returns null when the file cannot be decoded.
     */
    private static Bitmap decodeFile(String filePath) {
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, bfo);

        bfo.inSampleSize = calcSampleSize(bfo);
        bfo.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, bfo);
    }
    
    /**
     * Same two-pass decode as decodeFile, working on an in-memory array.
     */
    private static Bitmap decodeBytes(byte[] bytes) {
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bfo);

        bfo.inSampleSize = calcSampleSize(bfo);
        bfo.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bfo);
    }
    
    /**
     * Same two-pass decode, but sized against the caller's width and height instead of the screen
     * width.
     */
    private Bitmap decodeScaled(byte[] bytes, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
    
    /**
     * Returns null while storage is disallowed. File.createTempFile inserts a generated part
     * between prefix and extension, needs a prefix of at least three characters, and creates the
     * empty file in cacheDir.
     */
    private File createTempFile(String filePrefix, String extension) throws IOException {
        if (AppUtils.storageAllowed) {
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }

            return File.createTempFile(filePrefix, extension, cacheDir);
        }

        return null;
    }
    
    /**
     * The memory cache is filled even when storageAllowed is off. Disk writes happen only when
     * storageAllowed is on. Returns the absolute path, or "" when nothing was written.
     */
    private static String writeFile(String fileName, byte[] bytes, File path, boolean saveInMemory) {
        if (saveInMemory) {
            // The memory entry is put before the disk write, so it stays even if that write fails
            // or storage is disallowed.
            memoryCache.put(fileName, bytes);
        }

        if (AppUtils.storageAllowed) {
            File fileHandle = new File(path, fileName);

            // try-with-resources closes the stream on both paths; any exception is printed and
            // falls through to the empty-string return.
            try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fileHandle))) {
                fos.write(bytes);
                fos.flush();

                return fileHandle.getAbsolutePath();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return "";
    }
    
    private static void saveFile(String fileName, byte[] bytes, File path) {
        // Always fills memory as well as disk; used for downloaded images.
        writeFile(fileName, bytes, path, true);
    }
    
    /**
     * Writes into this instance's directory, and the caller chooses whether memory is also filled.
     * The written path is discarded, so the caller cannot tell whether the disk write happened.
     */
    public void saveBytes(String fileName, byte[] bytes, boolean saveInMemory) {
        writeFile(fileName, bytes, cacheDir, saveInMemory);
    }
    
    /**
     * ObjectOutputStream needs the whole object graph to be Serializable; otherwise the exception
     * is caught and false is returned.
     */
    public boolean putObject(String name, Object object) {
        boolean success = true;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                oos.writeObject(object);
                oos.flush();

                // Serialized objects are kept on disk only and never in the memory cache. Nothing
                // written (storageAllowed off or a write error) counts as a failure.
                success = !writeFile(name, baos.toByteArray(), cacheDir, false).isEmpty();
            }

        } catch (Exception ex) {
            Log.d("FileCache", "", ex);
            success = false;
        }

        return success;
    }
    
    /**
     * Deletes the direct entries of this instance's directory while storage is allowed. A
     * non-empty subdirectory cannot be deleted and is only logged. The shared memory cache is left
     * as is, so readBytes can still return entries for deleted files.
     */
    public void clearDir() {
        if (AppUtils.storageAllowed) {
            File[] files = cacheDir.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (AppUtils.debugMode) {
                        Log.d("FileCache", "Deleting: " + file.getPath());
                    }

                    if (!file.delete())
                        Log.e("FileCache", "Unable to delete file: " + file.getAbsolutePath());
                }
            }
        }
    }
    
    public void removeFile(String fileName) {
        // Memory is cleared regardless of storageAllowed; the disk copy only while it is set.
        memoryCache.remove(fileName);

        if (AppUtils.storageAllowed) {
            File fileHandle = new File(cacheDir, fileName);

            if (fileHandle.exists()) {
                if (!fileHandle.delete())
                    Log.e("FileCache", "Unable to delete file: " + fileHandle.getAbsolutePath());
            }
        }
    }
    
    /**
     * Fetches host plus imgPath. A reply whose text contains "no file available", ignoring case,
     * is returned as that text and not written. Any other reply is written to disk only, and the
     * result is its absolute path, or an empty string when nothing was written. Null means the
     * fetch failed.
     */
    public String fetchFile(String imgPath, String fileName) {
        String result = null;

        try {
            byte[] data = ServerClient.fetchBytes(
                    ServerClient.selectHost() + imgPath);

            if (data != null) {
                // Decoded with the platform default charset only for the marker test; the bytes
                // written are the raw reply.
                result = new String(data);

                if (!(result.toLowerCase().contains("no file available"))) {
                    result = writeFile(fileName, data, cacheDir, false);
                }
            }
        } catch (Exception ex) {
            Log.e("FileCache", "Exception", ex);
        }

        return result;
    }
    
    /**
     * The URL is host plus imgPath plus fileName, so any separator between them must already be in
     * imgPath. Downloaded bytes go to memory and, when allowed, to disk under fileName; they are
     * returned, or null on failure.
     */
    public byte[] fetchAndSave(String imgPath, String fileName) {
        byte[] data = null;

        try {
            data = ServerClient.fetchBytes(
                    ServerClient.selectHost() + imgPath + fileName);

            if (data != null) {
                saveFile(fileName, data, cacheDir);
            }
        } catch (Exception ex) {
            Log.e("FileCache", "Exception", ex);
        }

        return data;
    }
    
    /**
     * Looks on disk only, whatever storageAllowed is, and never at memory; null when the file is
     * absent.
     */
    public File getFile(String fileName) {
        File file = new File(cacheDir, fileName);

        if (file.exists()) {
            return file;
        }

        return null;
    }
    
    /**
     * Memory is checked first, and then disk only when storageAllowed is on. A single read call may
     * return fewer bytes than the file size, in which case the tail stays zero.
     */
    public byte[] readBytes(String fileName) {
        byte[] bytes = memoryCache.get(fileName);

        if (bytes != null) {
            return bytes;
        }

        if (AppUtils.storageAllowed) {
            File file = new File(cacheDir, fileName);

            if (file.exists()) {
                try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(file))) {
                    // The file length is narrowed to int to size the array.
                    int fileSize = (int) file.length();

                    bytes = new byte[fileSize];

                    int bytesRead = is.read(bytes, 0, fileSize);

                    if (AppUtils.debugMode) {
                        Log.d("FileCache","Bytes read: " + bytesRead);
                    }
                } catch (Exception ex) {
                    Log.e("FileCache", "Error during getFile", ex);
                    // Any read error yields null rather than a partly filled array.
                    bytes = null;
                }
            }
        }

        return bytes;
    }
    
    /**
     * Looks in memory, then on disk, then downloads. Decoding in the first two cases runs on the
     * calling thread, which has to be the main thread since the view is updated directly. A cached
     * copy that fails to decode is removed from both tiers and downloaded again. The name gets
     * .png appended, so callers pass it without extension.
     */
    public void loadImage(String imageName, ImageView iv) {
        imageName += ".png";

        File fileLocation = new File(cacheDir, imageName);

        Bitmap bm;
        byte[] imageBytes = memoryCache.get(imageName);

        if (imageBytes != null) {
            bm = decodeBytes(imageBytes);
        } else if (fileLocation.exists()) {
            bm = decodeFile(fileLocation.getAbsolutePath());
        } else {
            loadIconAsync(imageName, fileLocation, cacheDir, iv);

            return;
        }

        if (bm == null) {
            removeFile(imageName);
            loadIconAsync(imageName, fileLocation, cacheDir, iv);
        } else {
            showBitmap(bm, iv);
        }
    }
    
    /**
     * Returns null while storage is disallowed, as createTempFile does; the same holds for
     * createPngFile.
     */
    public File createJpgFile(String filePrefix) throws IOException {
        return createTempFile(filePrefix, ".jpg");
    }
    
    public File createPngFile(String filePrefix) throws IOException {
        return createTempFile(filePrefix, ".png");
    }
    
    /**
     * Reads through readBytes, so a memory entry under the same name is used before the disk copy.
     * Any read or deserialization failure, including a class that cannot be found, returns null.
     */
    public Object getObject(String name) {
        byte[] bytes = readBytes(name);
        if (bytes == null) return null;

        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);

        ObjectInput objectInputStream = null;
        Object object;

        try {
            objectInputStream = new ObjectInputStream(bis);
            object = objectInputStream.readObject();
        } catch (Exception ex) {
            object = null;
        } finally {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
            } catch (IOException ignored) {
            }
        }

        return object;
    }
    
    public String getDirPath() {
        return cacheDir.getPath();
    }
    
    /**
     * Null when the name is in neither tier or the bytes cannot be decoded.
     */
    public Bitmap readScaledBitmap(String imgName, int reqWidth, int reqHeight) {
        byte[] bytes = readBytes(imgName);

        return (bytes == null) ? null : decodeScaled(bytes, reqWidth, reqHeight);
    }
    
    /**
     * The disk is checked regardless of storageAllowed, unlike readBytes.
     */
    public boolean hasCachedFile(String fileName) {
        // True for a memory entry even when its disk copy has been deleted.
        byte[] bytes = memoryCache.get(fileName);

        if (bytes != null) {
            return true;
        }

        return new File(cacheDir, fileName).exists();
    }
}
