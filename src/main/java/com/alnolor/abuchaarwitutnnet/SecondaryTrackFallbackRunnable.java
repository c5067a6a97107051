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

		activity.clearTrackInfo();
		// The overlay is shown before the fields are set; updateTrackOverlay below refreshes it.
		activity.showOverlay();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackOverlay();
		activity.showingTrackInfo = true;

		// Sets the same fields as the ready callback, with every fetched field left blank.
		activity.showDialog(2);
	}
}
