/*
 * Runnable that starts a given animation on a view when run, referencing the view weakly so the
 * pending task does not keep it reachable.
 */
package com.calnovex.adhan;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class DelayedAnimationStarter implements Runnable {
    private final Animation animation;
    private final WeakReference viewRef;

    public DelayedAnimationStarter(View targetView, Animation animationToStart) {
        this.viewRef = new WeakReference(targetView);
        this.animation = animationToStart;
    }

    @Override
    public final void run() {
        View targetView = (View) this.viewRef.get();
        Animation animationToStart = this.animation;
        // A collected view, a null animation or a GONE view skips the start; an INVISIBLE view
        // still gets it.
        if (targetView != null && animationToStart != null && targetView.getVisibility() != View.GONE) {
            targetView.startAnimation(animationToStart);
        }
    }
}
