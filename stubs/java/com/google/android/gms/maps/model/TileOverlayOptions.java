// Stand-in for Google Maps' TileOverlayOptions (see README.md).
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    private UrlTileProvider tileProvider;
    private float zIndex;

    public TileOverlayOptions tileProvider(UrlTileProvider provider) {
        tileProvider = provider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /**
     * Nothing is drawn here, so there is nothing to see through.
     */
    public TileOverlayOptions transparency(float transparency) {
        return this;
    }

    public UrlTileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }
}
