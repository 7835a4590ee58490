/*
 * Lets a screen cancel its background work without knowing what type the task is.
 */
package com.calnovex.adhan;

/**
 * A running background task that a screen keeps in a field so it can cancel it. The loaders are
 * AsyncTasks, whose cancel(boolean) fulfils this.
 */
interface CancellableTask {

	boolean cancel(boolean mayInterruptIfRunning);
}
