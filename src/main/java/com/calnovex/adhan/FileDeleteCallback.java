/*
 * Keeps the entry's URI and file path across the background delete, so the result can update that
 * entry once FileDeleteTask finishes.
 */
package com.calnovex.adhan;

/**
 * Ends AudioCacheService.deleteCached on the UI thread: a deleted file leaves its entry not playable
 * and READY, as deleteCached does for a file that is already gone, and is broadcast as DELETED; a
 * file that could not be deleted is broadcast as an ERROR.
 */
final class FileDeleteCallback {

	private final AudioCacheService service;
	private final String fromUri;
	private final String path;

	FileDeleteCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	void onFileDeleted(boolean deleted) {
		if (deleted) {
			// Playable is cleared before the status changes, so the entry is already not playable
			// when it reports READY.
			service.setPlayable(fromUri, false);
			service.setStatus(fromUri, CacheState.READY);
			service.broadcastDeleted(fromUri, path);
		} else {
			service.broadcastFileError(path);
		}
	}
}
