package com.mivorio.dev183678.app175554;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Loads the avatar images of the tweet rows. TweetAdapter takes a cached bitmap directly; for any
 * other URL it queues a LoadRequest and starts the loader thread, which downloads the image into
 * the cache and hands it to the request's target. The thread ends once the queue stays empty for
 * a second, and the adapter starts a new one on the same runnable when needed.
 */
public final class ImageLoader
{
	private static final int CACHED_IMAGES = 100;
	private static final int TIMEOUT_MILLIS = 15000;

	private static ImageLoader instance;

	/** Loaded images by URL */
	final BitmapCache cache = new BitmapCache();

	/** Images waiting for the loader thread */
	final BlockingQueue<LoadRequest> queue = new LinkedBlockingQueue<LoadRequest>();

	final Runnable loaderRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				LoadRequest request;
				while ((request = queue.poll(1, TimeUnit.SECONDS)) != null)
				{
					Bitmap bitmap = cache.get(request.url);
					if (bitmap == null)
					{
						bitmap = download(request.url);
						if (bitmap != null)
							cache.put(request.url, bitmap);
					}
					if (bitmap != null && request.target != null)
						request.target.onBitmapLoaded(bitmap);
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	};

	/** The loader thread; started by the adapter when it queues an image */
	Thread thread = new Thread(loaderRunnable);

	private ImageLoader()
	{
	}

	public static synchronized ImageLoader getInstance()
	{
		if (instance == null)
			instance = new ImageLoader();
		return instance;
	}

	/** Returns null when the image can't be read. */
	private static Bitmap download(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			try
			{
				return BitmapFactory.decodeStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/** Bitmaps by URL, the least recently used dropped first; safe for both threads. */
	static final class BitmapCache
	{
		private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(CACHED_IMAGES);

		boolean contains(String url)
		{
			return bitmaps.get(url) != null;
		}

		Bitmap get(String url)
		{
			return bitmaps.get(url);
		}

		void put(String url, Bitmap bitmap)
		{
			bitmaps.put(url, bitmap);
		}
	}

	/** One image to load: its URL and where it goes. */
	final class LoadRequest
	{
		String url;
		ImageTarget target;

		/** The byte is the marker argument of the compiled access constructor; it carries nothing. */
		LoadRequest(byte marker)
		{
		}
	}
}
