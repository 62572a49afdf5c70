// Stand-in for Google Maps' UrlTileProvider (see README.md): the app gives the URL of each
// tile of the given size; with no renderer, nothing here fetches it.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {

    public UrlTileProvider(int width, int height) {}

    public abstract URL getTileUrl(int x, int y, int z);
}
