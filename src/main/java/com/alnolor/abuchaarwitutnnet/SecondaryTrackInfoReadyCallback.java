/*
 * Callback that stores fetched artist, album and year in Audio94245, with title and description
 * from the item, then swaps dialog 3 for dialog 2.
 */
package com.alnolor.abuchaarwitutnnet;

// Fills the activity's track info from the fetched data (or blanks) and shows the track info dialog.

final class SecondaryTrackInfoReadyCallback implements TrackInfoTaskCallbacks {
	final Audio94245 activity;

	final AudioItem item;

	SecondaryTrackInfoReadyCallback(Audio94245 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDoneGettingTrackInfo(int updateId, MediaInfo trackInfo) {
		activity.removeDialog(3);

		activity.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year; shoutcast is blank and the description
		// comes from the item in both cases.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum= "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.showingTrackInfo = true;

		
		activity.showDialog(2);
	}
}
