/*
 * Pairs an animated GIF view with two corner coordinates, the north-west and the south-east. It is
 * a plain holder.
 */
package ph.gov.ralsalor.noah.android.models;

import ph.gov.ralsalor.noah.android.views.GifMovieView;

public class GroundGifMovieOverlayData {
	private GifMovieView movie = null;
	private Coordinate northWestCoordinate = null;
	private Coordinate southEastCoordinate = null;
	
	/**
	 * Stores the given references as they are, with no null checks and no copies, so changes made
	 * to the passed objects show through.
	 */
	public GroundGifMovieOverlayData(GifMovieView movie,
			Coordinate northWestCoordinate, Coordinate southEastCoordinate) {
		this.movie = movie;
		this.northWestCoordinate = northWestCoordinate;
		this.southEastCoordinate = southEastCoordinate;
	}
	
	public GifMovieView getMovie() {
		return movie;
	}
	
	public void setMovie(GifMovieView movie) {
		this.movie = movie;
	}
	
	/**
	 * Returns the stored Coordinate itself, so callers share it with this holder.
	 */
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
