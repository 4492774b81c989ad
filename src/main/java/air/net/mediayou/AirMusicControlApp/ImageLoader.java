/*
 * Loads bitmaps from URLs with an Authorization header. It answers from a soft-reference cache
 * when it can; otherwise it fetches on a new thread and delivers the result through a Handler to
 * the thread that called load. The cache is static and guarded by the class lock, so all instances
 * share it, but each constructor replaces it with an empty map.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/*
 * Artwork Loader Class
 */
class ImageLoader {
	// Results
	private static HashMap<String, SoftReference<Bitmap>> cache;

	ImageLoader() {
		cache = new HashMap<>();
	}

	private Bitmap fetchBitmap(String image) {
		return decodeFromUrl(image); // On Network
	}

	/**
	 * Returns null on any failure, including a response that cannot be decoded into a bitmap.
	 */
	private Bitmap decodeFromUrl(String url) {
		Bitmap br = null;
		HttpURLConnection ul; // Conn
		
		try {
			ul = (HttpURLConnection) (new URL(url)).openConnection();
			// The Authorization header carries AppSettings.authorizationHeader.
			ul.setRequestProperty("Authorization", AppSettings.authorizationHeader); // Headers
			ul.setDoInput(true);
			ul.connect();
			br = BitmapFactory.decodeStream(ul.getInputStream()); // Read
		} catch (Exception ignored) {
		}

		return br;
	}

	Bitmap load(final String path, final ImageCallback callback, final int w, final int h) {
		Bitmap o;
		SoftReference<Bitmap> ref;
		synchronized (ImageLoader.class) {
			ref = cache.get(path);
		}
		if (ref != null) { // Cache
			// The garbage collector may have cleared the soft reference, in which case the image
			// is fetched again.
			o = ref.get();
			if (o != null) {
				return Bitmap.createScaledBitmap(o, w, h, true); // Display
			}
		}
		class ImageHandler extends Handler {
			private WeakReference<ImageLoader> reference;

			ImageHandler(ImageLoader loader) {
				reference = new WeakReference<>(loader);
			}

			@Override
			public void handleMessage(Message message) {
				// The weak reference lets the loader be collected; the callback is then skipped.
				ImageLoader loader = reference.get();

				if (loader != null) {
					callback.onLoaded((Bitmap) message.obj, path);// Cb
				}
			}
		}

		// Async
		final Handler handler = new ImageHandler(this);
		// The handler is bound to the calling thread's Looper, so load must run on a thread that
		// has one, and the callback runs there.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					Bitmap bitmap = fetchBitmap(path);
					// A failed fetch sends no message, so the callback never fires for that path.
					if (bitmap != null) {
						// Square images take the requested size
						int x = bitmap.getWidth();
						int y = bitmap.getHeight();
						// E.g. a 500×500 image with w=h=100 becomes 100×100, while a 300×200 one
						// keeps 300×200.
						if (x == y) {
							x = w;
							y = h;
						}
						Bitmap bmp = Bitmap.createScaledBitmap(bitmap, x, y, true);
						synchronized (ImageLoader.class) {
							cache.put(path, new SoftReference<>(bmp));
						}
						Message message = handler.obtainMessage(0, bmp);
						handler.sendMessage(message);
					}
				} catch (InterruptedException ignored) {
				}
			}
		}.start();
		return null;
	}

	// Interface Callback
	interface ImageCallback {
		void onLoaded(Bitmap imageBitmap, String url);
	}
}
