/*
 * Fills rows of the list_item_slide_menu layout with an icon and a label, both taken from each
 * SlideMenuItem as resource ids. A row is inflated only when no recycled one is given.
 */
package ph.gov.ralsalor.noah.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ph.gov.ralsalor.noah.android.R;
import ph.gov.ralsalor.noah.android.models.SlideMenuItem;
import ph.gov.ralsalor.noah.android.utils.LogHelper;

public class SlideMenuItemAdapter extends ArrayAdapter<SlideMenuItem> {
	private final Context context;
	private final List<SlideMenuItem> items;

	public SlideMenuItemAdapter(Context context, int resource,
			List<SlideMenuItem> items) {
		super(context, resource, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1. Get the slide menu item
		SlideMenuItem item = items.get(position);

		// 2. Inflate the view
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater
					.inflate(R.layout.list_item_slide_menu, null, true);
		}

		// 3. Fill in specific data
		ImageView ivSlideMenuIcon = (ImageView) row
				.findViewById(R.id.ivSlideMenuIcon);
		TextView tvSlideMenuText = (TextView) row
				.findViewById(R.id.tvSlideMenuText);

		// The icon and the label are set in separate try blocks, so one failing does not stop the
		// other.
		try {
			ivSlideMenuIcon.setImageResource(item.getIconResId());
		} catch (Exception e) {
			LogHelper.e("Error in setting ivSlideMenuIcon", e);
		}

		try {
			// setText with an int looks up a string resource. An id that is not found throws,
			// which is caught and logged, and the icon set above stays in place.
			tvSlideMenuText.setText(item.getTextResId());
		} catch (Exception e) {
			LogHelper.e("Error in setting tvSlideMenuText", e);
		}

		return row;
	}
}
