/*
 * Fills the track info from looked-up tags, or blanks artist, album and year when tags is null,
 * while the title and description come from the item. The lookup is then stopped, and dialog 2 is
 * shown in place of dialog 3.
 */
package com.melvaro.suara.burung.kutilang.mp3;

final class TrackInfoCallback implements TrackTagsListener {
	final Audio541944 audio;
	final AudioItem item;
	
	TrackInfoCallback(final Audio541944 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackTags(final TrackTags tags) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (tags != null) {
			audio.trackInfoArtist = tags.artist;
			audio.trackInfoAlbum = tags.album;
			audio.trackInfoYear = tags.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.stopTrackInfoLookup();
		audio.showDialog(2);
	}
}
