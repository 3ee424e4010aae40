/*
 * Holds the coarse and fine location permissions only.
 */
package app.ui.handler;

import android.Manifest;

public final class LocationPermissions {

    public static final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
}
