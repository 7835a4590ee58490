/*
 * An empty FrameLayout takes the slot where a failed ad view sat, so a fallback network can load
 * into the same position and size.
 */
package com.calnovex.adhan;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Swaps an ad view that failed for an empty container that the fallback network attaches to.
 */
final class AdViewReplacer {

	/**
	 * The container takes the old view's place and layout parameters in its parent. Nothing is
	 * replaced, and null returned, when the old view is in no layout or the network has no
	 * priority (0 or less).
	 */
	static View replace(View oldView, int priority) {
		ViewParent parent = oldView.getParent();
		if (priority <= 0 || !(parent instanceof ViewGroup)) {
			return null;
		}
		ViewGroup group = (ViewGroup) parent;
		// The index is read before removal so the container lands at the same position among its
		// siblings.
		int index = group.indexOfChild(oldView);
		FrameLayout container = new FrameLayout(oldView.getContext());
		group.removeViewAt(index);
		// The old view still holds its layout parameters after removal. Reusing them gives the
		// container the same size and margins.
		group.addView(container, index, oldView.getLayoutParams());
		return container;
	}
}
