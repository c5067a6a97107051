/*
 * Shows the info dialog for an item without any lookup. It closes dialog 3, keeps only the item's
 * title and description, blanks the artist, album, year and stream fields, and opens dialog 2.
 */
package com.alnolor.abuchaarwitutnnet;

final class Audio94243TrackFallbackRunnable implements Runnable {final Audio94243 owner;
	final AudioItem item;


	Audio94243TrackFallbackRunnable (final Audio94243 owner, final AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist =
		owner.trackInfoAlbum =
		owner.trackInfoYear =
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
