/*
 * Mutable catalog entry holding name, url, genre, description and a tag list, linked to its owning
 * StationCatalog; strings start empty, not null.
 */
package com.calnovex.adhan;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo {
    final StationCatalog owner;
    String name = "";
    String url = "";
    String genre = "";
    String description = "";
    List tags = new ArrayList();

    TrackInfo(StationCatalog catalog, byte b) {
        this(catalog);
    }

    private TrackInfo(StationCatalog catalog) {
        this.owner = catalog;
    }
}
