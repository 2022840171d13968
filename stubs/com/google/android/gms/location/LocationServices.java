// Stand-in for Google Play services' LocationServices, which no registry here serves: the fused
// provider and geofencing entry points.
package com.google.android.gms.location;

public class LocationServices {
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
