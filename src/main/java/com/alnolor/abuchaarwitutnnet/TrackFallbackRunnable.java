/*
 * Fallback for Audio94244: fills its trackInfo fields from the item alone, then swaps dialog 3 for
 * dialog 2.
 */
package com.alnolor.abuchaarwitutnnet;

// Shows the track info dialog with only the item's title and description.

final class TrackFallbackRunnable implements Runnable {
	final Audio94244 activity;

	final AudioItem item;

	TrackFallbackRunnable(Audio94244 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		
		activity.trackInfoTitle = item.title;
		// Blanked so values from a previously shown track do not remain.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
