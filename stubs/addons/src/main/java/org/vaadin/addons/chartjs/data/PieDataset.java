// Replacement for the Chart.js Vaadin add-on's PieDataset: one series of slice values.
package org.vaadin.addons.chartjs.data;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class PieDataset implements Serializable {
    private String label;
    private List<Double> data = new ArrayList<>();
    private boolean randomColors;

    public PieDataset label(String label) {
        this.label = label;
        return this;
    }

    public PieDataset dataAsList(List<Double> data) {
        this.data = data;
        return this;
    }

    // true: each slice gets a random colour; false: chart.js's default colours
    public PieDataset randomBackgroundColors(boolean random) {
        randomColors = random;
        return this;
    }

    /**
     * Colours are drawn at each call, which ChartJs makes on every attach, so a redrawn chart
     * changes colours; a null value goes out as 0.
     */
    public JsonObject toJson() {
        JsonObject json = Json.createObject();
        if (label != null) json.put("label", label);
        JsonArray values = Json.createArray();
        JsonArray colors = Json.createArray();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (Double d : data) {
            values.set(values.length(), d == null ? 0 : d);
            if (randomColors)
                colors.set(colors.length(), String.format("rgb(%d,%d,%d)", rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)));
        }
        json.put("data", values);
        if (randomColors) json.put("backgroundColor", colors);
        return json;
    }
}
