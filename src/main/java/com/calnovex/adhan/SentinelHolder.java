/*
 * Holds the single shared SentinelToken, created when this class initializes.
 */
package com.calnovex.adhan;

final class SentinelHolder {
    public static final SentinelToken token = new SentinelToken((byte) 0);

    SentinelHolder() {
    }
}
