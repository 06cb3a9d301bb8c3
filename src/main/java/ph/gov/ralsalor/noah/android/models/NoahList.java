/*
 * Holds the four item lists (overview, doppler, weather outlook, sensor) that the app shows. The
 * constructor starts each list empty, then seeds the weather outlook list with one built-in
 * rain-probability entry that points at a KML address. Getters return the live lists, and setters
 * replace them whole.
 */
package ph.gov.ralsalor.noah.android.models;

import java.util.ArrayList;
import java.util.List;

public class NoahList {
	private List<OverviewItem> overviewItems;
	private List<DopplerItem> dopplerItems;
	private List<WeatherOutlookItem> weatherOutlookItems;
	private List<SensorItem> sensorItems;
	
	public NoahList() {
		overviewItems = new ArrayList<OverviewItem>();
		dopplerItems = new ArrayList<DopplerItem>();
		weatherOutlookItems = new ArrayList<WeatherOutlookItem>();
		sensorItems = new ArrayList<SensorItem>();

		// Manually add some weather outlook items.
		WeatherOutlookItem probabilityOfRain = new WeatherOutlookItem();
		// Index 0 and a fixed id and display name identify the built-in entry.
		probabilityOfRain.setIndex(0);
		probabilityOfRain.setId("weather_outlook_probability_of_rain");
		probabilityOfRain.setVerboseName("Probability of Rain");
		// One URL and one null document are added together, so entry 0 of kmlUrls and entry 0 of
		// kmlDocuments stay matched by position.
		probabilityOfRain.getKmlUrls().add("http://tiles.example/static/kmz/rain-forecast.KML");
		probabilityOfRain.getKmlDocuments().add(null);
		weatherOutlookItems.add(probabilityOfRain);
	}
	
	public List<OverviewItem> getOverviewItems() {
		return overviewItems;
	}
	
	public void setOverviewItems(List<OverviewItem> value) {
		this.overviewItems = value;
	}

	public List<DopplerItem> getDopplerItems() {
		return dopplerItems;
	}
	
	public void setDopplerItems(List<DopplerItem> value) {
		this.dopplerItems = value;
	}
	
	public List<WeatherOutlookItem> getWeatherOutlookItems() {
		return weatherOutlookItems;
	}
	
	/**
	 * Replacing the list also drops the built-in entry unless the new list contains it.
	 */
	public void setWeatherOutlookItems(List<WeatherOutlookItem> value) {
		this.weatherOutlookItems = value;
	}
	
	public List<SensorItem> getSensorItems() {
		return sensorItems;
	}
	
	public void setSensorItems(List<SensorItem> value) {
		this.sensorItems = value;
	}
}
