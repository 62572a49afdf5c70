// Stand-in for Google Maps' TileOverlay (see README.md): it keeps its tile provider, z-index
// and visibility. With no renderer there is no tile cache to clear, and nothing to remove it from.
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final UrlTileProvider tileProvider;
    private final float zIndex;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.getTileProvider();
        zIndex = options.getZIndex();
    }

    public void clearTileCache() {}

    public void remove() {}

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getZIndex() {
        return zIndex;
    }
}
