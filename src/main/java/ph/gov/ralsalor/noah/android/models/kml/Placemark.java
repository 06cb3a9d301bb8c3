/*
 * Models one KML placemark: text fields, icon, color, line width and its geometry. Setting the raw
 * coordinate text parses it at once into either a single GeoPoint or a list of GeoPoints for a
 * path, so setCoordinates is where the geometry comes from. A null name gets a placeholder there,
 * which a later setName replaces.
 */
package ph.gov.ralsalor.noah.android.models.kml;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import ph.gov.ralsalor.noah.android.utils.LogHelper;

public class Placemark {

    // Properties
    private String id;
    public String getId() {
        return this.id;
    }
    public void setId(String value) {
        this.id = value;
    }
    
    private String name;
	public String getName() {
		return this.name;
	}
	public void setName(String value) {
		this.name = value;
	}
	
	private String description;
	public String getDescription() {
		return this.description;
	}
	public void setDescription(String value) {
		this.description = value;
	}
	
	private String coordinates;
	public String getCoordinates() {
		return this.coordinates;
	}
	/**
	 * Coordinates follow KML's longitude,latitude[,altitude] order, so index 1 becomes latitude
	 * and index 0 longitude, each scaled by 1E6 to microdegrees. Parse errors are logged, not
	 * thrown.
	 */
	public void setCoordinates(String value) {
		this.coordinates = value;
		
		try {
			// Check if only 1 coordinate (may have altitude value ",0", which can be ignored)
			String[] coord = coordinates.split(",");
			
			// A single point is two values, or three values with an altitude of exactly "0". For
			// example, "121.5,14.5,0" sets geoPoint and leaves points untouched.
			if((coord.length == 2) || ((coord.length == 3) && (coord[2].equals("0")))) {
				if(this.name == null) this.name = "point";
				
				try {
					Double lat = Double.parseDouble(coord[1]) * 1E6;
					Double lng = Double.parseDouble(coord[0]) * 1E6;
					
					this.geoPoint = new GeoPoint(lat.intValue(), lng.intValue());
				}
				catch(Exception x) {
					LogHelper.e("Error point", x);
				}
			}
			else {
				if(this.name == null) this.name = "coordinates";
				
				// Clears earlier points so a second call replaces the path instead of appending to
				// it.
				this.points.clear();

				// Splits on ",0" followed by whitespace, on whitespace, or on a comma, which drops
				// zero altitudes between tuples. For example, "121,14,0 122,15,0" gives the tokens
				// 121, 14, 122, 15, 0.
				String[] coord1 = coordinates.split("(,0\\s+)|(\\s+)|,");
				int totalCoords = coord1.length;

				// An odd count means one token is left over, such as the final "0" that had no
				// whitespace after it. Dropping it leaves only full pairs, so in the example the
				// count goes from 5 to 4.
				if(totalCoords % 2 != 0) --totalCoords;

				// Moves two tokens per pass, because the ++i at the end of the body adds to the
				// loop's own increment. In the example, passes at i=0 and i=2 give (14,121) and
				// (15,122).
				for(int i = 0; i < totalCoords; i++) {
					try {
						Double lat = Double.parseDouble(coord1[i + 1]) * 1E6;
						Double lng = Double.parseDouble(coord1[i]) * 1E6;

						this.points.add(new GeoPoint(lat.intValue(), lng.intValue()));
					}
					catch(Exception x) {
						LogHelper.e("Error coordinates", x);

						// One unparsable pair discards the whole path rather than keeping part of
						// it.
						this.points.clear();

						break;
					}

					++i;
				}
			}
		}
		catch(Exception x) {
			LogHelper.e("Error parsing coordinates: " + coordinates, x);
		}
	}
	
	private String address;
	public String getAddress() {
		return this.address;
	}
	public void setAddress(String value) {
		this.address = value;
	}
	
	private String icon;
	public String getIcon() {
		return this.icon;
	}
	public void setIcon(String value) {
		this.icon = value;
	}
	
	private GeoPoint geoPoint;
	public GeoPoint getGeoPoint() {
		return this.geoPoint;
	}
	public void setGeoPoint(GeoPoint value) {
		this.geoPoint = value;
	}

	private List<GeoPoint> points = new ArrayList<GeoPoint>();
	public List<GeoPoint> getPoints() {
		return this.points;
	}
	public void setPoints(List<GeoPoint> value) {
		this.points = value;
	}

    private String color;
    public String getColor() {
        return this.color;
    }
    public void setColor(String value) {
        this.color = value;
    }

    /**
     * Starts at 5. Nothing here checks the unit or range.
     */
    private int width = 5;
    public int getWidth() {
       return this.width;
    }
    public void setWidth(int value) {
       this.width = value;
    }
}
