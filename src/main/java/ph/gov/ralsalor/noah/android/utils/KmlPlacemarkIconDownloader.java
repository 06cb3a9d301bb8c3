/*
 * Shows placemark icons on an overlay, taking them from the image cache or fetching them on one
 * background thread. displayImage reads the cache through WebHelper; a cached bitmap is scaled and
 * handed to the overlay at once, otherwise the request is pushed onto a stack shared with the
 * worker thread, which is started on the first queued request. The worker pops requests newest
 * first and downloads each one. It posts a BitmapDisplayer to the UI thread only when the icon's
 * tag still equals the downloaded url. stopThread interrupts the worker.
 */
package ph.gov.ralsalor.noah.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Stack;

import ph.gov.ralsalor.noah.android.R;
import ph.gov.ralsalor.noah.android.overlays.UpdatableItemizedOverlay;
import ph.gov.ralsalor.noah.android.views.KmlIconBitmapDrawable;

public class KmlPlacemarkIconDownloader {
	private ImageIconQueue imageQueue = new ImageIconQueue();
	private Thread imageLoaderThread = new Thread(new ImageQueueManager());
	private final Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public KmlPlacemarkIconDownloader(Context context) {
		// The worker runs at the lowest priority and is not started here, only by the first
		// queueImage call.
		imageLoaderThread.setPriority(Thread.MIN_PRIORITY);
		WebHelper.initializeImageCache(context);
		this.context = context;
	}

	public void displayImage(String url, KmlIconBitmapDrawable icon,
			UpdatableItemizedOverlay overlay) {
		Bitmap bm = null;
		LogHelper.d("displayImage->url: " + url);
		// If reading the cache throws or yields no bitmap, bm stays null and the url is queued for
		// download.
		if (WebHelper.isInImageCache(url)) {

			try {
				bm = WebHelper.downloadImage(url).getBitmap();
				LogHelper.d("Image is in cache");
			} catch (IOException e) {
				LogHelper.e("Failed to load image from cache: " + url, e);
			}
		}
		if (bm == null) {
			queueImage(url, icon, overlay);
			LogHelper.d("perform imageque downloading");
		} else {
			bm = ImageHelper.scaleBitmap(context, bm);
			KmlIconBitmapDrawable icon1 = new KmlIconBitmapDrawable(context, bm);
			overlay.updateDrawable(icon1);
			LogHelper.d("displaying from cache");
		}

	}

	public void stopThread() {
		imageLoaderThread.interrupt();
	}

	private void queueImage(String url, KmlIconBitmapDrawable icon,
			UpdatableItemizedOverlay overlay) {
		ImageIconRef p = new ImageIconRef(url, icon, overlay);
		synchronized (imageQueue.imageRefs) {
			// Any earlier pending request for the same icon object (compared by identity) is
			// dropped, so only the newest url per icon stays queued; notifyAll wakes a worker
			// blocked in wait.
			imageQueue.Clean(icon);
			imageQueue.imageRefs.push(p);
			imageQueue.imageRefs.notifyAll();
		}

		// A thread can be started once, so only the NEW state starts it; after it ends it is never
		// restarted.
		if (imageLoaderThread.getState() == Thread.State.NEW)
			imageLoaderThread.start();
	}

	private class ImageIconQueue {
		private Stack<ImageIconRef> imageRefs = new Stack<ImageIconRef>();

		public void Clean(KmlIconBitmapDrawable icon) {
			// i advances only when nothing is removed, because removal shifts the next element
			// into slot i: [A,B,A] with icon A becomes [B,A] at i=0, keeps B, then removes A,
			// leaving [B].
			for (int i = 0; i < imageRefs.size();) {
				if (imageRefs.get(i).getIcon() == icon)
					imageRefs.remove(i);
				else
					++i;
			}
		}
	}

	private class ImageIconRef {
		private String url;
		private KmlIconBitmapDrawable icon;
		private UpdatableItemizedOverlay overlay;

		public ImageIconRef(String url, KmlIconBitmapDrawable icon,
				UpdatableItemizedOverlay overlay) {
			this.url = url;
			this.icon = icon;
			this.overlay = overlay;
		}

		/**
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}

		/**
		 * @return the icon
		 */
		public KmlIconBitmapDrawable getIcon() {
			return icon;
		}

		/**
		 * @return the overlay
		 */
		public UpdatableItemizedOverlay getOverlay() {
			return overlay;
		}

	}

	private class ImageQueueManager implements Runnable {

		@Override
		public void run() {
			try {
				while (true) {
					synchronized (imageQueue.imageRefs) {
						if (imageQueue.imageRefs.size() == 0) {
							// wait releases the lock until notifyAll; an interrupt here throws
							// InterruptedException and ends run.
							imageQueue.imageRefs.wait();
						}
					}
					if (imageQueue.imageRefs.size() != 0) {
						ImageIconRef imageToLoad;
						synchronized (imageQueue.imageRefs) {
							// Stack.pop serves the most recently queued request first.
							imageToLoad = imageQueue.imageRefs.pop();
						}

						Bitmap bmp = null;
						// The tag is compared with the url after the download, so a bitmap for an
						// icon since retagged, or with a null tag, is dropped; the cast expects a
						// String tag.
						Object tag = imageToLoad.getIcon().getTag();
						if (imageToLoad.getUrl() != null
								&& imageToLoad.getUrl().trim().length() > 0) {
							try {
								bmp = WebHelper.downloadImage(
										imageToLoad.getUrl()).getBitmap();

							} catch (IOException e) {
								LogHelper.e("NOAH", "Failed to download image: "
										+ imageToLoad.url, e);
							} catch (Exception e) {
								LogHelper
										.e("NOAH",
												"Exception occur in downloading the image: "
														+ imageToLoad.url, e);
							}
						}

						if (bmp != null && tag != null
								&& ((String) tag).equals(imageToLoad.getUrl())) {
							BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
									bmp, imageToLoad.getIcon(),
									imageToLoad.getOverlay());
							Activity a = (Activity) imageToLoad.getIcon()
									.getContext();
							a.runOnUiThread(bmpDisplayer);
						}
					}
					// interrupted() also clears the flag; it is checked once per loop pass.
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}

	}

	private class BitmapDisplayer implements Runnable {
		Bitmap bm;
		KmlIconBitmapDrawable icon;
		UpdatableItemizedOverlay overlay;

		public BitmapDisplayer(Bitmap b, KmlIconBitmapDrawable i,
				UpdatableItemizedOverlay o) {
			bm = b;
			icon = i;
			overlay = o;
		}

		@Override
		public void run() {
			// Runs on the UI thread; with no bitmap and no icon it falls back to the red_dot
			// drawable.
			if (bm != null) {
				bm = ImageHelper.scaleBitmap(context, bm);
				icon = new KmlIconBitmapDrawable(context, bm);

				overlay.updateDrawable(icon);
				LogHelper.d("displaying the downloaded icon");
			} else if (icon == null) {
				icon = new KmlIconBitmapDrawable(context,
						ImageHelper.drawableToBitmap(context.getResources()
								.getDrawable(R.drawable.red_dot)));
				overlay.updateDrawable(icon);
			}
		}

	}
}
