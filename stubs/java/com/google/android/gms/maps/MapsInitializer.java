// Stand-in for Google Maps' MapsInitializer (Google Play services is not served): nothing to set up, always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns 0, Play services' ConnectionResult.SUCCESS. */
    public static int initialize(Context context) {
        return 0;
    }
}
