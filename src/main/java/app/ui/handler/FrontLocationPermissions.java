/*
 * Location permission arrays for the front screen: foreground only, and foreground plus background
 * location.
 */
package app.ui.handler;

import android.Manifest;

public final class FrontLocationPermissions {

    public static final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    public static final String[] backgroundLocationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
}
