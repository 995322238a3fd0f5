/*
 * Stand-in for the ad SDK (see AdDownloader): one ad as the ad server described it.
 */
package com.smaato.SOMA;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class SOMAReceivedBanner {
	private final AdDownloader.MediaType type;
	private final URL imageUrl;
	private final String landingPage;

	SOMAReceivedBanner(AdDownloader.MediaType type, URL imageUrl, String landingPage) {
		this.type = type;
		this.imageUrl = imageUrl;
		this.landingPage = landingPage;
	}

	public AdDownloader.MediaType getAdType() { return type; }

	public URL getImageUrl() { return imageUrl; }

	/** Opens the ad's landing page in whatever views web pages. */
	public void openLandingPage(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(landingPage)));
	}
}
