/*
 * Three callbacks through which an HTTP request reports a JSON status.
 */
package com.core.calvato.freeze;

import com.core.calvato.json.JSONObject;

public interface HttpConnectionInterface {
	void success(JSONObject status);

	void fail(JSONObject status);

	void callback(JSONObject status);
}
