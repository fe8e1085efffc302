// Stand-in for the Facebook SDK 3 (sign-in service) class com.facebook.Request: a Graph API request that
// reaches no network; it succeeds when its session is open and fails otherwise.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public Response executeAndWait() {
		String error = session != null && session.isOpened() ? null : "session is not open";
		return new Response(graphPath, httpMethod, error);
	}

	/** Answers the callback on the main thread. */
	public void executeAsync() {
		final Response response = executeAndWait();
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onCompleted(response);
				}
			});
		}
	}
}
