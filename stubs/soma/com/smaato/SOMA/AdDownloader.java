/*
 * Stand-in for the ad SDK, which no registry serves: a small replacement with only the members that
 * ru.bratenex.ad.Banner calls. See SOMADownloader for how it reaches the ad server.
 */
package com.smaato.SOMA;

/** What hands out ads; listeners learn which downloader sent them. */
public interface AdDownloader {
	/** The kind of an ad the server answered; the banner shows image ads only. */
	enum MediaType { IMG }
}
