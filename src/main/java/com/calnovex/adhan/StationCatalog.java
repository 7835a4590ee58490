package com.calnovex.adhan;

/**
 * The catalog a TrackInfo station entry belongs to; the entry only keeps a reference to it.
 */
final class StationCatalog {
}
