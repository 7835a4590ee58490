package com.calnovex.adhan;

/**
 * Stand-in (stubs/) for an outside ad network: never ready, shows no ad.
 */
public class TwelfthFallbackNetwork extends AdNetworkStandIn {
}
