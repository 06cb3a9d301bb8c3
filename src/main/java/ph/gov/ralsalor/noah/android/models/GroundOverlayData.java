/*
 * Pairs a Bitmap with two corner coordinates, the north-west and the south-east. It is a plain
 * holder.
 */
package ph.gov.ralsalor.noah.android.models;

import android.graphics.Bitmap;

public class GroundOverlayData {
	private Bitmap bitmap = null;
	private Coordinate northWestCoordinate = null;
	private Coordinate southEastCoordinate = null;
	
	/**
	 * Stores the given references directly, with no null checks and no copies.
	 */
	public GroundOverlayData(Bitmap bitmap,
			Coordinate northWestCoordinate, Coordinate southEastCoordinate) {
		this.bitmap = bitmap;
		this.northWestCoordinate = northWestCoordinate;
		this.southEastCoordinate = southEastCoordinate;
	}
	
	/**
	 * Returns the same Bitmap instance that was passed in, not a copy.
	 */
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public Coordinate getNorthWestCoordinate() {
		return this.northWestCoordinate;
	}
	
	public void setNorthWestCoordinate(Coordinate northWestCoordinate) {
		this.northWestCoordinate = northWestCoordinate;
	}
	
	public Coordinate getSouthEastCoordinate() {
		return this.southEastCoordinate;
	}
	
	public void setSouthEastCoordinate(Coordinate southEastCoordinate) {
		this.southEastCoordinate = southEastCoordinate;
	}
}
