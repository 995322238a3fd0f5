/*
 * Stand-in for the ad SDK (see AdDownloader): the callback a downloader calls on the UI thread.
 */
package com.smaato.SOMA;

public interface AdListener {
	void onReceiveAd(AdDownloader sender, SOMAReceivedBanner newAd);

	void onFailedToReceiveAd(AdDownloader sender, ErrorCode errorCode);
}
