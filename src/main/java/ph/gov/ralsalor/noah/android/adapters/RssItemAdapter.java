/*
 * Binds RssItem entries to rows of the rss_item layout, showing the title, author, a formatted
 * publish date and a shortened description. A row passed in for reuse is refilled; otherwise a new
 * one is inflated. Each field is read from the list by position.
 */
package ph.gov.ralsalor.noah.android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ph.gov.ralsalor.noah.android.R;
import ph.gov.ralsalor.noah.android.models.rss.RssItem;
import ph.gov.ralsalor.noah.android.utils.DateTimeHelper;
import ph.gov.ralsalor.noah.android.utils.LogHelper;

public class RssItemAdapter extends ArrayAdapter<RssItem> {
	private final Context context;
	private final List<RssItem> items;

	public RssItemAdapter(Context context, int textViewResourceId,
			List<RssItem> items) {
		super(context, textViewResourceId, items);

		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1. Inflate the view
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.rss_item, null, true);
		}

		// 2. Set view components
		TextView textRssItemTitle = (TextView) row
				.findViewById(R.id.textRssItemTitle);
		TextView textRssItemAuthor = (TextView) row
				.findViewById(R.id.textRssItemAuthor);
		TextView textRssItemDate = (TextView) row
				.findViewById(R.id.textRssItemDate);
		TextView textRssItemContent = (TextView) row
				.findViewById(R.id.textRssItemContent);

		// Each field sits in its own try block, so an exception from one is logged and the other
		// fields are still set.
		try {
			textRssItemTitle.setText(items.get(position).getTitle());
		} catch (Exception e) {
			LogHelper.e("Error in settings textRssItemTitle", e);
		}

		try {
			textRssItemAuthor.setText(items.get(position).getAuthor());
		} catch (Exception e) {
			LogHelper.e("Error in settings textRssItemAuthor", e);
		}

		try {
			textRssItemDate.setText(DateTimeHelper.getPrettyRSSFormat(items
					.get(position).getPubDate()));
		} catch (Exception e) {
			LogHelper.e("Error in settings textRssItemDate", e);
		}

		try {
			String content = items.get(position).getDescription();
			// The length test uses the trimmed text, but the cut keeps the first 300 characters of
			// the untrimmed text, with no ellipsis. For example, 320 characters with 30 trailing
			// spaces trim to 290 and are shown whole, while 400 non-blank characters are shown as
			// 300. Null or empty descriptions skip the cut.
			if (!TextUtils.isEmpty(content) && content.trim().length() > 300) {
				content = content.substring(0, 300);
			}

			textRssItemContent.setText(content);
		} catch (Exception e) {
			LogHelper.e("Error in settings textRssItemContent", e);
		}

		return row;
	}
}
