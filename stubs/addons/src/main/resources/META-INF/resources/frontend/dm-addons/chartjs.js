// Chart of the ChartJs replacement: chart.js draws the given config on a canvas inside the element.
import Chart from 'chart.js/auto';

window.dmChartJs = (el, config) => {
  if (el.dmChart) el.dmChart.destroy();
  const canvas = document.createElement('canvas');
  el.replaceChildren(canvas);
  el.dmChart = new Chart(canvas, config);
};
