/*
 * Callback that fills the track-info fields from fetched metadata and item text, then replaces
 * dialog 3 and the progress display with dialog 2.
 */
package com.alnolor.abuchaarwitutnnet;

final class TrackInfoLoadListener implements TrackInfoTaskCallbacks {
	final Audio94246 audio;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio94246 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDoneGettingTrackInfo(int updateId, MediaInfo info) {
		audio.removeDialog(3);
		audio.hideTrackProgress();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.switchMainContainerVisibility();
		audio.showingTrackInfo = true;
		// Views are refreshed after every field is assigned, so dialog 2 shows this item's values.
		audio.updateTrackInfoViews();
		audio.showDialog(2);
	}
}
