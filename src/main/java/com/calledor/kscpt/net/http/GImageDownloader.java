/*
 * Lets the image loader follow the same kscpt.server redirection as the API calls, so images from
 * the fixed hosts load from the override server when it is set.
 */
package com.calledor.kscpt.net.http;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/** The image loader's downloader, with network uris sent through GPClient.wrapUrl. */
public class GImageDownloader extends BaseImageDownloader {

	public GImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		return super.getStreamFromNetwork(GPClient.wrapUrl(imageUri), extra);
	}
}
