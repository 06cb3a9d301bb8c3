/*
 * Wraps the platform location services in two static lookups that share a lazily created Geocoder.
 * autoDetectLocation reverse-geocodes the last known fix from the best enabled provider and
 * returns the first address or null. searchLocation geocodes free text into up to maxResults
 * addresses. Failures are logged rather than thrown.
 */
package ph.gov.ralsalor.noah.android.utils;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationHelper {
	private static LocationManager locationManager;
	private static Geocoder geoCoder;
	/**
	 * Overwritten on each autoDetectLocation call, including with null when no fix is cached.
	 */
	private static Location currentLocation;
	private final static int maxResults = 10;

	public static Address autoDetectLocation(Context context) {
		Address curAddress = null;
		List<Address> addressResults = new ArrayList<Address>();

		// Created on first use and reused, so the context of the first call is the one kept.
		if (locationManager == null)
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		if (geoCoder == null)
			geoCoder = new Geocoder(context, Locale.getDefault());

		try {
			currentLocation = locationManager
					.getLastKnownLocation(locationManager
							.getBestProvider(new Criteria(), true));
			if (currentLocation != null) {
				try {
					addressResults = geoCoder.getFromLocation(
							currentLocation.getLatitude(),
							currentLocation.getLongitude(), 1);
				} catch (IOException e) {
					LogHelper.e("IO Error in finding current location.",
							e);
				} catch (Exception e) {
					LogHelper.e("General Error in finding current location.", e);
				}
				// The geocoder result is null-checked before use; an empty or failed lookup leaves
				// curAddress null.
				if (addressResults != null && addressResults.size() > 0) {
					curAddress = addressResults.get(0);

				}
			}
		} catch (Exception e) {
			LogHelper.e("Error in auto detecting location", e);
		}

		return curAddress;
	}

	public static List<Address> searchLocation(String txtSearch, Context context) {
		List<Address> addressResults = new ArrayList<Address>();

		if (geoCoder == null)
			geoCoder = new Geocoder(context, Locale.getDefault());

		try {
			// A null txtSearch throws inside the try, is caught, and the empty list is returned.
			addressResults = geoCoder.getFromLocationName(txtSearch.trim(),
					maxResults);

		} catch (IOException e) {
			LogHelper.e("Geocoder error", e);
		} catch (Exception e) {
			LogHelper.e("Error in searching location: "
					+ txtSearch, e);
		}

		return addressResults;
	}

}
