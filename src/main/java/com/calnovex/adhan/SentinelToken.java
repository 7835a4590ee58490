/*
 * Stateless token constructible only from within this package, through the byte overload.
 */
package com.calnovex.adhan;

public final class SentinelToken {
    private SentinelToken() {
    }

    SentinelToken(byte b) {
        this();
    }
}
