/*
 * Root of a parsed RSS feed: a numeric version and one channel, which starts as an empty
 * RssChannel instead of null.
 */
package ph.gov.ralsalor.noah.android.models.rss;

public class Rss {
	
	private RssChannel channel = new RssChannel();
	public RssChannel getChannel() {
		return channel;
	}
	public void setChannel(RssChannel value) {
		this.channel = value;
	}
	
	private double version;
	public double getVersion() {
		return this.version;
	}
	public void setVersion(double value) {
		this.version = value;
	}

}
