// Stand-in for the flowingcode GoogleMap add-on (a real map needs Google's servers): a box listing its markers.
package com.flowingcode.vaadin.addons.googlemaps;

import com.vaadin.flow.component.html.Div;

public class GoogleMap extends Div {
    private final Div header = new Div();
    private LatLon center = new LatLon(0, 0);
    private int zoom;

    // No Google server is reached, so the API key and the two optional settings are not used.
    public GoogleMap(String apiKey, String clientId, String language) {
        add(header);
        getStyle().set("overflow", "auto");
        showHeader();
    }

    public void setCenter(LatLon center) {
        this.center = center;
        showHeader();
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        showHeader();
    }

    public void addMarker(GoogleMapMarker marker) {
        add(marker);
    }

    // the first line shows the centre and zoom a map would use
    private void showHeader() {
        header.setText("(" + center + "), zoom " + zoom);
    }
}
