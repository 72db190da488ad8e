/*
 * Shows a URL's image in imageView, taken from the loader's cache when present, otherwise the
 * default resource until the asynchronous download calls back.
 */
package jp.co.zenvanex.sdk;

import android.graphics.Bitmap;
import android.widget.ImageView;

class IconViewHolder extends ImageHolderBase implements ImageCallback {
	public ImageView imageView = null;
	private int defaultResourceId;

	/**
	 * imageView must be assigned before this call; a null url leaves the default image in place
	 * and sends no request.
	 */
	public void loadImage(ImageLoader imageLoader, String url, int defaultResourceId) {

		this.defaultResourceId = defaultResourceId;

		Bitmap image = imageLoader.getCachedImage(url);
		if (image == null) {
			imageView.setImageResource(this.defaultResourceId);
			if (url != null) {
				imageLoader.requestImage(url, this);
			}

		} else {
			imageView.setImageBitmap(image);
		}
	}
	@Override
	public void onImageLoaded(String url, Bitmap image) {
		if (image == null) {
			imageView.setImageResource(defaultResourceId);
		} else {
			imageView.setImageBitmap(image);
		}
	}
}
