/*
 * Shows feed entries as tweet rows in the tweet_item layout. Every row gets the same username
 * passed to the constructor, a formatted date, and a cleaned, shortened text. Rows are inflated
 * only when no recycled row is supplied.
 */
package ph.gov.ralsalor.noah.android.adapters;

import android.content.Context;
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

public class TweetItemAdapter extends ArrayAdapter<RssItem> {
	private final Context context;
	private final List<RssItem> tweets;
	/**
	 * Shown on every row, and also stripped, together with its colon, from each entry's text.
	 */
	private final String username;

	public TweetItemAdapter(Context context, int textViewResourceId,
			List<RssItem> tweets, String username) {
		super(context, textViewResourceId, tweets);

		this.context = context;
		this.tweets = tweets;
		this.username = username;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1. Inflate the view
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.tweet_item, null, true);
		}

		// 2. Set view components
		TextView textTwitterUsername = (TextView) row
				.findViewById(R.id.textTwitterUsername);
		TextView textTwitterDate = (TextView) row
				.findViewById(R.id.textTwitterDate);
		TextView textTwitterContent = (TextView) row
				.findViewById(R.id.textTwitterContent);

		try {
			textTwitterUsername.setText(username);
		} catch (Exception e) {
			LogHelper.e("Error in settings textTwitterUsername", e);
		}

		try {
			textTwitterDate.setText(DateTimeHelper.getPrettyRSSFormat(tweets
					.get(position).getPubDate()));
		} catch (Exception e) {
			LogHelper.e("Error in settings textTwitterDate", e);
		}

		try {
			String content = tweets.get(position).getDescription();
			// replace removes every occurrence of the username followed by a colon, not only a
			// leading one, and the result is then trimmed. A null description throws here and the
			// exception is logged.
			content = content.replace(username + ":", "").trim();
			// Removes each span from a '<' to the next '>', which strips HTML tags from the text.
			content = content.replaceAll("<[^>]*?>", "");
			// Caps the text at 200 characters plus " ...", so a 250-character text becomes 204
			// characters.
			if (content.length() > 200) {
				content = content.substring(0, 200) + " ...";
			}

			textTwitterContent.setText(content);
		} catch (Exception e) {
			LogHelper.e("Error in settings textTwitterContent", e);
		}

		return row;
	}
}
