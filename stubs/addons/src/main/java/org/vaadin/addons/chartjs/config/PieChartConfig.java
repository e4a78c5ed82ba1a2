// Replacement for the Chart.js Vaadin add-on's PieChartConfig: a fluent builder of a chart.js pie chart config.
package org.vaadin.addons.chartjs.config;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;

import org.vaadin.addons.chartjs.data.PieDataset;
import org.vaadin.addons.chartjs.options.Position;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Every builder writes into this object's shared JSON parts, so calling legend(), title() or
 * animation() again adds to the same settings; toJson puts legend and title under options.plugins,
 * where chart.js 4 reads them.
 */
public class PieChartConfig implements Serializable {
    private final Data data = new Data();
    private final Options options = new Options();
    // the parts of chart.js's "options" that the builders below fill
    private final JsonObject legend = Json.createObject();
    private final JsonObject title = Json.createObject();
    private final JsonObject animation = Json.createObject();
    private boolean responsive = true;

    public Data data() {
        return data;
    }

    public Options options() {
        return options;
    }

    public JsonObject toJson() {
        JsonObject jData = Json.createObject();
        JsonArray labels = Json.createArray();
        data.labels.forEach(l -> labels.set(labels.length(), l));
        jData.put("labels", labels);
        JsonArray datasets = Json.createArray();
        data.datasets.forEach(ds -> datasets.set(datasets.length(), ds.toJson()));
        jData.put("datasets", datasets);
        JsonObject plugins = Json.createObject();
        plugins.put("legend", legend);
        plugins.put("title", title);
        JsonObject jOptions = Json.createObject();
        jOptions.put("responsive", responsive);
        jOptions.put("plugins", plugins);
        jOptions.put("animation", animation);
        JsonObject json = Json.createObject();
        json.put("type", "pie");
        json.put("data", jData);
        json.put("options", jOptions);
        return json;
    }

    public class Data implements Serializable {
        private List<String> labels = new ArrayList<>();
        private final List<PieDataset> datasets = new ArrayList<>();

        public Data labelsAsList(List<String> labels) {
            this.labels = labels;
            return this;
        }

        public Data addDataset(PieDataset dataset) {
            datasets.add(dataset);
            return this;
        }

        public List<PieDataset> getDatasets() {
            return datasets;
        }

        public PieChartConfig and() {
            return PieChartConfig.this;
        }
    }

    public class Options implements Serializable {
        public Legend legend() {
            return new Legend();
        }

        public Options responsive(boolean value) {
            responsive = value;
            return this;
        }

        public Title title() {
            return new Title();
        }

        public Animation animation() {
            return new Animation();
        }

        public PieChartConfig done() {
            return PieChartConfig.this;
        }
    }

    public class Legend implements Serializable {
        public Legend position(Position position) {
            legend.put("position", position.name().toLowerCase());
            return this;
        }

        public Options and() {
            return options;
        }
    }

    public class Title implements Serializable {
        public Title display(boolean value) {
            title.put("display", value);
            return this;
        }

        public Title text(String text) {
            title.put("text", text);
            return this;
        }

        public Options and() {
            return options;
        }
    }

    public class Animation implements Serializable {
        public Animation animateRotate(boolean value) {
            animation.put("animateRotate", value);
            return this;
        }

        public Options and() {
            return options;
        }
    }
}
