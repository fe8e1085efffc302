// Stand-in for the Facebook SDK 3 (sign-in service) class com.facebook.Response: the answer to a Request.
package com.facebook;

public class Response {

	private final String graphPath;
	private final HttpMethod httpMethod;
	private final String error;

	Response(String graphPath, HttpMethod httpMethod, String error) {
		this.graphPath = graphPath;
		this.httpMethod = httpMethod;
		this.error = error;
	}

	@Override
	public String toString() {
		return "{Response: " + httpMethod + " " + graphPath + ", error: " + error + "}";
	}
}
