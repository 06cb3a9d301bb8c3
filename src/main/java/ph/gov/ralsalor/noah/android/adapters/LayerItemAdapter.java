/*
 * Renders each LayerItem as a row showing its name, a check mark when it is selected, and an arrow
 * when it has children or sub-layers. getView refills a recycled row when one is given, otherwise
 * it inflates the layout id passed to the constructor, and then it sets the three views in turn.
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
import ph.gov.ralsalor.noah.android.models.LayerItem;
import ph.gov.ralsalor.noah.android.utils.LogHelper;

public class LayerItemAdapter extends ArrayAdapter<LayerItem> {
	/**
	 * Layout id inflated for new rows; the same id is also handed to the superclass.
	 */
	private final int resource;
	private final Context context;
	private final List<LayerItem> items;

	public LayerItemAdapter(Context context, int resource, List<LayerItem> items) {
		super(context, resource, items);
		this.resource = resource;
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1. Get the LayerItem
		LayerItem item = items.get(position);

		// 2. Inflate the view
		View row = convertView;
		// A recycled row still carries the previous item's text and visibility, so each branch
		// below sets every view explicitly.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(resource, null, true);
		}

		// 3. Set view components
		TextView tvLayerItemText = (TextView) row
				.findViewById(R.id.tvLayerItemText);
		ImageView ivLayerItemCheck = (ImageView) row
				.findViewById(R.id.ivLayerItemCheck);
		ImageView ivLayerItemArrow = (ImageView) row
				.findViewById(R.id.ivLayerItemArrow);

		// Each view is filled in its own try block, so a failure is logged and the remaining views
		// are still set.
		try {
			tvLayerItemText.setText(item.getName());
		} catch (Exception e) {
			LogHelper.e("Error in setting tvLayerItemText", e);
		}

		try {
			if (item.isSelected()) {
				// Layer item is selected, show check mark
				ivLayerItemCheck.setVisibility(View.VISIBLE);
			} else {
				// Layer item is not selected, hide check mark
				ivLayerItemCheck.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			LogHelper.e("Error in setting ivLayerItemCheck", e);
		}

		try {
			// This block runs after the check-mark block, so for an item with children or
			// sub-layers the check is hidden even when the item is selected. GONE makes the arrow
			// take no space in the row.
			if (!item.hasChild() && !item.hasSubLayers()) {
				// Doesn't have child nodes, hide arrow
				ivLayerItemArrow.setVisibility(View.GONE);
			} else {
				// Has child node, show arrow, hide check mark
				ivLayerItemArrow.setVisibility(View.VISIBLE);
				ivLayerItemCheck.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			LogHelper.e("Error in setting ivLayerItemArrow", e);
		}

		return row;
	}
}
