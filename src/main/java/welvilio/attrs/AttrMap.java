/*
 * Shows a card's linked rows as markers on a Google map. load runs once: it queries the rows of
 * the card's panel table, adds one clickable marker per row that has coordinates, centers the map
 * on their mean position and puts the map into the layout. The markers field is filled by
 * addMarker during that load and read afterwards for centering. show only accepts a DivCtrl as the
 * control.
 */
package welvilio.attrs;

import com.flowingcode.vaadin.addons.googlemaps.GoogleMap;
import com.flowingcode.vaadin.addons.googlemaps.GoogleMapMarker;
import com.flowingcode.vaadin.addons.googlemaps.LatLon;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;

import datamaster.db.dataobjects.CardAttr;
import datamaster.db.structs.RowResult;
import datamaster.db.structs.RowResults;
import datamaster.db.structs.STQuery;
import datamaster.uiflow.FDL;
import datamaster.uiflow.ctrl.DivCtrl;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;

import welvilio.card.ICard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AttrMap extends AttrBase {
	private List<GoogleMapMarker> markers;
	
public AttrMap(ICard pcard, CardAttr cai) {
	  super(pcard, cai);
}
  
	@Override
public void show(Component ctrl, Component bctrl) {
	if (ctrl instanceof DivCtrl) {
		setCtrl(ctrl);
	}
}
	
@Override
public void load() {
	// loaded is set before the query, so an empty or failed result is not retried on later calls.
	if (loaded) return;
	markers = new ArrayList<>();
	loaded = true;
	
	int tableAttr = panelAttr();
	// -1 means no panel table is configured; no map is added.
	if (tableAttr == -1) return;
	STQuery query = STQuery.of(tableAttr, node()).withCard(card.cardMap())
		.withCols(tableCols());
	RowResults stRes =  FDL.mine().stAll(query);
	// With no rows, no map is created at all.
	if (stRes.isEmpty()) return;

	GoogleMap map = new GoogleMap(FDL.client().configMapiKey(), null, null);
	map.setZoom(8);
	map.setSizeFull();
	
	stRes.data.forEach(rr -> addMarker(map, rr));
	
	// center the map on the average position of all markers
	if (DMUtils.isNotEmpty(markers)) {
		// Example: markers at (50, 10) and (52, 14) give the center (51, 12).
		double allW = StreamDM.streamDM(markers).mapToDouble(marker -> marker.getPosition().getLat()).sum();
		double allL = StreamDM.streamDM(markers).mapToDouble(marker -> marker.getPosition().getLon()).sum();
		map.setCenter(new LatLon(allW / markers.size(), allL / markers.size()));
	}

	layout().add(map);
  }

private void addMarker(GoogleMap map, RowResult row) {
	try {
		// Table columns are read by position: 0 is the marker text, 1 the latitude and 2 the
		// longitude, each column's intParam1 picking the row cell.
		String markerText = DMUtils.assertNull(row.cell(tableCols().get(0).intParam1));
		String lat = DMUtils.assertNull(row.cell(tableCols().get(1).intParam1));
		String lon = DMUtils.assertNull(row.cell(tableCols().get(2).intParam1));
		// Rows without both coordinates get no marker and so do not shift the computed center.
		if (DMUtils.isEmpty(lat) || DMUtils.isEmpty(lon)) return;
		
		// A non-numeric coordinate makes parseDouble throw; the catch below logs it and only that
		// row is skipped.
		GoogleMapMarker marker = new GoogleMapMarker(markerText, new LatLon(Double.parseDouble(lat), Double.parseDouble(lon)), false, null);
		// The id and click handler tie the marker to the row's node, so a click opens that node.
		marker.setId("id" + row.node);
		marker.addClickListener((ComponentEventListener<GoogleMapMarker.GoogleMapMarkerClickEvent> & Serializable)event -> {
			navigate(row.node);
		});
		map.addMarker(marker);
		markers.add(marker);
	}
	catch (Exception ex) {DMUtils.toLog("AttrMap.addMarker", ex, row);}
}
}
