/*
 * Network and cache helpers that fetch pages and images over HttpURLConnection, decode gzip or
 * deflate bodies, and keep results in two droidfu caches plus a DBCache record for each successful
 * download. The caches, and the context used for database writes, are static state set by the
 * initialize methods. Until those run, the getters return null and the fetch methods download
 * without caching. Cache keys come from SecurityHelper.encryptToMD5 of the URL, optionally
 * suffixed with the file name, so a lookup must use the same suffix choice as the download that
 * stored the entry. The remaining methods wrap Android intents for browsing, mail and sharing, and
 * add HTML stripping and bitmap-to-Base64 encoding.
 */
package ph.gov.ralsalor.noah.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.util.Base64;

import com.github.droidfu.cachefu.HttpResponseCache;
import com.github.droidfu.cachefu.ImageCache;
import com.github.droidfu.http.CachedHttpResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import ph.gov.ralsalor.noah.android.Constants;
import ph.gov.ralsalor.noah.android.models.DBCache;

public class WebHelper {

	/**
	 * Shared by every caller; null until initializeImageCache runs, and replaced by a new instance
	 * on each later call.
	 */
	private static ImageCache imageCache;
	private static HttpResponseCache httpResponseCache;
	/**
	 * Starting capacity given to both caches, together with DEFAULT_POOL_SIZE.
	 */
	private static int initialCacheCapacity = 50;
	/**
	 * Holds the last context passed to either initializer; DBCacheHelper.saveCacheDB receives it
	 * after each successful download.
	 */
	private static Context cacheContext;

	private static final int DEFAULT_POOL_SIZE = 3;

    public static void initializeImageCache(Context _context){
    	initializeImageCache(_context, Constants.CACHE_IMAGE_MINUTES);
    }


	public static void initializeImageCache(Context _context, long _expirationInMinutes){
		cacheContext = _context;
		imageCache = new ImageCache(initialCacheCapacity, _expirationInMinutes, DEFAULT_POOL_SIZE);
		imageCache.enableDiskCache(_context, 1);
	}


    public static void initializeHttpResponseCache(Context _context){
		initializeHttpResponseCache(_context, Constants.CACHE_PAGE_MINUTES);
    }


	public static void initializeHttpResponseCache(Context _context, long _expirationInMinutes){
		cacheContext = _context;
		httpResponseCache = new HttpResponseCache(initialCacheCapacity, _expirationInMinutes, DEFAULT_POOL_SIZE);
		httpResponseCache.enableDiskCache(_context, 1);
	}


	public static ImageCache getImageCache() {
		return imageCache;
	}


	public static HttpResponseCache getHttpResponseCache() {
		return httpResponseCache;
	}


	public static boolean isInImageCache(String _url){
		return isInImageCache(_url, true);
	}


	// assumes that _token contains the file name
	public static boolean isInImageCache(String _token, boolean _appendFileName){
		// With _appendFileName true, a token ending in /rain.png is looked up as its hash followed
		// by _rain.png, which is the same key downloadImageBytes stores under by default.
		String cacheKey = generateCacheKey(_token, _appendFileName);
		return imageCache != null && imageCache.containsKey(cacheKey);
	}


	public static boolean isInHttpResponseCache(String _url){
		// Uses no file-name suffix, which matches the key requestWebData builds.
		return isHttpResponseCache(_url, false);
	}


	public static boolean isHttpResponseCache(String _token, boolean _appendFileName){
		String cacheKey = generateCacheKey(_token, _appendFileName);
		return httpResponseCache != null && httpResponseCache.containsKey(cacheKey);
	}

	/**
	 * Any exception from clearing is logged and swallowed, so callers continue.
	 */
	public static void clearImageCache() {
		try {
			if(imageCache != null){
				imageCache.clear();
			}
		} catch (Exception e) {
			LogHelper.e("Error in clearing imageCache", e);
		}
	}


	public static void clearHttpResponseCache() {
		try {
			if(httpResponseCache != null){
				httpResponseCache.clear();
			}
		} catch (Exception e) {
			LogHelper.e("Error in clearing httpResponseCache", e);
		}
	}


