// Stand-in for Google Maps' MapView (Google Play services is not served): an empty FrameLayout holding one GoogleMap; no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public GoogleMap getMap() {
        return map;
    }
}
