package agency.aic.wpapp;

import android.content.Context;

import java.io.File;

/**
 * Maps an image URL to a file in the app's cache folder "images".
 */
class DiskCache {
    private final File folder;

    public DiskCache(Context context) {
        folder = new File(context.getCacheDir(), "images");
        folder.mkdirs();
    }

    public File getFile(String url) {
        return new File(folder, String.valueOf(url.hashCode()));
    }
}
