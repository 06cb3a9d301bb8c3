/*
 * Carries one download job from request to result: an id, URL, tag and cache flag describe the
 * request. A result code and mode describe its outcome, and two untyped Object slots, item and
 * meta, hold whatever the caller attaches.
 */
package ph.gov.ralsalor.noah.android.models;

public class TaskDownload {

    public final static int RESULT_SUCCESS = 0;
	public final static int RESULT_ERROR = -1;

    private int id;
	public int getId() {
		return id;
	}
	public void setId(int value) {
		id = value;
	}
	
	private String url;
	public String getUrl() {
		return url;
	}
	public void setUrl(String value) {
		url = value;
	}

	private String tag;
	public String getTag() {
		return tag;
	}
	public void setTag(String value) {
		this.tag = value;
	}

	private boolean useCache;
	public boolean useCache() {
		return useCache;
	}
	public void setUseCache(boolean value) {
		this.useCache = value;
	}

	/**
	 * Starts at 0, which equals RESULT_SUCCESS, so a task reads as successful until something sets
	 * RESULT_ERROR.
	 */
	private int resultCode;
	public int getResultCode() {
		return this.resultCode;
	}
	public void setResultCode(int value) {
		this.resultCode = value;
	}

	private int mode;
	public int getMode() {
		return this.mode;
	}
	public void setMode(int value) {
		this.mode = value;
	}

	private Object item;
	public Object getItem() {
		return this.item;
	}
	public void setItem(Object value) {
		this.item = value;
	}
	
	private Object meta;
	public Object getMeta() {
		return this.meta;
	}
	public void setMeta(Object value) {
		this.meta = value;
	}
	
	/**
	 * The no-argument form leaves caching off and id and url at 0 and null. The two-argument form
	 * below turns caching on.
	 */
	public TaskDownload() {
		this.useCache = false;
	}
	public TaskDownload (int id, String url) {
		this(id, url, true);
	}
	
	public TaskDownload (int id, String url, boolean useCache) {
		this.id = id;
		this.url = url;
		this.useCache = useCache;
	}
}
