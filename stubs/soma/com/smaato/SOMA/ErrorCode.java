/*
 * Stand-in for the ad SDK (see AdDownloader): why no ad came.
 */
package com.smaato.SOMA;

public enum ErrorCode {
	/** The ad server could not be reached or did not answer 200. */
	NO_CONNECTION,
	/** The server answered something that is not an ad. */
	INVALID_ANSWER
}
