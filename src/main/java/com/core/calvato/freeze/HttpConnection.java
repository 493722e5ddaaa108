package com.core.calvato.freeze;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONObject;

import java.net.URLEncoder;

/**
 * Calls one method of the DVR's ayapi with a GET: the method name and the JSON args go in the
 * query. The JSON answer reaches success or fail by its "success" field, and always callback, on
 * the render thread; a request that fails gets {"success":false,"error":...}.
 */
public class HttpConnection implements HttpConnectionInterface {

	public void sendGet(String url, String method, JSONArray args) throws Exception {
		// Both parts are URL-encoded, and the query is appended to url as-is, so url must already
		// end where a query can begin, such as with '?'.
		String query = String.format("method=%s&args=%s", URLEncoder.encode(method, "UTF-8"),
				URLEncoder.encode(args.toString(), "UTF-8"));
		Net.HttpRequest request = new HttpRequestBuilder().newRequest()
				.method(Net.HttpMethods.GET).url(url + query).build();
		Gdx.app.log("HttpConnection", String.format("sendGet %s", method));

		// Each outcome, whether answer, failure or cancel, reaches deliver exactly once.
		Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
			@Override
			public void handleHttpResponse(Net.HttpResponse httpResponse) {
				JSONObject status;
				try {
					status = new JSONObject(httpResponse.getResultAsString());
				} catch (Exception e) {
					// A body that isn't JSON becomes an error status, so callback still runs.
					status = error(e.toString());
				}
				deliver(status);
			}

			@Override
			public void failed(Throwable t) {
				deliver(error(String.valueOf(t)));
			}

			@Override
			public void cancelled() {
				deliver(error("cancelled"));
			}
		});
	}

	private static JSONObject error(String message) {
		return new JSONObject().put("success", false).put("error", message);
	}

	private void deliver(final JSONObject status) {
		// Handling moves to the render thread, so overrides may touch the scene.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// A status without "success" counts as a failure.
				if (status.optBoolean("success", false)) {
					success(status);
				} else {
					fail(status);
				}
				// callback runs after success or fail, whichever applied.
				callback(status);
			}
		});
	}

	@Override
	public void success(JSONObject status) {
	}

	@Override
	public void fail(JSONObject status) {
		Gdx.app.log("HttpConnection", String.format("fail %s", status));
	}

	@Override
	public void callback(JSONObject status) {
	}
}
