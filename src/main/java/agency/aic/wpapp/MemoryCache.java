package agency.aic.wpapp;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory by URL. Nothing fills it yet, so get returns null until something does.
 */
class MemoryCache {
    private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    public Bitmap get(String key) {
        return bitmaps.get(key);
    }

    public void clear() {
        bitmaps.clear();
    }
}
