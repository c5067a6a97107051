/*
 * Callback that stores fetched artist, album and year in Audio94244's trackInfo fields, with title
 * and description from the item, then swaps dialog 3 for dialog 2.
 */
package com.alnolor.abuchaarwitutnnet;

// Fills the activity's track info from the fetched data (or blanks) and shows the track info dialog.

final class TrackInfoReadyCallback implements TrackInfoTaskCallbacks {
	final Audio94244 activity;

	final AudioItem item;

	TrackInfoReadyCallback(Audio94244 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDoneGettingTrackInfo(int updateId, MediaInfo trackInfo) {
		activity.removeDialog(3);

		activity.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year; shoutcast is blank and the description
		// comes from the item either way.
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

		activity.showingTrackInfo = true;

		
		activity.showDialog(2);
	}
}
