// Stand-in for the APICloud app engine's UZModuleContext: the params of one JS call and its
// callback. The engine hands results to the JS callback; this stand-in prints them.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

	private final JSONObject params;

	public UZModuleContext(JSONObject params) {
		this.params = params;
	}

	public String optString(String key) {
		return params.optString(key);
	}

	public String optString(String key, String fallback) {
		return params.optString(key, fallback);
	}

	public int optInt(String key, int fallback) {
		return params.optInt(key, fallback);
	}

	public void success(JSONObject ret, boolean delete) {
		System.out.println("success " + ret);
	}

	public void error(JSONObject ret, JSONObject err, boolean delete) {
		System.out.println("error " + ret + " " + err);
	}
}
