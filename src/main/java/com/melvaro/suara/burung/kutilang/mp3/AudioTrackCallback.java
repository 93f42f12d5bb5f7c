package com.melvaro.suara.burung.kutilang.mp3;

/**
 * Passes stream info for one item to the activity.
 */
final class AudioTrackCallback implements StreamInfoFetcher.Listener {
	final Audio541944 audio;
	final AudioItem item;
	
	AudioTrackCallback(final Audio541944 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only an HTTP error and a bad page keep the returned html. All other codes are ignored.
		switch (errorCode) {
			case StreamInfoFetcher.ERROR_HTTP:
			case StreamInfoFetcher.ERROR_BAD_PAGE:
				audio.lastBadHtml = html;
				break;
		}
	}	
}
