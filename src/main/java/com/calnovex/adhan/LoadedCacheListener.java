/*
 * Bridges cache status callbacks to the service: each status change for a URI is forwarded through
 * the receiver's service, so clients hear of it as a broadcast.
 */
package com.calnovex.adhan;

/**
 * Passes the state changes of a cache the loader receiver put in place on as STATUS_CHANGE
 * broadcasts.
 */
final class LoadedCacheListener implements CacheListener {

	private final AudioCacheLoaderReceiver receiver;

	LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String fromUri, CacheState status) {
		receiver.service.broadcastStatusChange(fromUri, status);
	}
}