	/**
	 * Each clear handles its own failure, so a failing response cache does not stop the image
	 * cache from being cleared.
	 */
	public static void clearCache() {
		clearHttpResponseCache();
		clearImageCache();
	}


	/**
	 * Defaults to reading from and writing to the response cache.
	 */
	public static CachedHttpResponse.ResponseData requestWebData(String _webUrl) {
		return requestWebData(_webUrl, true);
	}


	/**
	 * The result starts as a 503 placeholder with a null body. Only a cache hit or a 200 reply
	 * replaces it, so any other status or an exception returns 503 and a null body instead of the
	 * server's code.
	 */
	public static CachedHttpResponse.ResponseData requestWebData(String _webUrl, boolean _useCache) {
		int responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
		CachedHttpResponse.ResponseData responseData = new CachedHttpResponse.ResponseData(responseCode, null);

		LogHelper.d("webUrl: " + _webUrl);

		try {
			String cacheKey = SecurityHelper.encryptToMD5(_webUrl);
			// Falls back to the raw URL as the key when the hash comes back null or blank.
			if(cacheKey == null || cacheKey.trim().length() == 0){
				cacheKey = _webUrl;
			}
			// A hit returns the stored data and opens no connection.
			if(_useCache && httpResponseCache != null && httpResponseCache.containsKey(cacheKey)){
				responseData = httpResponseCache.get(cacheKey);
			}else{
				URL url = new URL(_webUrl);
				URLConnection connection = url.openConnection();
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				// With _useCache false, the connection's own caching is turned off too; a
				// successful result is still written to the response cache below.
				httpConnection.setUseCaches(_useCache);
				// Only the connect phase is limited to 30 seconds.
				httpConnection.setConnectTimeout(30000);

				// Compresses the page for faster downloading
				if (_webUrl.contains("climatex.ph")) {
					httpConnection.addRequestProperty("Accept-Encoding", "gzip, deflate");
					httpConnection.addRequestProperty("Connection", "keep-alive");
					httpConnection.addRequestProperty("Host", "climatex.ph");
				} else if (_webUrl.contains("noah.ralsalor.gov.ph")) {
					httpConnection.addRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
					httpConnection.addRequestProperty("Content-Type", "application/json");
					httpConnection.addRequestProperty("Accept-Encoding", "gzip, deflate");
					httpConnection.addRequestProperty("Accept-Language", "en-us,en;q=0.5");
					httpConnection.addRequestProperty("Cache-Control", "max-age=0");
					httpConnection.addRequestProperty("Connection", "keep-alive");
					httpConnection.addRequestProperty("Cookie", "_jsuid=3411784062");
					httpConnection.addRequestProperty("Host", "noah.ralsalor.gov.ph");
					httpConnection.addRequestProperty("Referer", "http://noah.ralsalor.gov.ph/");
					httpConnection.addRequestProperty("X-Requested-With", "XMLHttpRequest");
				}
				// Every request sends this User-Agent; a URL that matches neither host gets no
				// other custom header.
				httpConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Project NOAH for Android)");
				// This call sends the request and waits for the status line.
				responseCode = httpConnection.getResponseCode();

				LogHelper.d("responseCode: " + responseCode);

				// check the returnCode is OK
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String encoding = httpConnection.getContentEncoding();
					InputStream resultingInputStream;
					// The body is unwrapped according to Content-Encoding. The deflate branch
					// builds its Inflater with nowrap true, so it expects raw deflate data without
					// a zlib header.
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						resultingInputStream = new GZIPInputStream(httpConnection.getInputStream());
					} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
						resultingInputStream = new InflaterInputStream(httpConnection.getInputStream(),new Inflater(true));
					} else {
					   resultingInputStream = httpConnection.getInputStream();
					}

					InputStream is = new BufferedInputStream(resultingInputStream);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Reads one byte at a time through the buffer until end of stream, keeping the
					// whole body in memory.
					for (int value = 0; (value = is.read()) != -1; ) {
						bos.write(value);
					}
					bos.flush();

					byte[] contentData = bos.toByteArray();
					// toByteArray never returns null, so a 200 reply always replaces the
					// placeholder, even when the body is empty and the array has length zero.
					if(contentData != null){
						responseData = new CachedHttpResponse.ResponseData(responseCode, contentData);
						if(httpResponseCache != null){
							httpResponseCache.put(cacheKey, responseData);
						}
					}
					bos.close();

