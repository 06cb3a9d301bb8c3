/* Draws a station's readings (title, unit, categories, values) as a line chart in #chart. */
function draw_charts(data) {
	Highcharts.chart('chart', {
		title: { text: data.title },
		xAxis: { categories: data.categories },
		yAxis: { title: { text: data.unit } },
		legend: { enabled: false },
		credits: { enabled: false },
		series: [{ name: data.title, data: data.values }]
	});
}
