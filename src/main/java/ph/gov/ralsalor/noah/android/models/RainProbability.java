/*
 * A plain holder for one rain-probability entry: location, time and percent as text, an icon URL,
 * and an icon Drawable.
 */
package ph.gov.ralsalor.noah.android.models;

import android.graphics.drawable.Drawable;

public class RainProbability {
	private String location;
	private String time;
	/**
	 * Kept as raw text, with no parsing and no range check.
	 */
	private String percent;
	private String iconUrl;
	/**
	 * Set apart from iconUrl, and nothing here keeps the two in step.
	 */
	private Drawable icon;
	
	public String getLocation() {
		return location;
	}
	
	public void setLocation(String value) {
		location = value;
	}
	
	public String getTime() {
		return time;
	}
	
	public void setTime(String value) {
		time = value;
	}
	
	public String getPercent() {
		return percent;
	}
	
	public void setPercent(String value) {
		percent = value;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}
	
	public void setIconUrl(String value) {
		iconUrl = value;
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public void setIcon(Drawable value) {
		icon = value;
	}
}
