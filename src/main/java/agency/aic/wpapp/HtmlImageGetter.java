/*
 * Supplies images for Html.fromHtml text shown in a TextView. Each getDrawable call returns an
 * empty placeholder at once and starts an AsyncTask that loads the image off the UI thread.
 * Loading tries the memory cache, then the disk cache file, then downloads into that file and
 * decodes it down-sampled. Back on the UI thread the drawable is sized against the view's width
 * and put inside the placeholder. Both caches belong to this getter and are shared by all its
 * tasks.
 */
package agency.aic.wpapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HtmlImageGetter implements Html.ImageGetter {
    private final TextView textView;
    private final Context context;
    private final DiskCache diskCache;
    private final MemoryCache memoryCache = new MemoryCache();

    public HtmlImageGetter(TextView textView, Context context) {
        this.context = context;
        this.textView = textView;
        this.diskCache = new DiskCache(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Drawable getDrawable(String source) {
        final PlaceholderDrawable placeholder = new PlaceholderDrawable(context.getResources(), null);

        // A one-element array lets the anonymous task set a flag on this local; the flag belongs
        // to this call and marks sources whose path contains the smilies folder.
        final boolean[] smiley = {false};

        new AsyncTask<String, Void, Drawable>() {

            @Override
            protected void onPreExecute() {
            }

            private Bitmap decodeSampled(File file) {
                Bitmap bitmap = null;

                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // A missing cache file throws FileNotFoundException, which becomes a null
                    // result here; loadBitmap treats that null as a cache miss and downloads.
                    FileInputStream iStream = new FileInputStream(file);
                    BitmapFactory.decodeStream(iStream, null, options);
                    iStream.close();

                    // Worked case: 2400x1600 halves to 1200x800 (sample 2), then to 600x400
                    // (sample 4), and stops because 400 / 2 = 200 is below 300, so it decodes at
                    // about 600x400.
                    int sampleSize = 1;
                    int width = options.outWidth;
                    int height = options.outHeight;

                    // Halve the size while both sides stay at least 300 px.
                    while (width / 2 >= 300 && height / 2 >= 300) {
                        width /= 2;
                        height /= 2;
                        sampleSize *= 2;
                    }

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = sampleSize;
                    iStream = new FileInputStream(file);
                    Bitmap decoded = BitmapFactory.decodeStream(iStream, null, opts);
                    iStream.close();
                    bitmap = decoded;

                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return bitmap;
            }

            private Bitmap loadBitmap(String src) {

                // The lookup order is memory, then disk file, then network; a downloaded file goes
                // through the same sampled decode as a cached one.
                Bitmap result = memoryCache.get(src);
                if (result == null) {
                    File diskCacheFile = diskCache.getFile(src);
                    result = decodeSampled(diskCacheFile);

                    if (result == null) {
                        try {
                            InputStream iStream;

                            HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
                            conn.setConnectTimeout(30000);
                            conn.setReadTimeout(30000);
                            conn.setUseCaches(true);
                            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Android Lolipop Build/XXXXX) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
                            conn.setInstanceFollowRedirects(true);
                            iStream = conn.getInputStream();

                            // The response body goes straight into the cache file; a failed read
                            // removes the partial copy below, so the next load downloads again.
                            OutputStream oStream = new FileOutputStream(diskCacheFile);
                            try {
                                StreamUtils.copyStream(iStream, oStream);
                            } finally {
                                oStream.close();
                                conn.disconnect();
                            }

                            result = decodeSampled(diskCacheFile);

                        } catch (Throwable e) {
                            e.printStackTrace();
                            diskCacheFile.delete();

                            if (e instanceof OutOfMemoryError) {
                                memoryCache.clear();
                            }

                            result = null;
                        }
                    }
                }

                return result;
            }

            protected Drawable loadDrawable(String... params) {

                String src;
                Drawable result = null;

                // Null, empty and single-space sources skip loading and yield null, which
                // showDrawable ignores.
                if (params[0] != null && !params[0].equals("") && !params[0].equals(" ")) {
                    src = params[0];

                    if (src.contains("/wp-includes/images/smilies/")) {
                        smiley[0] = true;
                    }

                    // Any exception here leaves result null; a null bitmap still yields a
                    // BitmapDrawable, and showDrawable checks its intrinsic size before using it.
                    try {
                        Bitmap bitmap = loadBitmap(src);

                        result = new BitmapDrawable(context.getResources(), bitmap);
                    } catch (Exception e) {

                    }
                }

                return result;
            }

            protected void showDrawable(Drawable result) {
                if (result != null && result.getIntrinsicWidth() > 0 && result.getIntrinsicHeight() > 0) {
                    int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

                    int imWidth, imHeight;

                    // Smilies are shown smaller than other images.
                    if (smiley[0] == false) {
                        // densityDpi / 160 is integer division: 480 dpi gives 3 and 240 dpi gives
                        // 1, so sizes scale only by whole steps.
                        imWidth = densityDpi / 160 * result.getIntrinsicWidth();
                    } else {
                        // At 480 dpi a 21 px smiley becomes 3 * 21 / 3.5 = 18 px.
                        imWidth = (int) (densityDpi / 160 * result.getIntrinsicWidth() / 3.5);
                    }

                    int padding = densityDpi / 160 * 32;
                    int availableWidth = textView.getWidth() - padding;

                    // Images wider than a quarter of the usable width are stretched to the full
                    // usable width; e.g. a 1080 px view at 480 dpi has padding 96 and 984
                    // available, and a 100 px image scaled to 300 exceeds 246, so it becomes 984
                    // wide.
                    if (imWidth > availableWidth / 4) {
                        imWidth = availableWidth;
                    }

                    // The height keeps the source aspect ratio with truncating integer math, e.g.
                    // 984 * 75 / 100 = 738.
                    imHeight = imWidth * result.getIntrinsicHeight() / result.getIntrinsicWidth();

                    Rect rect = new Rect(0, 0, imWidth, imHeight);

                    result.setBounds(rect);
                    placeholder.setBounds(rect);
                    // getDrawable returned the placeholder to the text before this task finished,
                    // so changing its bounds and inner drawable here is what changes the image
                    // shown.
                    placeholder.drawable = result;

                    // Setting the text again makes the TextView lay out the new image.
                    textView.setText(textView.getText());
                }
            }

            @Override
            protected Drawable doInBackground(String... source) {
                return loadDrawable(source);
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                showDrawable(drawable);
            }

        }.execute(source);

        return placeholder;
    }

}
