// Stand-in for the APICloud app engine's UZWebView: it holds what the modules reach through it,
// the app's Context and the folders that widget://, fs:// and cache:// paths stand for.
package com.uzmap.pkg.uzcore;

import android.content.Context;

import java.io.File;

public class UZWebView {

	private final Context context;
	private final File widget;
	private final File fs;

	public UZWebView(Context context, File widget, File fs) {
		this.context = context;
		this.widget = widget;
		this.fs = fs;
	}

	public Context getContext() {
		return context;
	}

	/** widget://, fs:// and cache:// map into their folders; any other path stays as it is. */
	public String makeRealPath(String path) {
		File root = path.startsWith("widget://") ? widget
				: path.startsWith("fs://") ? fs : path.startsWith("cache://") ? context.getCacheDir() : null;
		return root == null ? path : root.getPath() + "/" + path.substring(path.indexOf("://") + 3);
	}
}
