package trinh.youremote.io;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps downloaded for the video lists, kept by url, shared by every adapter.
 */
public class ImagesCache {
    private static ImagesCache cache;
    private final LruCache<String, Bitmap> imagesWarehouse;

    private ImagesCache() {
        // an eighth of the heap, counted in kilobytes
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        imagesWarehouse = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImagesCache getInstance() {
        if (cache == null) {
            cache = new ImagesCache();
        }
        return cache;
    }

    public void addImageToWarehouse(String key, Bitmap value) {
        if (key != null && value != null && imagesWarehouse.get(key) == null) {
            imagesWarehouse.put(key, value);
        }
    }
}
