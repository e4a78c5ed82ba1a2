// Stand-in for the flowingcode Google Maps add-on's LatLon: a point in degrees.
package com.flowingcode.vaadin.addons.googlemaps;

import java.io.Serializable;

public class LatLon implements Serializable {
    private final double lat;
    private final double lon;

    public LatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%.5f, %.5f", lat, lon);
    }
}
