/*
 * Adapts the cache's callback to AudioCacheService.broadcastStatusChange, passing the source URI
 * and the new state through unchanged.
 */
package com.calnovex.adhan;

/**
 * Passes the state changes of the service's own cache on as STATUS_CHANGE broadcasts.
 */
final class ServiceCacheListener implements CacheListener {

	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fromUri, CacheState status) {
		service.broadcastStatusChange(fromUri, status);
	}
}
