package com.calnovex.adhan;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in (stubs/): the base of the outside ad networks' stand-ins. Their SDKs can't be had here,
 * so each one is never ready, never attaches and loads no ad.
 */
public class AdNetworkStandIn extends FallbackNetwork {
	@Override
	protected boolean isReady() {
		return false;
	}

	@Override
	protected boolean attachTo(Activity activity, View view) {
		return false;
	}

	@Override
	public boolean loadInto(Activity activity, ViewGroup container, AdLoadListener listener) {
		return false;
	}

	@Override
	protected int getPriority() {
		return 0;
	}
}
