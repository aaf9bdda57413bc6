// Stand-in for the APICloud app engine's UZModule, the base class of a module: only the members
// that the modules call.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	public Context context() {
		return webView.getContext();
	}

	public Context getContext() {
		return webView.getContext();
	}

	public String makeRealPath(String path) {
		return webView.makeRealPath(path);
	}
}
