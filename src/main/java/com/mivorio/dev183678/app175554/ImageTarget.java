package com.mivorio.dev183678.app175554;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * The avatar view of one row and the URL it was bound to. A row view is reused for other tweets,
 * so a loaded image is set only while the view's tag still names this URL.
 */
public final class ImageTarget
{
	private final WeakReference<ImageView> viewRef;
	private final String url;

	public ImageTarget(ImageView view, String url)
	{
		this.viewRef = new WeakReference<ImageView>(view);
		this.url = url;
	}

	/** Called on the loader thread; sets the image on the main thread. */
	void onBitmapLoaded(final Bitmap bitmap)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				ImageView view = viewRef.get();
				if (view != null && url.equals(view.getTag()))
					view.setImageDrawable(new BitmapDrawable(view.getResources(), bitmap));
			}
		});
	}
}
