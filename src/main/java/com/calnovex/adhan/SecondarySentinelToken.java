/*
 * Stateless token that only code in this package can construct.
 */
package com.calnovex.adhan;

public final class SecondarySentinelToken {
    private SecondarySentinelToken() {
    }

    SecondarySentinelToken(byte b) {
        this();
    }
}
