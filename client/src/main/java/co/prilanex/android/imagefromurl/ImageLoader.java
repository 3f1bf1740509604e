package co.prilanex.android.imagefromurl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image in an ImageView. A web address is fetched off the UI thread, shown when it
 * arrives and kept for later calls; any other name is an image bundled in the assets as
 * name + ".png".
 */
public class ImageLoader {
	static final String TAG = "PrilaNexImageLoader";

	private static final Map<String, Bitmap> _cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static final ExecutorService _executor = Executors.newFixedThreadPool(2);

	private final Context _context;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	// The image each view was last asked to show, so that a late download does not replace it.
	private final Map<ImageView, String> _views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		_context = context;
	}

	/**
	 * stubId is an image resource shown until a download arrives, 0 for none.
	 */
	public void displayImage(String url, int stubId, ImageView imageView) {
		displayImage(url, stubId, imageView, 0);
	}

	/**
	 * requiredSize is the longer side in pixels that the image is scaled to, 0 to keep its size.
	 */
	public void displayImage(final String url, int stubId, final ImageView imageView, final int requiredSize) {
		// The key includes the size, so one address asked for at 0 and at 100 is cached twice, as
		// "a@0" and "a@100".
		final String key = url + "@" + requiredSize;
		// Recorded before any early return, so a download still pending for an earlier key on this
		// view is not shown over this one.
		_views.put(imageView, key);
		Bitmap bitmap = _cache.get(key);
		// Assets are read on the calling thread and cached under the same key as downloads.
		if (bitmap == null && !url.startsWith("http://") && !url.startsWith("https://")) {
			bitmap = load(null, url + ".png", requiredSize);
		}
		if (bitmap != null) {
			_cache.put(key, bitmap);
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (stubId != 0) {
			imageView.setImageResource(stubId);
		}
		_executor.execute(new Runnable() {
			public void run() {
				final Bitmap downloaded = load(url, null, requiredSize);
				// A failed load is not cached and leaves the stub in place, so a later call tries
				// again.
				if (downloaded == null) {
					return;
				}
				_cache.put(key, downloaded);
				_handler.post(new Runnable() {
					public void run() {
						// Shown only if the view was not given another image meanwhile; a view no
						// longer held elsewhere may have left the weak map, giving null.
						if (key.equals(_views.get(imageView))) {
							imageView.setImageBitmap(downloaded);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url, String asset, int requiredSize) {
		try {
			InputStream in = url != null ? new URL(url).openStream() : _context.getAssets().open(asset);
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (bitmap == null || requiredSize <= 0) {
				return bitmap;
			}
			// Keeps the aspect ratio: 400x200 with requiredSize 100 becomes 100x50.
			int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
			// Math.max keeps a thin side from reaching 0, which createScaledBitmap rejects: 1000x3
			// at 100 gives 100x1.
			return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * requiredSize / longer),
					Math.max(1, bitmap.getHeight() * requiredSize / longer), true);
		} catch (IOException ex) {
			Log.d(TAG, "Failed to load image " + (url != null ? url : asset) + ": " + ex);
			return null;
		}
	}
}
