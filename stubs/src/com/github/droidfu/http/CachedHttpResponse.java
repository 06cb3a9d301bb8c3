/*
 * Stand-in for droid-fu's CachedHttpResponse (com.github.droidfu.http), which no registry serves:
 * only the status code and body that the caches keep.
 */
package com.github.droidfu.http;

public class CachedHttpResponse {

	public static class ResponseData {
		private final int statusCode;
		private final byte[] responseBody;

		public ResponseData(int statusCode, byte[] responseBody) {
			this.statusCode = statusCode;
			this.responseBody = responseBody;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public byte[] getResponseBody() {
			return responseBody;
		}
	}
}
