/*
 * Fetches radio logos by file name, trying three hosts in turn, and keeps scaled results in a
 * static soft-reference cache keyed by that name. load answers at once from the cache; otherwise
 * it returns null and fetches on a new thread. The w×h scaled bitmap is then posted to a Handler
 * that calls back on the thread that called load. The Handler reaches the loader through the
 * static instance field, which holds the most recently constructed loader.
 */
package air.net.mediayou.AirMusicControlApp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

// Radio Logo Loader
class RadioLogoLoader {
	// Results
	private static final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<>();
	private static RadioLogoLoader instance;

	RadioLogoLoader() {
		instance = this;
	}

	private static Bitmap loadLogo(String image) {
		return tryLogoServers(image); // On Network
	}
	
	// Tenta buscar de vários servidores de logos Radio
	private static Bitmap tryLogoServers(String filename) {
		// Each host gets a 2 s connect and a 2 s read timeout, and any exception is swallowed, so
		// the next host is tried whenever the previous one yields null; three unreachable hosts
		// cost about 6 s in connect timeouts alone.
		Bitmap result = null;
		
		// Servidor 1 (PRINCIPAL)
		try {
			String logo_link = "http://update.logo-host.example/logo/radio/" + filename;
			HttpURLConnection ul = (HttpURLConnection) (new URL(logo_link)).openConnection();
			ul.setConnectTimeout(2000); // 2s timeout
			ul.setReadTimeout(2000);
			ul.setDoInput(true);
			try {
				ul.connect();
				try (InputStream in = ul.getInputStream()) {
					result = BitmapFactory.decodeStream(in);
				}
			} finally {
				// Disconnecting in finally frees the connection whether decoding succeeded or
				// threw.
				ul.disconnect();
			}
		} catch (Exception ignored) {
		}
		
		// Servidor 2 (FALLBACK 1)
		if (result == null) {
			try {
				String logo_link = "http://data2.logo-host.example/logo/radio/" + filename;
				HttpURLConnection ul = (HttpURLConnection) (new URL(logo_link)).openConnection();
				ul.setConnectTimeout(2000);
				ul.setReadTimeout(2000);
				ul.setDoInput(true);
				try {
					ul.connect();
					try (InputStream in = ul.getInputStream()) {
						result = BitmapFactory.decodeStream(in);
					}
				} finally {
					ul.disconnect();
				}
			} catch (Exception ignored) {
			}
		}
		
		// Servidor 3 (FALLBACK 2)
		if (result == null) {
			try {
				String logo_link = "http://backup2.logo-mirror.example/logo/radio/" + filename;
				HttpURLConnection ul = (HttpURLConnection) (new URL(logo_link)).openConnection();
				ul.setConnectTimeout(2000);
				ul.setReadTimeout(2000);
				ul.setDoInput(true);
				try {
					ul.connect();
					try (InputStream in = ul.getInputStream()) {
						result = BitmapFactory.decodeStream(in);
					}
				} finally {
					ul.disconnect();
				}
			} catch (Exception ignored) {
			}
		}
		
		return result;
	}

	Bitmap load(final String path, final LogoCallback callback, final int w, final int h) {
		try {
			if (cache.containsKey(path)) { // Cache
				SoftReference<Bitmap> softRef = cache.get(path);
				// A key can map to a cleared soft reference; that case falls through to a fresh
				// fetch.
				Bitmap o = softRef != null ? softRef.get() : null;
				if (o != null) {
					return Bitmap.createScaledBitmap(o, w, h, true);
				}
			}
			class LogoHandler extends Handler {
				private WeakReference<RadioLogoLoader> reference;

				LogoHandler(RadioLogoLoader loader) {
					reference = new WeakReference<>(loader);
				}

				@Override
				public void handleMessage(Message message) {
					RadioLogoLoader loader = reference.get();

					if (loader != null) {
						callback.onLoaded((Bitmap) message.obj, path);// Cb
					}
				}
			}
			// Async
			final Handler handler = new LogoHandler(instance);
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(100);
						Bitmap bitmap = loadLogo(path);
						if (bitmap != null) {
							// Unlike ImageLoader, every logo is scaled to w×h, square or not.
							Bitmap bmp = Bitmap.createScaledBitmap(bitmap, w, h, true);
							cache.put(path, new SoftReference<>(bmp));
							Message message = handler.obtainMessage(0, bmp);
							handler.sendMessage(message);
						}
					} catch (InterruptedException ignored) {
					}
				}
			}.start();
		} //
		catch (Exception ignored) {
		}
		// null means the logo arrives later through the callback, or never if all three hosts
		// fail; creating the handler on a thread without a Looper throws into the outer catch, so
		// no fetch starts.
		return null;
	}

	// Interface to establish comm
	interface LogoCallback {
		void onLoaded(Bitmap imageBitmap, String url);
	}
}
