package com.calnovex.adhan;

/**
 * Handed to FallbackNetwork.loadInto with the container an ad loads into. No network here loads
 * an ad, so nothing calls back on it.
 */
public interface AdLoadListener {
}
