/*
 * Static helper that sets an ImageView's image from a drawable resource id, loading it through the
 * given Resources.
 */
package com.calnovex.adhan;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Loads a drawable resource into an image view. Holds static helpers only.
 */
final class ImageLoader {

	static void loadInto(ImageView view, Resources resources, int drawableRes) {
		view.setImageDrawable(resources.getDrawable(drawableRes));
	}
}
