/*
 * Shared arrays of Android location permissions: a foreground set and a set that adds background
 * location.
 */
package app.ui.handler;

import android.Manifest;

public final class AppLocationPermissions {

    public static final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Holds the same two entries as locationPermissions plus ACCESS_BACKGROUND_LOCATION, so a
     * check against it passes only when all three are granted.
     */
    public static final String[] backgroundLocationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
}
