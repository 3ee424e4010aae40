/*
 * Permission lists for location requests: locationPermissions holds coarse and fine location, and
 * backgroundPermissions adds background location to those same two.
 */
package app.ui.handler;

import android.Manifest;

public final class HighTempLocationPermissions {
    public static final String[] backgroundPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    public static final String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
}
