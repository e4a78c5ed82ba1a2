// Replacement for the Chart.js Vaadin add-on's Position: where the legend stands.
package org.vaadin.addons.chartjs.options;

public enum Position { BOTTOM }
