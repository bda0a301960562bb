/*
 * Loads image files into ImageViews off the main thread. DisplayImage tags the view with the path
 * and shows a cache hit at once. Otherwise it queues decodeFile on a pool of three threads. The
 * decoded bitmap is cached and posted to the main thread, where it is set only if the view's tag
 * still names the same path.
 */
package crystal.imageutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows image files in ImageViews. Files are decoded on background threads and kept in a memory
 * cache; a decoded image is set only if the view still waits for that path (its tag), so a
 * recycled list row never gets an earlier row's image.
 */
public class ImageLoader {

	/**
	 * Images are decoded at no less than this size in pixels, halving while both sides stay above
	 * it.
	 */
	public static final int REQUIRED_SIZE = 128;

	/**
	 * Posts finished decodes to the main thread, the only thread that may touch the views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * At most three files are decoded at once; further requests wait in the executor's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final LruCache<String, Bitmap> cache;

	public ImageLoader(Context context) {
		// an eighth of the heap, counted in bytes
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Bytes per row times rows, so the cache limit is counted in bytes: a 256x256
				// ARGB_8888 bitmap counts 1024 * 256 = 262144.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * Shows the image at path in imageView: at once when cached, else defaultImage (null clears
	 * the view) until the file is decoded. A file that cannot be decoded leaves defaultImage.
	 */
	public void DisplayImage(final String path, final ImageView imageView, Drawable defaultImage) {
		// The tag is set before the cache check, so an older pending load for this view that
		// finishes later sees a different tag and does not overwrite the view.
		imageView.setTag(path);
		Bitmap bitmap = cache.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(defaultImage);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap decoded = decodeFile(path);
				if (decoded == null)
					return;
				// The bitmap is cached even when the view has moved on to another path, so the
				// next request for this path is a hit.
				cache.put(path, decoded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread. A view that was reused for another path since
						// the request keeps its new image.
						if (path.equals(imageView.getTag()))
							imageView.setImageBitmap(decoded);
					}
				});
			}
		});
	}

	private static Bitmap decodeFile(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int scale = 1;
		// Doubles the sample size while one more halving still keeps both sides at REQUIRED_SIZE
		// or more. For 1000x600: 500 and 300 pass, 250 and 150 pass, then 125 fails. So scale is 4
		// and the decode is 250x150.
		while (bounds.outWidth / (scale * 2) >= REQUIRED_SIZE && bounds.outHeight / (scale * 2) >= REQUIRED_SIZE)
			scale *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The scale is always a power of two, so the decoder subsamples by exactly this factor.
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}
}