					try {
						DBCache cache = new DBCache();
						cache.setUrl(_webUrl);
						cache.setContentType(httpConnection.getContentType());
						// The body is turned into a String with the platform default charset; any
						// failure while saving the record is only logged and leaves the returned
						// data unchanged.
						cache.setContentBody(new String(responseData.getResponseBody()));
						DBCacheHelper.saveCacheDB(cacheContext, cache);
					} catch (Exception e) {
						LogHelper.e("Error in saving DBCache for web data request.", e);
					}
				}

				httpConnection.disconnect();
			}
		} catch (MalformedURLException e) {
			LogHelper.e("Malformed URL Exception Error", e);
		} catch (IOException e) {
			LogHelper.e("Remote IO Exception Error", e);
		} catch (Exception e) {
			LogHelper.e("General Exception Error", e);
		}

		return responseData;
	}


	/**
	 * Defaults to using the cache with file-name-suffixed keys, the same as
	 * isInImageCache(String).
	 */
	public static BitmapDrawable downloadImage(String _imageUrl) throws IOException {
	    return downloadImage(_imageUrl, true, true);
	}


	public static BitmapDrawable downloadImage(String _imageUrl, boolean _useCache, boolean _appendFileName){
		BitmapDrawable bD = null;
		try{
			byte[] imgBytes = downloadImageBytes(_imageUrl, _useCache, _appendFileName);
			// Any failure is logged and yields null, including a null byte array from the
			// download, where reading its length throws.
			bD = new BitmapDrawable(BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length));
		}catch (Exception e) {
			LogHelper.e("Error while decoding image data.", e);
		}

		return bD;
	}


	/**
	 * Returns null on a non-200 reply or on any exception; otherwise returns the cached or
	 * downloaded bytes.
	 */
	public static byte[] downloadImageBytes(String _imageUrl, boolean _useCache, boolean _appendFileName) {
		byte [] imgBytes = null;

		LogHelper.d("imageUrl: " + _imageUrl);

		try {
			String cacheKey = SecurityHelper.encryptToMD5(_imageUrl);
			// Builds the same key as generateCacheKey, since both append an underscore and the
			// part after the last slash.
			if(_appendFileName){
				// append filename
				cacheKey += "_" + _imageUrl.substring(_imageUrl.lastIndexOf('/')+1);
			}
			if(cacheKey == null || cacheKey.trim().length() == 0){
				cacheKey = _imageUrl;
			}

			if(_useCache && imageCache != null && imageCache.containsKey(cacheKey)){
				imgBytes = imageCache.get(cacheKey);
			}else{
				URL url = new URL(_imageUrl);
				URLConnection connection = url.openConnection();
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				httpConnection.setUseCaches(_useCache);
				// Images get a longer, 90-second connect limit than pages.
				httpConnection.setConnectTimeout(90000);

				httpConnection.addRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/png, image/*, text/html, */*");
				httpConnection.addRequestProperty("User-Agent", "Mozilla/5.0 (Project NOAH for Android)");
		        httpConnection.addRequestProperty("Accept-Charset", "ISO-8859-1,utf-8,*");

		        // Only this host gets compression and Referer headers, but a gzip or deflate reply
		        // from any host is still decoded below.
		        if (_imageUrl.contains("climatex.ph")) {
					httpConnection.addRequestProperty("Accept-Encoding", "gzip, deflate");
					httpConnection.addRequestProperty("Connection", "keep-alive");
					httpConnection.addRequestProperty("Host", "climatex.ph");
					httpConnection.addRequestProperty("Referer", "http://noah.ralsalor.gov.ph/");
				}
				int responseCode = httpConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String encoding = httpConnection.getContentEncoding();
					InputStream resultingInputStream;
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						resultingInputStream = new GZIPInputStream(httpConnection.getInputStream());
					} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
						resultingInputStream = new InflaterInputStream(httpConnection.getInputStream(),new Inflater(true));
					} else {
						resultingInputStream = httpConnection.getInputStream();
					}

					InputStream is = new BufferedInputStream(resultingInputStream);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					for (int value = 0; (value = is.read()) != -1; ) {
						bos.write(value);
					}
					bos.flush();

					byte[] imageData = bos.toByteArray();
					if(imageData != null && imageCache != null){
						// Stored even when _useCache is false, so a forced refresh updates the
						// cache entry.
						imageCache.put(cacheKey, imageData);
					}
					imgBytes = imageData;

					try {
						// Unlike the page record, this one keeps only the URL and content type,
						// not the body.
						DBCache cache = new DBCache();
						cache.setUrl(_imageUrl);
						cache.setContentType(httpConnection.getContentType());
						DBCacheHelper.saveCacheDB(cacheContext, cache);
					} catch (Exception e) {
						LogHelper.e("Error in saving DBCache for image request.", e);
					}

					bos.close();
				}

				httpConnection.disconnect();
			}
		} catch (IOException e) {
			LogHelper.e("Remote Image IO Exception", e);
		} catch (Exception e) {
			LogHelper.e("General Exception", e);
		}

		return imgBytes;
	}


	/**
	 * For "a/b/rain.png" with _appendFileName true, the key is the encryptToMD5 result, an
	 * underscore, then rain.png. For a string with no slash, lastIndexOf gives -1 and substring
	 * starts at 0, so the whole string is appended.
	 */
	public static String generateCacheKey(String _str, boolean _appendFileName){
		String cacheKey = SecurityHelper.encryptToMD5(_str);
		if(_appendFileName){
			// append filename
			cacheKey += "_" + _str.substring(_str.lastIndexOf('/')+1);
		}
		if(cacheKey == null || cacheKey.trim().length() == 0){
			cacheKey = _str;
		}

		return cacheKey;
	}


	/**
	* Indicates whether network connectivity exists and it is possible to establish connections and pass data.
	* @param  _context An Android Context.
	* @return true  if network connectivity exists, otherwise false.
	*/
	public static boolean isOnline(Context _context) {
		boolean isOnline = false;

		try {
	        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        // Any exception during the query, such as when no active network exists, is caught and
	        // the result stays false.
	        isOnline = netInfo.isConnectedOrConnecting();
		} catch (Exception e) {
			LogHelper.e("Connectivity error", e);
		}

        return isOnline;
	}


	public static String stripHtml(String _html){
	    // Anchor elements are removed together with their link text, then every remaining tag is
	    // removed, then Html.fromHtml decodes entities. So "see <a href=x>here</a> <b>now</b>
	    // &amp; go" keeps "see", "now" and "& go".
	    return Html.fromHtml(_html.replaceAll("\\<a(.|\n)*?>(.|\n)*?</a>", "").replaceAll("\\<(.|\n)*?>", "")).toString();
	}


	public static String convertBitmapToString (Bitmap _src) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// JPEG at quality 100 drops any transparency, and Base64.DEFAULT inserts line breaks into
		// the encoded output.
		_src.compress(Bitmap.CompressFormat.JPEG, 100, os);
		return Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
    }


	public static void openBrowser(String _link, Context _context) {
		try {
	    	Intent browseIntent = new Intent(Intent.ACTION_VIEW);
	    	if(_link.indexOf("http") != 0){
	    		_link = "http://" + _link;
	    	}
	    	browseIntent.setData(Uri.parse(_link));
	    	_context.startActivity(browseIntent);
		} catch (ActivityNotFoundException e) {
			LogHelper.e("Browse failed: " + _link, e);
		}
	}


    public static void composeMail(String _email, Context _context) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { _email });
            // When no activity can handle the intent, the failure is only logged.
            _context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } catch (ActivityNotFoundException e) {
        	LogHelper.e("Email failed: " + _email, e);
		}
    }


    public static void shareText(String _textToShare, String _subject, Context _context) {
    	try {
	        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	        sharingIntent.setType("text/plain");
	        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, _textToShare);
	        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, _subject);
	        _context.startActivity(Intent.createChooser(sharingIntent, "Share using..."));
		} catch (ActivityNotFoundException e) {
        	LogHelper.e("Share Text failed: " + _textToShare, e);
		}
    }
}
