/*
 * Plain value holder for one entry of a slide-out menu: an id and two Android resource ids, one
 * for the icon and one for the text label, all set by the constructor and changeable later.
 */
package ph.gov.ralsalor.noah.android.models;

public class SlideMenuItem {
	
	public SlideMenuItem(int id, int iconResId, int textResId){
		this._id = id;
		this._iconResId = iconResId;
		this._textResId = textResId;
	}

	// Properties
	private int _id;
	public int getId() { return this._id; }
	public void setId(int id) { this._id = id; }
	
	private int _iconResId;
	public int getIconResId() { return this._iconResId; }
	public void setIconResId(int iconResId) { this._iconResId = iconResId; }
	
	private int _textResId;
	public int getTextResId() { return this._textResId; }
	public void setTextResId(int textResId) { this._textResId = textResId; }
	
}
