/*
 * Resets the track info to the item's title and description with every tag field blank, stops any
 * tag lookup, removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.melvaro.suara.burung.kutilang.mp3;

final class TrackInfoApplier implements Runnable {
	final Audio541944 audio;
	final AudioItem item;
	TrackInfoApplier(final Audio541944 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.stopTrackInfoLookup();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
