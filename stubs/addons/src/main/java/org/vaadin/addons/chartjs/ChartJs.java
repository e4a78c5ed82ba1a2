// Replacement for the Chart.js Vaadin add-on: a <div> in which chart.js (npm) draws the chart of its config.
package org.vaadin.addons.chartjs;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;

import org.vaadin.addons.chartjs.config.PieChartConfig;

@Tag("div")
@NpmPackage(value = "chart.js", version = "4.4.7")
@JsModule("./dm-addons/chartjs.js")
public class ChartJs extends Component implements HasSize {
    // drawn on every attach: a chart put back into the page gets a new <div>
    public ChartJs(PieChartConfig config) {
        addAttachListener(e -> getElement().executeJs("window.dmChartJs(this, $0)", config.toJson()));
    }
}
