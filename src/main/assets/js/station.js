/* Fills the weather station summary page with the station's latest readings. */
function loadSummary(data) {
	$('#location_name').text(data.location);
	$('#last_update').text(data.last_update);
	$('#temperature').text(data.temperature);
	$('#rainfall').text(data.rainfall);
	$('#humidity').text(data.humidity);
	$('#pressure').text(data.pressure);
	if (data.map) {
		$('#location_map').attr('src', data.map);
	} else {
		$('#location_map').hide();
	}
}
