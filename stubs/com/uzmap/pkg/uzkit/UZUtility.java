// Stand-in for the APICloud app engine's UZUtility. The stand-in UZWebView maps widget:// into a
// plain folder, so a widget asset is a file there.
package com.uzmap.pkg.uzkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

	public static boolean assetFileExists(String path) {
		return new File(path).isFile();
	}

	public static InputStream guessInputStream(String path) throws IOException {
		return new FileInputStream(path);
	}
}
