/*
 * Fallback for Audio94245: fills its track fields from the item alone and swaps dialog 3 for
 * dialog 2.
 */
package com.alnolor.abuchaarwitutnnet;

// Shows the track info dialog with only the item's title and description.

final class SecondaryTrackFallbackRunnable implements Runnable {
	final Audio94245 activity;

	final AudioItem item;

	SecondaryTrackFallbackRunnable(Audio94245 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		
		activity.trackTitle = item.title;
		// Blanked so values from a previously shown track do not remain.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
