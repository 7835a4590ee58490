/*
 * Holds the single shared SecondarySentinelToken, created when this class initializes.
 */
package com.calnovex.adhan;

final class SecondarySentinelHolder {
    public static final SecondarySentinelToken token = new SecondarySentinelToken((byte) 0);

    SecondarySentinelHolder() {
    }
}
