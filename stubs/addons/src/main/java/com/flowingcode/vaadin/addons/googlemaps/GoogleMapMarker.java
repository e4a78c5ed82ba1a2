// Stand-in for the flowingcode Google Maps add-on's marker: a clickable line with its caption and position.
package com.flowingcode.vaadin.addons.googlemaps;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DomEvent;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.shared.Registration;

@Tag("div")
public class GoogleMapMarker extends Component {
    private final LatLon position;

    // draggable and iconUrl belong to a real map: a line of text is neither dragged nor drawn with an icon
    public GoogleMapMarker(String caption, LatLon position, boolean draggable, String iconUrl) {
        this.position = position;
        getElement().setText((caption == null ? "" : caption + " ") + "(" + position + ")");
        getElement().getStyle().set("cursor", "pointer");
    }

    public LatLon getPosition() {
        return position;
    }

    public Registration addClickListener(ComponentEventListener<GoogleMapMarkerClickEvent> listener) {
        return addListener(GoogleMapMarkerClickEvent.class, listener);
    }

    @DomEvent("click")
    public static class GoogleMapMarkerClickEvent extends ComponentEvent<GoogleMapMarker> {
        public GoogleMapMarkerClickEvent(GoogleMapMarker source, boolean fromClient) {
            super(source, fromClient);
        }
    }
}
