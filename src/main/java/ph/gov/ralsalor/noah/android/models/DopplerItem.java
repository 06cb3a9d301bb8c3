/*
 * A NoahItem that holds a two-corner bounding box, an image URL with its downloaded bytes, and a
 * still-image URL with its bytes.
 */
package ph.gov.ralsalor.noah.android.models;

import android.text.TextUtils;

public class DopplerItem extends NoahItem {
	/**
	 * The corners are stored as two latitude/longitude pairs, (lat1, lng1) and (lat2, lng2).
	 */
	private Double lat1;
	private Double lat2;
	private Double lng1;
	private Double lng2;
	private String imageUrl;
	private byte[] imageData;
	private String unAnimatedImageUrl;
	private byte[] unAnimatedImageData;

	public Double getLat1() {
		return lat1;
	}

	public void setLat1(Double value) {
		lat1 = value;
	}

	public Double getLng1() {
		return lng1;
	}

	public void setLng1(Double value) {
		lng1 = value;
	}

	public Double getLat2() {
		return lat2;
	}

	public void setLat2(Double value) {
		lat2 = value;
	}

	public Double getLng2() {
		return lng2;
	}

	public void setLng2(Double value) {
		lng2 = value;
	}

	public String getImageUrl() {
		// The host prefix is rewritten on every read while the stored value stays unchanged. Null
		// or empty URLs are returned as they are.
		return !TextUtils.isEmpty(imageUrl) ? imageUrl.replace("http://tiles.example/static/img/", "http://imagery.example/img/") : imageUrl;
	}

	public void setImageUrl(String value) {
		imageUrl = value;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] value) {
		imageData = value;
	}

	public String getUnAnimatedImageUrl() {
		// With no still URL set, the URL is derived from the rewritten image URL by replacing
		// every ".gif" with ".png": ".../radar.gif" becomes ".../radar.png". If both are null, the
		// result is null.
		String imageUrl = this.getImageUrl();
		if ((this.unAnimatedImageUrl == null) && (imageUrl != null)) {
			return imageUrl.replace(".gif",".png");
		}
		return this.unAnimatedImageUrl;
	}

	public void setUnAnimatedImageUrl(String value) {
		this.unAnimatedImageUrl = value;
	}

	public byte[] getUnAnimatedImageData() {
		return this.unAnimatedImageData;
	}

	public void setUnAnimatedImageData(byte[] value) {
		this.unAnimatedImageData = value;
	}
}
