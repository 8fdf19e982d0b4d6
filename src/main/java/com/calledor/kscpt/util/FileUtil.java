package com.calledor.kscpt.util;

import java.io.File;

/**
 * File names and folders.
 */
public class FileUtil {

	/** The last path segment of a url or path, without query or fragment ("" for none). */
	public static String getFileName(String url) {
		if (url == null) {
			return "";
		}
		String path = url;
		int cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Deletes the folder with everything in it. */
	public static void deleteDir(String path) {
		if (FormatUtil.isNullorEmpty(path)) {
			return;
		}
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (file.exists() && !file.delete()) {
			LogUtil.e("deleteDir failed : " + file.getAbsolutePath());
		}
	}
}
