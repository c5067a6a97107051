package com.alnolor.abuchaarwitutnnet;

// Fills the activity's track info from the fetched data (or blanks) and shows the track info dialog.

final class SecondaryTrackInfoReadyCallback implements TrackInfoListener {
	final Audio94245 activity;

	final AudioItem item;

	SecondaryTrackInfoReadyCallback(Audio94245 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		// Every field is reassigned below, so nothing from the previous item remains on display.
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum= "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// The overlay is refreshed only after every field is set, so it shows this item.
		activity.updateTrackOverlay();
		activity.showingTrackInfo = true;

		activity.showOverlay();
		
		activity.showDialog(2);
	}
}
