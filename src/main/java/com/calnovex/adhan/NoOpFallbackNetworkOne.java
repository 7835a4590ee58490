/*
 * Network with no behavior: every readiness, attach and load query answers false, nothing passed
 * in is touched, and the priority handed to callers is 0.
 */
package com.calnovex.adhan;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpFallbackNetworkOne extends FallbackNetwork {
    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean attachTo(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean loadInto(Activity activity, ViewGroup container, AdLoadListener listener) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}
