package ca.pellador.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import ca.pellador.app.net.Http;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Minimal async image loader with an LRU cache.
 * Failures are remembered per session so a dead logo URL is fetched at most once
 * instead of on every row rebind.
 */
public final class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> failed = Collections.synchronizedSet(new HashSet<>());

    /**
     * The budget is 16 MiB of decoded pixels, measured by getByteCount, not by download size.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static ImageLoader get() {
        return INSTANCE;
    }

    public void load(String url, ImageView view, int placeholderRes) {
        // Set before any early return so a pending download for the view's previous URL cannot
        // paint over it.
        view.setTag(url);
        // A URL in failed stays on the placeholder for the rest of the process; nothing removes
        // it.
        if (url == null || url.isEmpty() || failed.contains(url)) {
            view.setImageResource(placeholderRes);
            return;
        }
        Bitmap cached = cache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(placeholderRes);
        pool.execute(() -> {
            Bitmap bmp = fetch(url);
            if (bmp == null) {
                // Any failure, including an undecodable image, marks the URL failed for good.
                failed.add(url);
                return;
            }
            cache.put(url, bmp);
            main.post(() -> {
                // The view may have been rebound to another row by the time the
                // download finishes; only paint if it still wants this image.
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(bmp);
                }
            });
        });
    }

    private static Bitmap fetch(String url) {
        // Reads at most 4 MiB of image data.
        try (InputStream in = Http.open(url, null)) {
            byte[] data = Http.readBytes(in, 4 << 20);
            return decode(data);
        } catch (Throwable e) {
            return null;
        }
    }

    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sample = 1;
        // Halves while the result stays at least 160x90. Example: 1920x1080 gives sample 8,
        // decoding to 240x135.
        while (bounds.outWidth / (sample * 2) >= 160 && bounds.outHeight / (sample * 2) >= 90) {
            sample *= 2;
        }
        BitmapFactory.Options real = new BitmapFactory.Options();
        real.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, real);
    }
}
