/*
 * Defines the base every ad network extends: a subclass reports whether it is ready and its
 * priority, attaches to an activity's view, and loads into a container while reporting through an
 * AdLoadListener.
 */
package com.calnovex.adhan;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network of the mediation that FallbackNetworkManager runs. A network chosen as a fallback
 * is linked back to the manager through fallbackListener and marked usedAsFallback before it
 * attaches. The activity lifecycle calls do nothing unless a network needs them.
 */
public abstract class FallbackNetwork {
	/**
	 * Null until the manager links this network in as a fallback.
	 */
	FallbackNetworkListener fallbackListener;
	boolean usedAsFallback;

	protected abstract boolean isReady();

	protected abstract boolean attachTo(Activity activity, View view);

	public abstract boolean loadInto(Activity activity, ViewGroup container, AdLoadListener listener);

	protected abstract int getPriority();

	public void onActivityStart(Activity activity) {
	}

	public void onActivityResume(Activity activity) {
	}

	public void onActivityStop(Activity activity) {
	}
}
