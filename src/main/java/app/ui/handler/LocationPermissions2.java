package app.ui.handler;

public final class LocationPermissions2 {
    /**
     * The two foreground location permissions plus background location.
     */
    public static final String[] backgroundPermissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"};
    /**
     * Coarse and fine location only.
     */
    public static final String[] locationPermissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
}
